package com.braviren.main.registered_user.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.nav_fragments.YourProfileFragment;

/**
 * The signed-in user's own profile: the app's toolbar over YourProfileFragment, which reads the
 * current ParseUser itself and brings its own options menu (write a story, edit, answer a
 * question). This screen adds no menu items and leaves those to the fragment.
 */
public class SmartYourProfileActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_your_profile);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);

		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		mTitle.setText("Your Profile");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// YourProfileFragment is a framework Fragment; a restored activity gets it back from its
		// fragment manager.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.profile_frame, new YourProfileFragment())
					.commit();
		}
	}
}
