/*
 * Supplies the help pages to a pager. Positions 0 to 3 create a new help_de, help_en, help_hard or
 * help_video each time, and getCount reports the tab count given to the constructor.
 */
package com.welbemex.blescales.le.connect.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class help_pageAdapter extends FragmentStatePagerAdapter {

    int mNumOfTabs;

    public help_pageAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 3 returns null, so the tab count passed in must not exceed 4.
        Fragment ret = null;
        switch (position){
            case 0:
                ret = new help_de();
                break;
            case 1:
                ret = new help_en();
                break;
            case 2:
                ret = new help_hard();
                break;
            case 3:
                ret = new help_video();
                break;
        }
        return ret;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
