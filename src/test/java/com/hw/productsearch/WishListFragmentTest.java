/*
 * Seeds the wishlist shared preferences with two products, then checks MainActivity's wishlist
 * tab: the count and total, removing a product from its card, and removing the last one on
 * DetailsActivity. The test borrows card, text and storedWishlist from ResultsActivityTest, and
 * intent lookup and looper draining from TestSupport. The details step pauses MainActivity, acts
 * in a separately built DetailsActivity, then restarts MainActivity and expects the list to
 * reflect the change.
 */
package com.hw.productsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WishListFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity built later reads both products; their
        // prices 45.5 and 22.0 add up to the $67.5 checked below.
        context.getSharedPreferences(context.getString(R.string.wishlist_shared_pref_file), 0).edit()
                .putString(context.getString(R.string.wishlist_json), "["
                        + "{\"id\":\"2001\",\"name\":\"Harry Potter Hardcover Book Set\",\"photo\":\"http://127.0.0.1:8765/photos/2001/1.png\","
                        + "\"price\":45.5,\"shippingcost\":\"$3.99\",\"postalcode\":\"91101\",\"condition\":\"Used\",\"handlingtime\":\"2 days\"},"
                        + "{\"id\":\"2002\",\"name\":\"Cookbook of Italian Classics\",\"photo\":\"http://127.0.0.1:8765/photos/2002/1.png\","
                        + "\"price\":22.0,\"shippingcost\":\"Free Shipping\",\"postalcode\":\"90089\",\"condition\":\"New\",\"handlingtime\":\"1 day\"}]")
                .commit();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wishListShowsTotalsAndDropsRemovedProducts() throws Exception {
        // the total keeps its '.' on a device whose decimals take a comma
        Locale.setDefault(Locale.GERMANY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Tab 1 is the wishlist; idling lets its fragment bind the adapter before the counts are
        // read.
        main.<android.support.design.widget.TabLayout>findViewById(R.id.main_tabs).getTabAt(1).select();
        TestSupport.idle();
        RecyclerView recycler = main.findViewById(R.id.wishlist_recycler_view_id);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Wishlist total(2 items):", text(main, R.id.wishlist_count_id));
        // 45.5 + 22.0 = 67.5, printed with a '.' even under the German locale set above.
        assertEquals("$67.5", text(main, R.id.wishlist_cost_id));
        assertEquals("Cookbook of Italian Classics", ResultsActivityTest.text(ResultsActivityTest.card(recycler, 1), R.id.product_title_id));

        // Tapping the heart on card 0 removes the first product; after that the count is 1, the
        // total is 22.0, and the stored JSON holds only id 2002.
        ResultsActivityTest.card(recycler, 0).findViewById(R.id.product_wishlist_id).performClick();
        TestSupport.idle();
        assertEquals("Harry Potter Hardcover Book Set was removed from favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals("Wishlist total(1 items):", text(main, R.id.wishlist_count_id));
        assertEquals("$22.0", text(main, R.id.wishlist_cost_id));
        assertEquals("2002", ResultsActivityTest.storedWishlist().getJSONObject(0).getString("id"));
        assertEquals(1, ResultsActivityTest.storedWishlist().length());

        // open the remaining product and take it out of the wishlist on the details screen
        ResultsActivityTest.card(recycler, 0).performClick();
        Intent details = TestSupport.nextStarted(main, DetailsActivity.class);
        assertEquals("2002", details.getStringExtra("itemID"));
        // Pausing and stopping MainActivity stands for it going to the background while
        // DetailsActivity is built from the captured intent.
        controller.pause().stop();
        DetailsActivity detailsActivity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        // The floating button on the details screen takes product 2002 out of the stored wishlist.
        detailsActivity.findViewById(R.id.details_wishlist_floating_button).performClick();
        // The restart, start, resume sequence is the path back to MainActivity, and the assertions
        // below rely on the list being reloaded on it.
        controller.restart().start().resume();
        TestSupport.idle();

        // An emptied list shows 0 items, a $0.0 total and the no-results view.
        assertEquals(0, recycler.getAdapter().getItemCount());
        assertEquals("Wishlist total(0 items):", text(main, R.id.wishlist_count_id));
        assertEquals("$0.0", text(main, R.id.wishlist_cost_id));
        assertTrue(main.findViewById(R.id.wishlist_noresults).isShown());
    }
}
