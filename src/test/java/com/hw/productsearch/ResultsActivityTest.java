/*
 * ResultsActivityTest tests ResultsActivity against the stub server and provides helpers that the
 * other test classes reuse. openController starts the activity from a search URL, waits until
 * loading ends, and returns the controller so callers can pause and resume it. card, text,
 * storedWishlist and assertCart read back a result card, its texts, the wishlist saved in shared
 * preferences and the cart icon's tint. The tests cover a normal search, cut-off titles, no
 * matches, an unreachable server and toggling the wishlist from a card.
 */
package com.hw.productsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    static ActivityController<ResultsActivity> openController(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class)
                .putExtra("url", url).putExtra("keyword", url.replaceAll(".*keywords=([^&]*).*", "$1"));
        ActivityController<ResultsActivity> controller = Robolectric.buildActivity(ResultsActivity.class, intent).setup();
        // Waits for the progress view to hide, then idles so the RecyclerView lays out its cards
        // before callers look them up.
        TestSupport.waitFor(() -> !controller.get().findViewById(R.id.result_progress).isShown());
        TestSupport.idle();
        return controller;
    }

    static ResultsActivity open(String url) {
        return openController(url).get();
    }

    static View card(RecyclerView recycler, int position) {
        // Only positions that have been laid out have a view holder. For any other position the
        // lookup is null and itemView throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void searchShowsMatchingProductsAsCards() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.sf_keyword)).setText("camera");
        main.findViewById(R.id.sf_search).performClick();
        // The search button's intent carries the URL the form built, and that URL is opened here
        // as the results screen.
        ResultsActivity activity = open(TestSupport.nextStarted(main, ResultsActivity.class).getStringExtra("url"));

        assertEquals("Showing 2 results for camera", ((TextView) activity.findViewById(R.id.results_num_id)).getText().toString());
        assertFalse(activity.findViewById(R.id.results_noresults).isShown());
        RecyclerView recycler = activity.findViewById(R.id.results_recycler_view_id);
        assertEquals(2, recycler.getAdapter().getItemCount());
        View first = card(recycler, 0);
        assertEquals("Canon EOS Camera Body", text(first, R.id.product_title_id));
        assertEquals("Zip: 90007", text(first, R.id.product_zip_id));
        assertEquals("Free Shipping", text(first, R.id.product_shipping_id));
        assertEquals("Used", text(first, R.id.product_condition_id));
        assertEquals("$349.99", text(first, R.id.product_price_id));
        assertEquals("$4.99", text(card(recycler, 1), R.id.product_shipping_id));
        TestSupport.waitFor(() -> ((ImageView) first.findViewById(R.id.product_image_id)).getDrawable() != null);

        assertEquals("Search Results", activity.getSupportActionBar().getTitle());
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longTitlesAreCutAndNoMatchShowsNoResults() {
        ResultsActivity activity = open("http://127.0.0.1:8765/searchproducts?keywords=running");
        View card = card(activity.findViewById(R.id.results_recycler_view_id), 0);
        // Long titles are cut and end in "...".
        assertEquals("Running Shoes Mens Size 10 Lightweight Breathable Mesh Trainer...", text(card, R.id.product_title_id));

        // categoryId 267 returns no matches. The no-results view shows and the result count stays
        // hidden.
        ResultsActivity none = open("http://127.0.0.1:8765/searchproducts?keywords=camera&categoryId=267");
        assertTrue(none.findViewById(R.id.results_noresults).isShown());
        assertFalse(none.findViewById(R.id.results_num_id).isShown());
    }

    @Test
    public void serverThatDoesNotAnswerShowsNetworkError() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there, so the request fails with a network error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ResultsActivity activity = open("http://127.0.0.1:" + closedPort + "/searchproducts?keywords=camera");
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.results_noresults).isShown());
    }

    @Test
    public void cartIconAddsAndRemovesTheProductFromTheWishlist() throws Exception {
        ResultsActivity activity = open("http://127.0.0.1:8765/searchproducts?keywords=camera");
        RecyclerView recycler = activity.findViewById(R.id.results_recycler_view_id);

        // Idling after the click lets the card rebind before its toast, the stored id and the icon
        // tint are checked.
        card(recycler, 0).findViewById(R.id.product_wishlist_id).performClick();
        TestSupport.idle();
        assertEquals("Canon EOS Camera Body was added to favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals("1001", storedWishlist().getJSONObject(0).getString("id"));
        assertCart(card(recycler, 0), R.drawable.cart_remove, R.color.orange);

        card(recycler, 0).findViewById(R.id.product_wishlist_id).performClick();
        TestSupport.idle();
        assertEquals("Canon EOS Camera Body was removed from favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedWishlist().length());
        assertCart(card(recycler, 0), R.drawable.cart_plus, R.color.gray);
    }

    static JSONArray storedWishlist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. When nothing is stored, the "[]" default gives an empty array of
        // length 0.
        return new JSONArray(context.getSharedPreferences(context.getString(R.string.wishlist_shared_pref_file), 0)
                .getString(context.getString(R.string.wishlist_json), "[]"));
    }

    static void assertCart(View card, int drawable, int color) {
        TestSupport.assertTinted(card.findViewById(R.id.product_wishlist_id), drawable, color);
    }
}
