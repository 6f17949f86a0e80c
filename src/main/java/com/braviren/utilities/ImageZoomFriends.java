/*
 * Full-screen activity that shows one image, taken from the imageUrl intent extra, in a zoomable
 * TouchImageView. The image view starts hidden while the progress bar shows. Picasso then loads
 * the URL, and its callback hides the progress bar and either reveals the image on success or
 * keeps it hidden on error. When the extra is missing nothing is loaded, so the progress bar stays
 * visible.
 */
package com.braviren.utilities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.zentalia.braviren.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class ImageZoomFriends extends Activity{

	private TouchImageView image;
	private DecimalFormat df;
	ProgressBar imageView_popup_progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);		
		
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the content behind the popup show around the image.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.activity_image_zoom_friends);
		
		this.image = (TouchImageView) findViewById(R.id.img);

        this.imageView_popup_progressBar = findViewById(R.id.imageView_popup_progressBar);

        this.image.setVisibility(View.GONE);

		loadUpPicassoPhoto();

		image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
			
			@Override
			public void onMove() {
				image.getScrollPosition();
				image.getZoomedRect();
				image.getCurrentZoom();
				image.isZoomed();

			}
		});
}

	private void loadUpPicassoPhoto() {

		if (getIntent().hasExtra("imageUrl")) {

			Picasso.with(this).
					load(getIntent().getStringExtra("imageUrl"))
					.error(R.drawable.no_image)

					.into(image, new Callback() {
						@Override
						public void onSuccess() {
                            imageView_popup_progressBar.setVisibility(View.GONE);
                            image.setVisibility(View.VISIBLE);
						}

						@Override
						public void onError() {
                            imageView_popup_progressBar.setVisibility(View.GONE);
                            image.setVisibility(View.GONE);
						}
					});

		}

	}
}
