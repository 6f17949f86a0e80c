/*
 * A story element that opens a zoom screen or a map dialog on a long press, chosen by its
 * classType string. Touches are handled by a GestureDetector in the same way as
 * LinkifiedImageViewRich. checkToLoad compares classType, ignoring case, against image_normal,
 * trip_map and location_map, and any other value does nothing. image_normal uses imageSource,
 * while both map types parse the comma-separated dataValues, which only the five-argument
 * constructor sets.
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

public class LinkifiedImageViewRichNew extends ImageView {
	private Context mContext;
	private ImageView widget;
	private String imageSource, classType, dataValues;
	private boolean onDownHappened = false, onShowPressHappened = false,
			onLongPressHappened = false;

	/**
	 * This constructor leaves dataValues null, so it fits image_normal; the map class types need
	 * the constructor below.
	 */
	public LinkifiedImageViewRichNew(Context context, String classType, String imageSource,
							AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.classType = classType;
		this.imageSource = imageSource;

	}
	public LinkifiedImageViewRichNew(Context context, String classType, String imageSource,
									 String dataValues,
									 AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.classType = classType;
		this.imageSource = imageSource;
		this.dataValues = dataValues;

	}

	final GestureDetector gestureDetector = new GestureDetector(
			mContext, new GestureDetector.SimpleOnGestureListener() {
				final Handler handler = new Handler();
				Runnable mLongPressed = new Runnable() {
					@Override
					public void run() {
					}
				};

				@Override
				public boolean onDown(MotionEvent e) {
					onDownHappened = true;
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					onLongPressHappened = true;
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
							|| e.getAction() == MotionEvent.ACTION_UP) {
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
		widget = this;
		return gestureDetector.onTouchEvent(event);

	}

	private void checkToLoad() {
		// classType must be non-null here; because the match ignores case, "IMAGE_NORMAL" also
		// opens the zoom screen.
		if(classType.equalsIgnoreCase("image_normal")) {
			Intent i = new Intent(mContext, ImageZoomFriends.class);
			i.putExtra("imageUrl",imageSource);
			mContext.startActivity(i);
		} else if(classType.equalsIgnoreCase("trip_map")) {
			FragmentManager fm = ((Activity)getContext()).getFragmentManager();
			// Example: "from:1.5,2.5&to:3.5,4.5" splits into "from:1.5", "2.5&to:3.5" and "4.5".
			// firstSplit[1] is 1.5 and splitAgain is "2.5" and "3.5", giving newInstance(1.5, 2.5,
			// 3.5, 4.5, true, 14). Input with fewer than three comma parts, or without the from:
			// and &to: markers, throws before any dialog appears.
			String[] coOrdSplit = dataValues.split(",");
			Log.e("coOrdSplit",""+coOrdSplit.length);
			String[] firstSplit = coOrdSplit[0].split("from:");
			String[] splitAgain = coOrdSplit[1].split("&to:");
			MapPopUpDialog multipleCo = MapPopUpDialog.newInstance(
					Double.parseDouble(firstSplit[1]),
					Double.parseDouble(splitAgain[0]),
					Double.parseDouble(splitAgain[1]),
					Double.parseDouble(coOrdSplit[2]),
					true, 14);
			// setRetainInstance(true) keeps the map dialog across configuration changes.
			multipleCo.setRetainInstance(true);
			multipleCo.show(fm, "fragment_dialog");

		} else if(classType.equalsIgnoreCase("location_map")) {
			FragmentManager fm = ((Activity)getContext()).getFragmentManager();
			// location_map expects "latitude,longitude"; for example "1.5,2.5" opens a
			// single-point dialog at 1.5 and 2.5 with the "FromClick" argument.
			String[] coOrdSplit = dataValues.split(",");
			final String latitude = coOrdSplit[0];
			final String longitude = coOrdSplit[1];

			MapPopUpDialog newFragment = MapPopUpDialog.newInstance(
					Double.parseDouble(coOrdSplit[0]),
					Double.parseDouble(coOrdSplit[1]),
					"FromClick");
			newFragment.setRetainInstance(true);
			newFragment.show(fm, "fragment_dialog");
		}
	}
}
