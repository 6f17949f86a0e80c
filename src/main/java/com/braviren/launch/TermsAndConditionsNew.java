/*
 * Shows the terms from a bundled HTML page and records acceptance. The Accept button opens a
 * confirmation dialog; its own Accept stores agreeTandC as true in the default shared preferences,
 * the flag SplashScreenActivity and UpdateScreen check, then opens HomeActivityTabbed or just
 * closes, depending on the FromActivity extra. Rejecting shows a dialog whose Quit closes the
 * screen without storing anything.
 */
package com.braviren.launch;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.utilities.QustomDialogBuilder;

public class TermsAndConditionsNew extends Activity {

	private Button tandcBtn, negativeBtn ;
	private WebView webView;
	String fromActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_conditions_new);
		
		// With no extras fromActivity stays null, which later means the screen only closes after
		// acceptance.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			//Determining which screen opened this activity
			fromActivity = extras.getString("FromActivity");
		}
		
		tandcBtn = (Button)findViewById(R.id.tandcBtn);
		negativeBtn = (Button)findViewById(R.id.negativeBtn);
		webView = (WebView)findViewById(R.id.webView);	
		tandcBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		negativeBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#009945")));
		bar.setTitle("Terms and Conditions");	
		bar.setIcon(R.drawable.statusbar_icon);
		// The platform's own action bar title view is found by resource name at runtime so its
		// color and typeface can be set.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView yourTextView = (TextView) findViewById(titleId);
		yourTextView.setTextColor(getResources().getColor(R.color.white_colour));
		yourTextView.setTypeface(TypeFaceController.titleFace(getApplicationContext()));		 
		 webView.loadUrl("file:///android_asset/terms-app.html");
		 // Alpha 1 of 255 makes the web view background almost fully transparent.
		 webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		
		tandcBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				accept();
			}
			
		});
		
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reject();
				
			}
			
		});
	}
	
	
	private void accept(){
		// Tapping Accept on the page stores nothing yet; only the dialog's Accept button writes
		// the flag.
		sendIntentChoice("By tapping 'Accept' you acknowledge that you are over 18 years of age  and have read and agreed to the Study Story Terms of User and Privacy Policy", "Confirmation");
	}
	
	private void reject(){
		final QustomDialogBuilder customAlert = new QustomDialogBuilder(this);
		customAlert.setTitle("Confirmation");
		customAlert.setDividerColor(ColorController.bright_green);
		customAlert
		.setMessage("You are unable to participate in Study Story unless you agree to it's terms of use");
		customAlert.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Quit only closes this activity; agreeTandC stays unset, so the next launch goes
				// to onboarding again.
				finish();
						
			}});
		// Close does nothing beyond the dialog's own handling, leaving the user on the terms.
		customAlert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}});
		customAlert.show();
	}
	
	
	private void sendIntentChoice(String message,String title){
		final QustomDialogBuilder customAlert = new QustomDialogBuilder(this);
		customAlert.setTitle(title);
		customAlert.setDividerColor(ColorController.bright_green);
		customAlert
		.setMessage(message);
		customAlert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TermsAndConditionsNew.this);
                // commit stores the flag synchronously, before the next activity starts and reads
                // it.
                preferences.edit().putBoolean("agreeTandC", true).commit();
				
				//Opened from MainActivity: continue to the home screen, otherwise just close
				
				if("MainActivity".equalsIgnoreCase(fromActivity)){
					// equalsIgnoreCase with a null fromActivity returns false, so a missing extra
					// takes the else branch and only closes the screen.
					Intent i = new Intent(TermsAndConditionsNew.this,HomeActivityTabbed.class);
				     startActivity(i);
				     finish();
				}else {
					finish();
				}
							         
						
			}});
		customAlert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}});
		
		customAlert.show();
		
		
	}
}
