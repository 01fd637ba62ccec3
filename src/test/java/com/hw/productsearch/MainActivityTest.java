/*
 * MainActivityTest checks that MainActivity's two tabs and its ViewPager stay in step in both
 * directions. Selecting the "Wish List" tab moves the pager to page 1 and shows the wishlist
 * count. Setting the pager back to page 0 reselects the "Search" tab and shows the keyword field
 * again.
 */
package com.hw.productsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSwitchBetweenSearchAndWishList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        assertTrue(toolbar.isShown());
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        ViewPager pager = activity.findViewById(R.id.main_container);
        assertEquals("Search", tabs.getTabAt(0).getText().toString());
        assertEquals("Wish List", tabs.getTabAt(1).getText().toString());
        assertTrue(activity.findViewById(R.id.sf_keyword).isShown());

        // Selecting a tab must move the pager. Idling afterwards lets the wishlist page attach its
        // views before they are looked up.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        TestSupport.idle();
        assertNotNull(activity.findViewById(R.id.wishlist_count_id));
        assertTrue(activity.findViewById(R.id.wishlist_count_id).isShown());

        // Going the other way, a pager change must update the selected tab.
        pager.setCurrentItem(0);
        TestSupport.idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(activity.findViewById(R.id.sf_keyword).isShown());
    }
}
