/*
 * Shows the bundled terms page in a WebView with one button that opens a confirmation dialog
 * instead of accepting at once. Choosing Accept in that dialog sends an analytics event, stores
 * agreeTandC as true in the default shared preferences, starts HomeActivityTabbed and finishes the
 * host activity. Choosing Close only dismisses the dialog. onCreateView must run before the dialog
 * can appear, because it sets the context, tracker and button that the dialog handlers use. A
 * separate decline dialog sends a Quit choice to the splash screen with an EXIT extra.
 */
package com.braviren.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.launch.SplashScreenActivity;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;

public class screenTermsAndConditions extends Fragment {

    private WebView webView;
    private Context mContext;
    private Button tandcBtn;
    private View myView;

    /**
     * Set in onCreateView from the application's default tracker and read only in the Accept
     * handler.
     */
    private Tracker mTracker;

    /**
     * The empty public constructor lets the framework re-create the fragment on its own after a
     * configuration or process change.
     */
    public screenTermsAndConditions() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        myView = inflater.inflate(R.layout.terms_and_conditions_fragment, container, false);

        mContext = myView.getContext();

        // The host's Application must be a ParseApplication, or this cast throws
        // ClassCastException.
        ParseApplication application = (ParseApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        webView = myView.findViewById(R.id.webView);

        tandcBtn = myView.findViewById(R.id.tandcBtn);
        // Clearing the transformation method drops the button's default all-caps display, so the
        // label appears as written.
        tandcBtn.setTransformationMethod(null);

        webView.loadUrl("file:///android_asset/terms-app.html");
        // An alpha of 1 out of 255 makes the page background almost fully transparent, so the
        // layout behind it shows through.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        tandcBtn.setTypeface(TypeFaceController.generalTextFace(getActivity().getApplicationContext()));

        tandcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptedTermsAndConditions();

            }
        });

        return myView;

    }


    private void acceptedTermsAndConditions() {

        sendIntentChoice("By tapping 'Accept' you acknowledge that you are over 18 years of age  and have read and agreed to the Study Story Terms of User and Privacy Policy", "Confirmation");

    }

    /**
     * Shows a toast, then a dialog where Quit restarts the splash screen with EXIT set to true and
     * finishes this activity, and Close does nothing.
     */
    private void declinedTermsAndConditions() {

        Toast.makeText(mContext, "Terms Declined", Toast.LENGTH_SHORT).show();

        final QustomDialogBuilder customAlert = new QustomDialogBuilder(mContext);
        customAlert.setTitle("Confirmation");
        customAlert.setDividerColor(ColorController.bright_green);
        customAlert.setMessage("You are unable to participate in Study Story unless you agree to it's terms of use");
        customAlert.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, SplashScreenActivity.class);
                // CLEAR_TOP removes any activities above an existing splash screen instance in the
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                getActivity().finish();
            }
        });
        customAlert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        customAlert.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Builds the dialog from the given title and message. Only the Accept button has side effects,
     * and it needs mTracker and tandcBtn already set.
     */
    private void sendIntentChoice(String message, String title) {
        final QustomDialogBuilder customAlert = new QustomDialogBuilder(mContext);
        customAlert.setTitle(title);
        customAlert.setDividerColor(ColorController.bright_green);
        customAlert.setMessage(message);
        customAlert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The label carries the button's current text, so the event records the wording
                // the user tapped.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AnalyticsEventTrackingHelper.action)
                        .setAction("Terms and Conditions Accepted -Android")
                        .setLabel(tandcBtn.getText().toString())
                        .build());


                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("agreeTandC", true);
                // commit writes synchronously, so the flag is saved before the home activity
                // starts and this activity finishes.
                editor.commit();
                Intent i = new Intent(getActivity(), HomeActivityTabbed.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // Finishing the host activity takes the terms screen off the back stack, so Back
                // from the home screen does not return here.
                getActivity().finish();


            }
        });
        // The Close listener is empty, so dismissing here leaves the preference unset.
        customAlert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        customAlert.show();
    }


}
