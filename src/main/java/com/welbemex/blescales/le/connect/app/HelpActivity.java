/*
 * Builds a help screen with four labelled tabs over a ViewPager whose pages come from
 * help_pageAdapter. Two listeners keep tab and page in step in both directions.
 */
package com.welbemex.blescales.le.connect.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.welbemex.blescales.le.connect.R;

/**
 * Four help pages in tabs: German, English, hardware and video help.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setTitle(getString(R.string.menu_help));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.help_tabDe));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.help_tabEn));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.help_tabHard));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.help_tabVideo));

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter gets getTabCount(), which is 4 here, so the tabs must be added first or the
        // pager gets fewer pages.
        viewPager.setAdapter(new help_pageAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        // Swiping moves the tab marker, and the next line makes a tab tap move the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
