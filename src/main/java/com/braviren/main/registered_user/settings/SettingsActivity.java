/*
 * Settings screen for a signed-in user that offers logout, account deletion and a terms dialog.
 * onCreate sets up the toolbar and wires each row's touch and click listeners. Touches only
 * recolour the row text, while clicks lead to logoutUser, to deleteAccount (a confirmation dialog
 * that calls deleteUser) or to openUpTandC. Both account actions first blank the userId on this
 * device's Parse installation and then delete that installation. Logout then signs out at once,
 * while deletion signs out only after the server delete succeeds and a follow-up refresh fails.
 * Both then open HomeActivityTabbed and finish this activity, and both report through the Tracker
 * fetched in onCreate.
 */
package com.braviren.main.registered_user.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;

public class SettingsActivity extends AppCompatActivity {

	// Google Analytics
	private Tracker mTracker;

	/**
	 * Its click listener is empty, so tapping it only flips the toggle's own checked state.
	 */
	private ToggleButton postStoryOnFBSwitch;

	private RelativeLayout logoutFrame, deleteFrame;

	private ImageView logoutImg, deleteIconImg;

	private TextView logoutTxt, deleteAccountText;

	private Button termsPolicy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The built-in title is hidden so that the custom toolbar_title TextView, given its own
		// typeface and text below, is the visible title.
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar()
				.setIcon(
						R.drawable.actionbar_space_between_icon_and_title);

		TextView mTitle = (TextView) toolbar
				.findViewById(R.id.toolbar_title);
		mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		mTitle.setText("Settings");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The up arrow behaves exactly like the back button.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ParseApplication application = (ParseApplication) getApplication();
		mTracker = application.getDefaultTracker();

		postStoryOnFBSwitch = (ToggleButton) findViewById(R.id.postStoryOnFBSwitch);

		logoutFrame = (RelativeLayout) findViewById(R.id.logoutFrame);
		deleteFrame = (RelativeLayout) findViewById(R.id.deleteFrame);

		logoutFrame.setBackgroundColor(Color.TRANSPARENT);
		deleteFrame.setBackgroundColor(Color.TRANSPARENT);

		logoutImg = (ImageView) findViewById(R.id.logoutImg);
		termsPolicy = (Button) findViewById(R.id.termsPolicy);
		termsPolicy.setTypeface(TypeFaceController.generalTextFace(this));
		logoutTxt = (TextView) findViewById(R.id.logoutTxt);
		logoutTxt.setTypeface(TypeFaceController.generalTextFace(this));

		deleteAccountText = (TextView) findViewById(R.id.deleteAccountText);
		deleteAccountText.setTypeface(TypeFaceController.generalTextFace(this));

		deleteIconImg = (ImageView) findViewById(R.id.deleteIconImg);

		// This handles only press feedback: on ACTION_DOWN the icon is selected and the text turns
		// white, and on ACTION_UP the text goes back to black. Returning false leaves the event
		// unconsumed, so the click listener below still runs and performs the logout.
		logoutFrame.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					logoutImg.setSelected(true);

					if (logoutImg.isSelected()) {
						logoutTxt.setTextColor(Color
								.parseColor("#FFFFFF"));
					}

				}

				if (event.getAction() == MotionEvent.ACTION_UP) {

					logoutTxt.setTextColor(Color
							.parseColor("#000000"));

				}
				return false;
			}

		});

		logoutFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				logoutUser();
			}
		});

		postStoryOnFBSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		termsPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUpTandC();
			}
		});

		// This gives the delete row the same press feedback as the logout row; returning false
		// lets deleteFrame's click listener run deleteAccount.
		deleteFrame.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					deleteIconImg.setSelected(true);

					if (deleteIconImg.isSelected()) {
						deleteAccountText.setTextColor(Color
								.parseColor("#FFFFFF"));
					}

				}

				if (event.getAction() == MotionEvent.ACTION_UP) {

					deleteAccountText.setTextColor(Color
							.parseColor("#000000"));

				}
				return false;
			}

		});

		deleteFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				deleteAccount();
			}
		});
	}

	/**
	 * Shows a cancelable confirmation dialog. Only the positive button reaches deleteUser, while
	 * the negative button or a cancel just dismisses it with nothing changed.
	 */
	protected void deleteAccount() {

		QustomDialogBuilder builder = new QustomDialogBuilder(this);

		builder.setTitleColor(ColorController.black_color);
		builder.setDividerColor(ColorController.bright_green);

		builder.setTitle("Delete Account");
		builder.setMessage("Are you sure you want to delete your account? This cannot be undone");

		builder.setPositiveButton("Yes, I'm sure",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						deleteUser();
					}
				});
		builder.setNegativeButton("No, don't delete",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		builder.setCancelable(true);
		builder.create().show();

	}

	/**
	 * Deletes the server-side user in the background, then confirms the deletion by refreshing,
	 * which is expected to fail once the object is gone.
	 */
	private void deleteUser() {

		// The event label is whatever text the delete row currently shows.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(AnalyticsEventTrackingHelper.action)
				.setAction("Delete user Button clicked -Android")
				.setLabel(deleteAccountText.getText().toString()).build());

        // Installation cleanup errors are only logged, so the server-side user delete below runs
        // either way.
        try {
            updateInstallationsTable();
            ParseInstallation installation = ParseInstallation
                    .getCurrentInstallation();
            installation.deleteInBackground();
        } catch (Exception e1) {
            Log.e("InstallationException", e1.toString());
        }

		// Deleted in the background; a failure is shown and the user stays logged in on this
		// screen.
		ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
			@Override
			public void done(ParseException e1) {
				if (e1 != null) {
					PopUpDialogController.basicMessageDialog(SettingsActivity.this, "Oops!", "Please try again later");
					return;
				}
				// The session is still active here because logOut has not been called yet, so
				// getCurrentUser returns the just-deleted user for the refresh. If the refresh
				// succeeds, nothing further happens and the user stays on this screen.
				final ParseObject user = ParseUser.getCurrentUser();
				user.refreshInBackground(new RefreshCallback() {
					@Override
					public void done(ParseObject object, ParseException e) {
						if (e != null) {
							// Returned an exception - the user is deleted
							ParseUser.logOut();
							Intent i = new Intent(SettingsActivity.this,
									HomeActivityTabbed.class);
							// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
							// HomeActivityTabbed in the task, and finish() takes this screen off
							// the stack.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						}
					}
				});
			}
		});
	}

	/**
	 * Logs out at once with no confirmation. It records analytics, sets the logout_clicked
	 * preference, removes the installation, ends the Parse session, sets LoggedIn to false and
	 * opens HomeActivityTabbed.
	 */
	private void logoutUser() {

		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(AnalyticsEventTrackingHelper.action)
				.setAction("Logout Button clicked -Android")
				.setLabel(logoutTxt.getText().toString()).build());

		// This is stored as the string "true", so it is read back with getFromPreference and not
		// with getFromPreferenceBoolean.
		saveInPreference("logout_clicked", "true");

		ParseUser.getCurrentUser();
		try {
            updateInstallationsTable();
            ParseInstallation installation = ParseInstallation
                    .getCurrentInstallation();
            // delete() waits for the server call to finish, unlike deleteInBackground in
            // deleteUser. Any exception from it or from updateInstallationsTable is only logged.
            installation.delete();
        } catch (Exception e1) {
            Log.e("InstallationException", e1.toString());
        }
        // Logout goes ahead even when the installation cleanup above threw.
        ParseUser.logOut();
        Intent i = new Intent(SettingsActivity.this, HomeActivityTabbed.class);
        saveInPreferenceBoolean("LoggedIn", false);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
	}

	/**
	 * Shows the bundled terms-app.html asset in a WebView inside a cancelable dialog; the Close
	 * button only dismisses it.
	 */
	private void openUpTandC() {
		QustomDialogBuilder builder = new QustomDialogBuilder(this);

		builder.setTitle("Terms and Conditions");
		builder.setDividerColor(ColorController.bright_green);
		builder.setPositiveButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {}
				});

		View view = builder.setCustomView(
				R.layout.dialog_terms_and_conditons, this);

		WebView webViewTC = (WebView) view.findViewById(R.id.webViewTC);
		webViewTC.loadUrl("file:///android_asset/terms-app.html");
		// An alpha of 1 out of 255 makes the WebView background almost fully transparent, so the
		// dialog's own background shows through.
		webViewTC.setBackgroundColor(Color.argb(1, 0, 0, 0));

		builder.setCancelable(true);
		builder.create().show();
	}

	private void updateInstallationsTable() {

		// Clear the user association from this device's installation
		ParseInstallation installation = ParseInstallation
				.getCurrentInstallation();
		installation.put("userId", "");
		// The save is not awaited, so callers go on to delete the installation while it may still
		// be pending.
		installation.saveInBackground();
	}

	public void saveInPreference(String name, String content) {
		// Store a string value in the default preferences
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(name, content);
		// commit() writes synchronously, so the value is on disk before the next step, such as
		// starting HomeActivityTabbed.
		editor.commit();
	}

	// Retrieve a string value from preferences
	public String getFromPreference(String variable_name) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing key yields an empty string, never null.
		return pref.getString(variable_name, "");
	}

	public void saveInPreferenceBoolean(String name, boolean content) {
		// Store a boolean value in the default preferences
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(name, content);
		editor.commit();
	}

	// Retrieve a boolean value from preferences
	public boolean getFromPreferenceBoolean(String variable_name) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing key yields false, so LoggedIn reads as false until true is stored.
		return pref.getBoolean(variable_name, false);
	}

}
