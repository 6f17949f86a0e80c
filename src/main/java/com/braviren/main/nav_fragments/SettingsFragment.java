/*
 * Settings screen for a logged-in user: it inflates the layout, styles the action bar and wires
 * handlers for logout, account deletion, a terms dialog and a write-story menu item. Logout and
 * delete both send an analytics event, clear the userId on the current Parse installation and,
 * once the user is gone, open HomeActivityTabbed and finish this activity. The shared progress
 * field is shown by a click handler just before logoutUser or deleteUser runs, and those methods
 * or their callbacks dismiss it, so it must be set before either is called. The tracker taken from
 * the application in onCreateView is also used by onStart.
 */
package com.braviren.main.nav_fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.RefreshCallback;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.controllers.WriteStoryActivityOpenController;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;

/**
 * Needs a host activity whose application is a ParseApplication and that has an action bar, since
 * onCreateView casts the one and calls into the other.
 */
public class SettingsFragment extends Fragment {

	private View myView;
	private Context mContext;
	
	private ToggleButton postStoryOnFBSwitch;
	private RelativeLayout logoutFrame;
	private RelativeLayout deleteFrame;
	private ImageView logoutImg;
	private TextView logoutTxt;
	private TextView deleteAccountText;
	private ImageView deleteIconImg;
	private Button termsPolicy;
	
	/**
	 * Reassigned on each logout or delete confirmation; dismiss calls act on whichever dialog was
	 * shown last.
	 */
	ProgressDialog progress;
	private Tracker mTracker;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		myView = inflater.inflate(R.layout.fragment_settings, container, false);
		
		// Context of the inflated view, used for the dialogs, typefaces, popups and the
		// write-story controller.
		mContext = myView.getContext();

		// The cast throws ClassCastException if the application is any other class.
		ParseApplication application = (ParseApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		
		// Resets the action bar to standard navigation with a title, green background and icon
		// each time the view is created.
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActivity().getActionBar().setTitle("Settings");
		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#009945")));
		getActivity().getActionBar().setIcon(R.drawable.titlebar_settings_xhdpi);

		postStoryOnFBSwitch = (ToggleButton) myView.findViewById(R.id.postStoryOnFBSwitch);
		logoutFrame = (RelativeLayout) myView.findViewById(R.id.logoutFrame);
		deleteFrame = (RelativeLayout) myView.findViewById(R.id.deleteFrame);

		logoutFrame.setBackgroundColor(Color.TRANSPARENT);
		deleteFrame.setBackgroundColor(Color.TRANSPARENT);

		logoutImg = (ImageView) myView.findViewById(R.id.logoutImg);
		termsPolicy = (Button) myView.findViewById(R.id.termsPolicy);
		termsPolicy.setTypeface(TypeFaceController.titleFace(mContext));
		logoutTxt = (TextView) myView.findViewById(R.id.logoutTxt);
		deleteAccountText = (TextView) myView.findViewById(R.id.deleteAccountText);
		deleteIconImg = (ImageView) myView.findViewById(R.id.deleteIconImg);

		logoutTxt.setTypeface(TypeFaceController.generalTextFace(mContext));
		deleteAccountText.setTypeface(TypeFaceController.generalTextFace(mContext));

		// On press the image is marked selected and the label turns white; on release the label
		// turns black. Returning false leaves the event unconsumed, so the click listener below
		// still fires.
		logoutFrame.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event){

				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					logoutImg.setSelected(true);
					if(logoutImg.isSelected()){
						logoutTxt.setTextColor(Color.parseColor("#FFFFFF"));
					}
				}

				if(event.getAction() == MotionEvent.ACTION_UP) {
					logoutTxt.setTextColor(Color.parseColor("#000000"));
				}
				return false;
			}
		});

		logoutFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// The dialog is shown first because logoutUser dismisses it before leaving the
				// screen.
				progress = ProgressDialog.show(getActivity(), "Please Wait", "Logging out....", true);
				logoutUser();
			}
		});

		postStoryOnFBSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){



			}
		});

		termsPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				openUpTandC();

			}
		});

		// Same press feedback as the logout row, with the colours given as ARGB ints: 0xffffffff
		// is opaque white and 0xff000000 opaque black.
		deleteFrame.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event){

				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					deleteIconImg.setSelected(true);
					if(deleteIconImg.isSelected()){
						deleteAccountText.setTextColor(0xffffffff);
					}
				}

				if(event.getAction() == MotionEvent.ACTION_UP) {
					deleteAccountText.setTextColor(0xff000000);
				}
				return false;
			}
		});

		deleteFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Only opens a confirmation dialog; nothing is deleted until the user picks the
				// positive button.
				deleteAccount();

			}
		});


		// Without this call the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		return myView;
	}

	/**
	 * The negative button has an empty listener, and the dialog is cancelable, so choosing no or
	 * pressing back leaves the account untouched.
	 */
	protected void deleteAccount() {

		QustomDialogBuilder deleteUserDialogBuilder = new QustomDialogBuilder(mContext);

		deleteUserDialogBuilder.setTitleColor(ColorController.black_color);

		deleteUserDialogBuilder.setDividerColor(ColorController.bright_green);

		deleteUserDialogBuilder.setTitle("Delete Account");

		deleteUserDialogBuilder.setMessage("Are you sure you want to delete your account? This cannot be undone");

		// set positive button: Yes message
		deleteUserDialogBuilder.setPositiveButton("Yes, I'm sure",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Shown before the delete starts; the delete or refresh callback in deleteUser
				// closes it.
				progress = ProgressDialog.show(getActivity(), "Please Wait", "Deleting your profile....", true);
				deleteUser();
			}
		});
		// set negative button: No message
		deleteUserDialogBuilder.setNegativeButton("No, don't delete",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {}
		});
		deleteUserDialogBuilder
		.setCancelable(true);

		// create alert dialog
		AlertDialog deleteUserDialog = deleteUserDialogBuilder.create();

		// show it
		deleteUserDialog.show();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.write_story_icon_only, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean returnValue;
		// The write-story icon opens the writing screen and reports the item as handled; any other
		// item goes to the superclass.
		switch (item.getItemId()) {

		case R.id.write_story_icon:

			WriteStoryActivityOpenController.moveToWriteStory(mContext);

			returnValue = true;

			break;
		default:

			returnValue = super.onOptionsItemSelected(item);

			break;
		}
		return returnValue;
	}

	private void deleteUser(){


		// Sends the analytics event before any Parse call, so the click is recorded even when the
		// delete fails.
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(AnalyticsEventTrackingHelper.action)
		.setAction("Delete user Button clicked -Android")
		.setLabel(deleteAccountText.getText().toString())
		.build());
		
		// Clears the installation's userId before the delete and saves it in the background
		// without waiting for the result.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("userId", "");
		installation.saveInBackground();
		// Deleted in the background; a failure closes the progress dialog and tells the user,
		// who stays logged in.
		ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					progress.dismiss();
					PopUpDialogController.basicMessageDialog(mContext, "Oops!", "Please try again later");
					return;
				}
				// Reached only after a successful delete; the user is then refreshed, and the
				// outcome of that refresh decides whether to leave the screen.
				ParseObject user = ParseUser.getCurrentUser();
				user.refreshInBackground(new RefreshCallback()
				{
					@Override
					public void done(ParseObject object, ParseException e)
					{
						// Closed on both refresh outcomes; when the refresh succeeds, only the
						// dialog closes and the screen stays.
						progress.dismiss();
						// the refresh fails once the user is deleted
						if (e !=null) {
							ParseUser.logOut();
							Intent intent = new Intent(getActivity(), HomeActivityTabbed.class);
							// CLEAR_TOP removes activities above an existing HomeActivityTabbed,
							// and finish removes this activity from the back stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							getActivity().startActivity(intent);
							getActivity().finish();
						}



					}

				});
			}
		});
	}

	/**
	 * Runs in order: analytics event, preference flag, installation update, Parse logout, dialog
	 * dismiss, then navigation. Only the installation save runs in the background, and it is not
	 * awaited.
	 */
	private void logoutUser(){


		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(AnalyticsEventTrackingHelper.action)
		.setAction("Logout Button clicked -Android")
		.setLabel(logoutTxt.getText().toString())
		.build());

		// Stores the string "true" under logout_clicked in the default shared preferences.
		saveInPreference("logout_clicked", "true");

		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("userId", "");
		installation.saveInBackground();

		ParseUser.getCurrentUser();

		// Clears the cached current user, so later getCurrentUser calls return no user.
		ParseUser.logOut();

		progress.dismiss();
		
		Intent intent = new Intent(getActivity(), HomeActivityTabbed.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(intent);
		getActivity().finish();


	}



	
	
	/**
	 * Builds a cancelable dialog whose custom view holds a WebView showing a bundled HTML asset;
	 * the Close listener adds no action of its own.
	 */
	private void openUpTandC() {

		QustomDialogBuilder userMessageDialogBuilder = new QustomDialogBuilder(mContext);

		// title
		userMessageDialogBuilder.setTitle("Terms and Conditions");
		userMessageDialogBuilder.setDividerColor(ColorController.bright_green);
		userMessageDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		});


		// setCustomView returns the inflated layout, which is searched for the WebView.
		View webViewLayout = userMessageDialogBuilder.setCustomView(R.layout.dialog_terms_and_conditons, mContext);
		WebView webViewTC= (WebView) webViewLayout.findViewById(R.id.webViewTC);

		webViewTC.loadUrl("file:///android_asset/terms-app.html");
               // Alpha 1 out of 255 makes the WebView background almost fully transparent, so the
               // dialog's own background shows through.
               webViewTC.setBackgroundColor(Color.argb(1, 0, 0, 0));

		userMessageDialogBuilder
		.setCancelable(true);

		// create alert dialog
		AlertDialog termsDialog = userMessageDialogBuilder.create();

		// show it
		termsDialog.show();
	}

	
	// Function to save in Preference
    public void saveInPreference(String name, String content){
    	// Writes to the app-wide default preferences of the host activity, so every screen using
    	// that store sees the value.
    	SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(getActivity());
    	SharedPreferences.Editor editor = sharedPreferences.edit(); 
    	editor.putString(name, content);
    	// commit writes synchronously on the calling thread and returns a success flag that is not
    	// checked here.
    	editor.commit();
    }
   // function to retrieve from preference
    public String getFromPreference(String variable_name){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
 
        // Returns an empty string when the key has never been saved.
        return sp.getString(variable_name, "");
    }
    
	/**
	 * Runs each time the fragment starts, so returning to this screen records another screen view.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Set screen name.
		mTracker.setScreenName("Settings Screen (Logged In) -Android");

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

}
