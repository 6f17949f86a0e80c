package com.braviren.onboarding;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.controllers.TypeFaceController;

/**
 * Onboarding shown while the terms are not accepted. Its page is screenTermsAndConditions (in the
 * layout), which on accept opens the home screen and finishes this activity.
 */
public class IntroScreensActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_screens);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown by the toolbar's own TextView, so the bar's default title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Same toolbar setup as the home screen, so the title lines up the same way on both.
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);

        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        title.setText("Terms and Conditions");
    }

}
