package com.braviren.main.write_story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * {@link FragmentPagerAdapter} of the story editor's two pages of buttons: text styles and links first,
 * then photos, favourites, locations and trips. With two pages both stay alive, so the editor can reach
 * either page's buttons at any time.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new TabOneButtons();
        }
        return new TabTwoButtons();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
