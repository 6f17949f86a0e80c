/*
 * Picks the inner screen of the college tab. A current user with no "college" pointer gets
 * CollegeSelectFragment in root_frame; any other user gets YourCollegeFragment. The same check and
 * replace run in onCreateView and again in onResume, so the child screen follows the user's
 * college whenever the tab resumes.
 */
package com.braviren.main.nav_fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentalia.braviren.R;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class RootCollegeFragment extends Fragment {

    private static final String TAG = "RootFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.root_fragment_college, container, false);



        // Read from the current user object without fetching, so the choice follows whatever that
        // object holds at this moment.
        ParseObject collegeObject = ParseUser.getCurrentUser().getParseObject("college");

        if (collegeObject==null) {
            CollegeSelectFragment collegeSelectFragment = new CollegeSelectFragment();
            // Uses the manager this fragment is attached to rather than its child fragment
            // manager.
            FragmentManager manager = RootCollegeFragment.this.getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            // Kept off the back stack, since onResume repeats the replace.
            ft.replace(R.id.root_frame, collegeSelectFragment, null)
                    .commit();
        } else {
            YourCollegeFragment yourCollegeFragment = new YourCollegeFragment();
            FragmentManager manager = RootCollegeFragment.this.getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.root_frame, yourCollegeFragment, null)
                    .commit();
        }

        return view;
    }

    @Override
    public void onResume() {
        // Repeats the choice made in onCreateView on every resume; a first display therefore
        // replaces the child twice, and a college picked later switches the screen.
        ParseObject collegeObject = ParseUser.getCurrentUser().getParseObject("college");

        if (collegeObject==null) {
            CollegeSelectFragment collegeSelectFragment = new CollegeSelectFragment();
            FragmentManager manager = RootCollegeFragment.this.getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.root_frame, collegeSelectFragment, null)
                    .commit();
        } else {
            YourCollegeFragment yourCollegeFragment = new YourCollegeFragment();
            FragmentManager manager = RootCollegeFragment.this.getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.root_frame, yourCollegeFragment, null)
                    .commit();
        }
        // The superclass call comes after the replace has been committed.
        super.onResume();
    }

}
