/*
 * A story image that reacts to a long press by opening either a full-screen zoom of its image or a
 * map dialog. Touch events go straight to a GestureDetector, whose onLongPress calls checkToLoad.
 * checkToLoad picks the map when htmlContents is set and the zoom screen otherwise. The
 * constructor used therefore decides the behaviour: one stores htmlContents as map coordinates,
 * and the other stores the image URL and bytes.
 */
package com.braviren.main.viewing_story;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.braviren.utilities.ImageZoomFriends;
import com.braviren.utilities.maps.MapPopUpDialog;

public class LinkifiedImageViewRich extends ImageView {
	private Context mContext;
	private ImageView widget;
	private String imageSource, htmlContents = null;
	private byte[] bs;
	long then=0;
	private boolean onDownHappened = false, onShowPressHappened = false,
			onLongPressHappened = false;

	public LinkifiedImageViewRich(Context context, AttributeSet attrs, String htmlContents) {
		super(context, attrs);
		this.htmlContents = htmlContents;
		this.mContext = context;
	}

	/**
	 * Image constructor: htmlContents stays null, so a long press opens ImageZoomFriends with
	 * imageSource.
	 */
	public LinkifiedImageViewRich(Context context, String imageSource,
			AttributeSet attrs, byte[] b) {
		super(context, attrs);
		this.imageSource = imageSource;
		this.mContext = context;
		this.bs = b;
		Log.e("imageSource", imageSource);

	}
	final GestureDetector gestureDetector = new GestureDetector(
			mContext, new GestureDetector.SimpleOnGestureListener() {
				final Handler handler = new Handler();
				Runnable mLongPressed = new Runnable() {
					@Override
					public void run() {
					}
				};

				// Returning true makes onTouchEvent return true for ACTION_DOWN, so this view
				// keeps receiving the rest of the gesture.
				@Override
				public boolean onDown(MotionEvent e) {
					onDownHappened = true;
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					onLongPressHappened = true;
					// a long press opens the zoom screen or the map, as in LinkifiedImageViewRichNew
					checkToLoad();
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {

					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						handler.postDelayed(mLongPressed, 1000);
						return true;
					} else if (e.getAction() == MotionEvent.ACTION_MOVE
							||  e.getAction() == MotionEvent.ACTION_UP) {
						handler.removeCallbacks(mLongPressed);
					}

					return false;
				}

				public boolean onTouchEvent(MotionEvent event) {

					return false;
				}
			});

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// All touch handling goes through the detector; no click listener is involved.
		widget = this;
		return gestureDetector.onTouchEvent(event);

	}

	private void checkToLoad() {
		if(htmlContents != null) {
			loadMaps();
		} else {
			loadImages();
		}
	}

	private void loadImages(){
		Intent i = new Intent(mContext, ImageZoomFriends.class);
		i.putExtra("imageUrl",imageSource);
		mContext.startActivity(i);
	}

	private void loadMaps(){
		// getContext() has to be an Activity, because the dialog is shown through its
		// FragmentManager.
		FragmentManager fm = ((Activity)getContext()).getFragmentManager();
		// Example with three parts: "from:1.5,2.5&to:3.5,4.5" splits into "from:1.5", "2.5&to:3.5"
		// and "4.5". firstSplit[1] is 1.5 and splitAgain is "2.5" and "3.5", giving
		// newInstance(1.5, 2.5, 3.5, 4.5, true, 14). With two parts, "1.5,2.5" is parsed directly
		// as 1.5 and 2.5. Any other part count matches no case and shows no dialog.
		String[] coOrdSplit = htmlContents.split(",");
		String[] firstSplit = coOrdSplit[0].split("from:");
		String[] splitAgain = coOrdSplit[1].split("&to:");

		// Two parts: a single location; three parts: a route between points
		switch (coOrdSplit.length){

			case 2:
				MapPopUpDialog newFragment = MapPopUpDialog.newInstance(
						Double.parseDouble(coOrdSplit[0]),
						Double.parseDouble(coOrdSplit[1]),
						"FromClick");
				// setRetainInstance(true) keeps the dialog fragment across configuration changes
				// such as rotation.
				newFragment.setRetainInstance(true);
				newFragment.show(fm, "fragment_dialog");

				break;

			case 3:
				MapPopUpDialog multipleCo = MapPopUpDialog.newInstance(
						Double.parseDouble(firstSplit[1]),
						Double.parseDouble(splitAgain[0]),
						Double.parseDouble(splitAgain[1]),
						Double.parseDouble(coOrdSplit[2]),
						true, 14);
				multipleCo.setRetainInstance(true);
				multipleCo.show(fm, "fragment_dialog");

				break;

		}
	}
}
