package com.braviren.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.braviren.not_registered.account_creation.LoginFragment;
import com.braviren.not_registered.browse_stories.BrowseStoryRecyclerFragment;
import com.braviren.not_registered.college_view.CollegeListFragment;

/**
 * {@link FragmentPagerAdapter} derivative which represents the behaviour of the tabs in the main
 * fragments view. It is responsible for creating the {@link android.support.v4.app.Fragment}s which
 * will represent the three tabs.
 */
public class TabsPagerAdapterHome extends FragmentPagerAdapter {

    /**
     * The tab count is supplied by the caller. It must not exceed 3, because getItem returns null
     * for any higher position.
     */
    int mNumOfTabs;

    /**
     * Public Constructor to instantiate all the variables
     */
    public TabsPagerAdapterHome(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new BrowseStoryRecyclerFragment();
            case 1:
                return new LoginFragment();
            case 2:
                return new CollegeListFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }


}
