/*
 * Hosts the start screen: a toolbar set as the action bar and a two-page pager, search first and
 * wishlist second, linked to a tab bar.
 */
package com.hw.productsearch;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class MainActivity extends AppCompatActivity {


    private MainActivityPagerAdapter pagerAdapter;
    private ViewPager viewPager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Set toolbar
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);



        //Setup viewpager
        pagerAdapter = new MainActivityPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.main_container);
        viewPager.setAdapter(pagerAdapter);

        //Setup tabs
        TabLayout tabLayout = findViewById(R.id.main_tabs);
        // Listeners in both directions keep the selected tab and the visible page the same.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));




    }

    public class MainActivityPagerAdapter extends FragmentPagerAdapter {


        public MainActivityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 gives the search page; any other position, which with a count of two can
            // only be 1, gives the wishlist page.
            if(i == 0)
                return new SearchFragment();
            else
                return new WishListFragment();

        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
