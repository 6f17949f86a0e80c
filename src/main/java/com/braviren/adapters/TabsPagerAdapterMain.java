package com.braviren.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.braviren.main.nav_fragments.BrowseStoriesFragment;
import com.braviren.main.nav_fragments.RootCollegeFragment;
import com.braviren.main.nav_fragments.YourStoryFragment;

/**
 * {@link FragmentPagerAdapter} derivative which represents the behaviour of the tabs in the main
 * fragments view. It is responsible for creating the {@link android.support.v4.app.Fragment}s which
 * will represent the three tabs.
 */
public class TabsPagerAdapterMain extends FragmentPagerAdapter {

    /**
     * The tab count is supplied by the caller. It must not exceed 3, because getItem returns null
     * for any higher position.
     */
    int mNumOfTabs;

    /**
     * Public Constructor to instantiate all the variables
     */
    public TabsPagerAdapterMain(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new YourStoryFragment();
            case 1:
                return new BrowseStoriesFragment();
            case 2:
                return new RootCollegeFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }


}
