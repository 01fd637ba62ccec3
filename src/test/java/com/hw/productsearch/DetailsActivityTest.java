/*
 * DetailsActivityTest drives DetailsActivity under Robolectric against the local stub server. Most
 * tests tap a card in a ResultsActivity opened through ResultsActivityTest's helpers. They build
 * DetailsActivity from the intent that tap starts, wait for its progress view to hide, then select
 * tabs and read the views of the fragment shown. The sections helper flattens each tab's layout
 * into a list of header and "name=value" strings, so one list assertion checks both row order and
 * hidden rows. The server and the wishlist saved in shared preferences are shared with the other
 * test classes through TestSupport and ResultsActivityTest.
 */
package com.hw.productsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wssholmes.stark.circular_score.CircularScoreView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    /**
     * Base of every search URL built here. It is also the prefix of the store and item links the
     * assertions expect, so it must match the address the stub server answers at.
     */
    private static final String SERVER = "http://127.0.0.1:8765";

    /**
     * Each test needs the stub server, because every details screen here loads its data over HTTP.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Runs the same start call as setUp once each test ends.
     * photosTabShowsOneImagePerRowOrNetworkError stops the server partway through.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.startServer();
    }

    /** Taps the card at the position in the results of the search, and opens the details it starts. */
    private static DetailsActivity open(String search, int position) {
        return open(ResultsActivityTest.open(SERVER + "/searchproducts?" + search), position);
    }

    /**
     * performClick on the card records the intent it starts, and getNextStartedActivity consumes
     * that intent. setup() then runs create, start and resume. The wait on details_progress makes
     * sure the details have loaded before any tab is read.
     */
    private static DetailsActivity open(ResultsActivity results, int position) {
        ResultsActivityTest.card(results.findViewById(R.id.results_recycler_view_id), position).performClick();
        Intent intent = shadowOf(results).getNextStartedActivity();
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> !activity.findViewById(R.id.details_progress).isShown());
        return activity;
    }

    /**
     * Selects the tab, then idles the main looper so the fragment behind it gets attached. It then
     * finds the fragment by type among all fragments in the manager, not by tab index. If no
     * fragment of that type is present, it throws AssertionError.
     */
    private static View page(DetailsActivity activity, int tab, Class<? extends Fragment> type) {
        activity.<TabLayout>findViewById(R.id.details_tabs).getTabAt(tab).select();
        TestSupport.idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The header of each section added to the layout, followed by its rows' or items' texts. */
    private static List<String> sections(View page, int layout, int nameId, int valueId) {
        List<String> out = new ArrayList<>();
        ViewGroup main = page.findViewById(layout);
        for (int i = 0; i < main.getChildCount(); i++) {
            View section = main.getChildAt(i);
            // Children without a section header, such as the gallery or title views, are skipped.
            if (section.findViewById(R.id.details_section_header) == null) {
                continue;
            }
            out.add(text(section, R.id.details_section_header));
            ViewGroup table = section.findViewById(R.id.details_section_table_layout);
            for (int r = 0; r < table.getChildCount(); r++) {
                out.add(text(table.getChildAt(r), nameId) + "=" + text(table.getChildAt(r), valueId));
            }
            ViewGroup list = section.findViewById(R.id.details_section_list_layout);
            // The table is read unconditionally, but the list layout is checked for null, so only
            // sections whose layout has a list contribute list items.
            for (int r = 0; list != null && r < list.getChildCount(); r++) {
                out.add(((TextView) list.getChildAt(r)).getText().toString());
            }
        }
        return out;
    }

    @Test
    public void productTabShowsGalleryPriceHighlightsAndSpecifications() {
        // The first "camera" result is the Canon body. Its gallery has three images, and the price
        // line joins the price with the shipping text.
        DetailsActivity activity = open("keywords=camera", 0);
        assertEquals("Canon EOS Camera Body", activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.details_tabs);
        assertEquals("Similar", tabs.getTabAt(3).getText().toString());
        View info = page(activity, 0, InfoFragment.class);
        assertEquals(3, info.<ViewGroup>findViewById(R.id.info_gallery_linearLayout).getChildCount());
        assertEquals("Canon EOS Camera Body", text(info, R.id.info_title));
        assertEquals("$349.99 With Free Shipping", text(info, R.id.info_price));
        assertEquals(List.of("Highlights", "Subtitle=Body only, low shutter count", "Price=$349.99", "Brand=Canon",
                "Specifications", "Canon", "EOS 80D", "Digital SLR"),
                sections(info, R.id.info_main_layout, R.id.row_name, R.id.row_value));
        assertFalse(info.findViewById(R.id.fragment_info_noresults).isShown());
    }

    @Test
    public void emptyDetailFieldsHideTheirRowsAndSections() {
        // The keyboard result lacks most detail fields. Only the Price row and the Highlights
        // header remain, the sold-by section is hidden, and the shipping tab lists just two rows.
        DetailsActivity activity = open("keywords=keyboard", 0);
        View info = page(activity, 0, InfoFragment.class);
        assertEquals("$59.95 With $4.99 Shipping", text(info, R.id.info_price));
        assertEquals(List.of("Highlights", "Price=$59.95"), sections(info, R.id.info_main_layout, R.id.row_name, R.id.row_value));
        View shipping = page(activity, 1, ShippingFragment.class);
        assertFalse(shipping.findViewById(R.id.soldby_section_layout).isShown());
        assertEquals(List.of("Shipping Info", "Shipping Cost=$4.99", "Handling Time=1 day"),
                sections(shipping, R.id.shipping_main_layout, R.id.shipping_row_name, R.id.shipping_row_value));
        assertFalse(shipping.findViewById(R.id.fragment_shipping_noresults).isShown());
    }

    @Test
    public void productWithoutDetailsShowsNoResults() {
        // Builds the intent directly with an item id the server has no details for and an empty
        // JSON object. This skips the results screen entirely.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("itemID", "999").putExtra("title", "Xyzzy").putExtra("json", "{}");
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> !activity.findViewById(R.id.details_progress).isShown());
        assertTrue(page(activity, 0, InfoFragment.class).findViewById(R.id.fragment_info_noresults).isShown());
        assertTrue(page(activity, 1, ShippingFragment.class).findViewById(R.id.fragment_shipping_noresults).isShown());
        View photos = page(activity, 2, PhotosFragment.class);
        // The photos tab loads on its own after the tab is selected, so its own progress view must
        // finish before the no-results view is checked.
        TestSupport.waitFor(() -> !photos.findViewById(R.id.fragment_photos_progress).isShown());
        assertTrue(photos.findViewById(R.id.fragment_photo_noresults).isShown());
    }

    @Test
    public void shippingTabShowsSellerShippingAndReturns() {
        View shipping = page(open("keywords=camera", 0), 1, ShippingFragment.class);
        TextView store = shipping.findViewById(R.id.storename_value);
        assertEquals("Lens Corner", store.getText().toString());
        // Span range 0 to 11 covers the 11 characters of "Lens Corner". The store name must carry
        // a link to the store's URL on the server.
        assertEquals(SERVER + "/stores/Lens-Corner", ((Spanned) store.getText()).getSpans(0, 11, URLSpan.class)[0].getURL());
        assertEquals("15230", text(shipping, R.id.feedbackscore_value));
        assertEquals(99, shipping.<CircularScoreView>findViewById(R.id.popularity_value).getScore());
        TestSupport.assertTinted(shipping.findViewById(R.id.feedback_value), R.drawable.star_circle, R.color.yellow);
        assertEquals(List.of("Shipping Info", "Shipping Cost=Free Shipping", "Global Shipping=Yes", "Handling Time=1 day",
                "Condition=Light wear on the grip", "Return Policy", "Policy=Returns Accepted", "Returns within=30 Days",
                "Refund Mode=Money Back", "Shipped by=Buyer"),
                sections(shipping, R.id.shipping_main_layout, R.id.shipping_row_name, R.id.shipping_row_value));

        // The second "canon" result has a seller score of 820. That score gets the outline star
        // tinted turquoise, while the 15230 score above got the filled star tinted yellow.
        View below10000 = page(open("keywords=canon", 1), 1, ShippingFragment.class);
        assertEquals("820", text(below10000, R.id.feedbackscore_value));
        TestSupport.assertTinted(below10000.findViewById(R.id.feedback_value), R.drawable.star_circle_outline, R.color.turquoise);
    }


    @Test
    public void photosTabShowsOneImagePerRowOrNetworkError() {
        DetailsActivity activity = open("keywords=camera", 0);
        View photos = page(activity, 2, PhotosFragment.class);
        RecyclerView recycler = photos.findViewById(R.id.fragment_photos_recycler_view);
        // The photo list arrives asynchronously, so the test waits until an adapter has been set
        // before counting rows.
        TestSupport.waitFor(() -> recycler.getAdapter() != null);
        // Canon EOS Camera Body: its own 3 photos, the other Canon's 2, and the keyboard with a camera mount
        assertEquals(6, recycler.getAdapter().getItemCount());
        // Waits until the first photo has actually loaded into its ImageView.
        TestSupport.waitFor(() -> ((ImageView) recycler.findViewHolderForAdapterPosition(0).itemView).getDrawable() != null);
        assertFalse(photos.findViewById(R.id.fragment_photo_noresults).isShown());

        // A second details screen is opened while the server still runs. The server is then
        // stopped before the photos tab is selected, so only the photo request fails.
        DetailsActivity offline = open("keywords=camera", 0);
        TestSupport.stopServer();
        View failed = page(offline, 2, PhotosFragment.class);
        TestSupport.waitFor(() -> failed.findViewById(R.id.fragment_photo_noresults).isShown());
        // The failure shows up twice: the no-results view carries the text and a toast repeats it.
        assertEquals("Network Error", text(failed, R.id.fragment_photo_noresults));
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
    }

    /** The first word of each title, in the order the adapter shows them (binding each, on screen or not). */
    private static List<String> similarTitles(RecyclerView recycler) {
        // Idles first so that a pending re-sort reaches the adapter. It then creates and binds a
        // fresh holder for every position, so items scrolled off screen are counted too. split("
        // ")[0] reduces "Canon EOS …" to "Canon".
        TestSupport.idle();
        SimilarItemAdapter adapter = (SimilarItemAdapter) recycler.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            SimilarItemAdapter.ViewHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(holder.tv_product_title.getText().toString().split(" ")[0]);
        }
        return titles;
    }

    @Test
    public void similarTabListsSortsAndOpensItems() {
        // prices keep their '.' on a device whose decimals take a comma
        Locale.setDefault(Locale.GERMANY);
        DetailsActivity activity = open("keywords=camera", 0);
        View similar = page(activity, 3, SimilarFragment.class);
        RecyclerView recycler = similar.findViewById(R.id.similar_fragment_recycle);
        TestSupport.waitFor(() -> recycler.getAdapter() != null);
        // With the sort field at index 0, the list keeps the order the server sent.
        assertEquals(List.of("Canon", "Apple", "Mechanical"), similarTitles(recycler));
        View canon = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("$12.5", text(canon, R.id.similar_item_shipping_cost));
        assertEquals("2 Days Left", text(canon, R.id.similar_item_days_left));
        assertEquals("$329.0", text(canon, R.id.similar_item_price));
        assertEquals("Free Shipping", text(recycler.findViewHolderForAdapterPosition(1).itemView, R.id.similar_item_shipping_cost));

        Spinner sortBy = similar.findViewById(R.id.similar_filter_sort_by);
        Spinner sortType = similar.findViewById(R.id.similar_filter_sort_type);
        // The sort-direction spinner is disabled while the sort field is at index 0.
        assertFalse(sortType.isEnabled());
        sortBy.setSelection(1);
        // Index 1 orders the items by title, A to Z, and enables the direction spinner. Switching
        // direction to 1 then reverses the list.
        assertEquals(List.of("Apple", "Canon", "Mechanical"), similarTitles(recycler));
        assertTrue(sortType.isEnabled());
        sortType.setSelection(1);
        assertEquals(List.of("Mechanical", "Canon", "Apple"), similarTitles(recycler));
        // The chosen direction carries over when the field changes. Index 2 with direction 1 gives
        // Apple, Canon, Mechanical, and switching to direction 0 reverses it.
        sortBy.setSelection(2);
        assertEquals(List.of("Apple", "Canon", "Mechanical"), similarTitles(recycler));
        sortType.setSelection(0);
        assertEquals(List.of("Mechanical", "Canon", "Apple"), similarTitles(recycler));
        // Index 3 with direction 0 gives Canon, Mechanical, Apple. Direction 1 reverses that
        // order.
        sortBy.setSelection(3);
        assertEquals(List.of("Canon", "Mechanical", "Apple"), similarTitles(recycler));
        sortType.setSelection(1);
        assertEquals(List.of("Apple", "Mechanical", "Canon"), similarTitles(recycler));
        // Going back to index 0 restores the server's order even though direction 1 was still
        // selected, and it disables the direction spinner again.
        sortBy.setSelection(0);
        assertEquals(List.of("Canon", "Apple", "Mechanical"), similarTitles(recycler));
        assertFalse(sortType.isEnabled());

        // Tapping the second row, the Apple item, opens its store URL with ACTION_VIEW.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SERVER + "/items/1003", browser.getDataString());
    }

    @Test
    public void wishlistButtonTogglesTheProductAndResultsShowItOnReturn() throws Exception {
        // The results controller is kept so that ResultsActivity can be paused and stopped while
        // the details screen toggles the wishlist, then resumed. This shows that the results
        // screen picks up the change when it comes back.
        ActivityController<ResultsActivity> results = ResultsActivityTest.openController(SERVER + "/searchproducts?keywords=camera");
        DetailsActivity activity = open(results.get(), 0);
        results.pause().stop();
        FloatingActionButton button = activity.findViewById(R.id.details_wishlist_floating_button);
        // getCreatedFromResId tells which drawable resource the button currently shows.
        assertEquals(R.drawable.cart_plus, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals("Canon EOS Camera Body was added to favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals("1001", ResultsActivityTest.storedWishlist().getJSONObject(0).getString("id"));
        assertEquals(R.drawable.cart_remove, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals("Canon EOS Camera Body was removed from favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ResultsActivityTest.storedWishlist().length());
        assertEquals(R.drawable.cart_plus, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A third click leaves the product on the wishlist. After restart, start and resume, its
        // card must show the orange remove icon.
        button.performClick();
        results.restart().start().resume();
        TestSupport.idle();
        ResultsActivityTest.assertCart(ResultsActivityTest.card(results.get().findViewById(R.id.results_recycler_view_id), 0),
                R.drawable.cart_remove, R.color.orange);
    }

    @Test
    public void shareSendsProductUrlPriceAndName() {
        DetailsActivity activity = open("keywords=camera", 0);
        // clickMenuItem returns true only if the menu handled the share item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.details_menu_fbshare));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertTrue(share.getDataString().startsWith("https://"));
        // The share link is an https URL whose "u" parameter is the item's URL on the server. Its
        // "quote" parameter starts with the title and the price.
        assertEquals(SERVER + "/items/1001", share.getData().getQueryParameter("u"));
        assertTrue(share.getData().getQueryParameter("quote").startsWith("Buy Canon EOS Camera Body for $349.99 from "));
        // Share starts exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
