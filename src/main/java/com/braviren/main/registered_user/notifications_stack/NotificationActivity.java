/*
 * Sets up the notifications screen's toolbar, with its own title text and an up arrow that acts as
 * back, and reports a screen view to the app's analytics tracker each time the screen starts.
 */
package com.braviren.main.registered_user.notifications_stack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.braviren.controllers.TypeFaceController;
import com.braviren.utilities.ParseApplication;

/**
 * The signed-in user's notifications: the app's toolbar with up navigation over
 * NotificationActivityFragment, which the layout holds. The contacts screen the fragment starts
 * for a result (request code 100) returns nothing that is used.
 */
public class NotificationActivity extends AppCompatActivity {

    // Google Analytics
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden so only the toolbar_title TextView shows the name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Notifications");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up calls onBackPressed, so it returns to whichever screen opened this one instead of a
        // fixed parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The cast needs the app's Application to be a ParseApplication.
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent from onStart, so a return from another screen counts as a new view; onCreate, which
        // sets mTracker, always runs first.
        mTracker.setScreenName("Notifications Screen (Logged In) -Android");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
