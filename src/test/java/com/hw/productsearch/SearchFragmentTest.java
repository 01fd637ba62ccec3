/*
 * Drives MainActivity's search form under Robolectric by clicking its views, then checks which
 * views show, which inputs are enabled, and the URL handed to ResultsActivity. Before each test,
 * setUp starts the local StubServer unless it already runs and builds a fresh activity that has
 * window focus. searchUrl clicks search and reads the url extra of the next ResultsActivity
 * intent, so each query-building test ends there. The tests cover keyword and zip validation, the
 * clear button, zip autocompletion after a typing pause, and how the itemFilter parameters are
 * numbered in the query.
 */
package com.hw.productsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // windowFocusChanged(true) matters for the autocomplete test, because AutoCompleteTextView
        // shows its dropdown only while the view and its window both have focus.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * If the click starts no ResultsActivity, nextStarted gives null and the getStringExtra call
     * throws, which fails the calling test.
     */
    private String searchUrl() {
        view(R.id.sf_search).performClick();
        return TestSupport.nextStarted(activity, ResultsActivity.class).getStringExtra("url");
    }

    @Test
    public void emptyKeywordShowsErrorAndClearResetsTheForm() {
        // With the keyword left empty, search must refuse: it shows the error label and a toast,
        // and it starts no ResultsActivity.
        view(R.id.sf_search).performClick();
        assertTrue(view(R.id.sf_keyword_error).isShown());
        assertEquals("Please fix all fields with errors", ShadowToast.getTextOfLatestToast());
        assertEquals(null, TestSupport.nextStarted(activity, ResultsActivity.class));

        type(R.id.sf_keyword, "camera");
        ((Spinner) view(R.id.sf_category)).setSelection(3);
        view(R.id.sf_used).performClick();
        view(R.id.sf_free).performClick();
        view(R.id.sf_nearby).performClick();
        view(R.id.sf_clear).performClick();
        assertEquals("", ((EditText) view(R.id.sf_keyword)).getText().toString());
        assertEquals(0, ((Spinner) view(R.id.sf_category)).getSelectedItemPosition());
        assertFalse(((CheckBox) view(R.id.sf_used)).isChecked());
        assertFalse(((CheckBox) view(R.id.sf_free)).isChecked());
        assertFalse(((CheckBox) view(R.id.sf_nearby)).isChecked());
        assertFalse(view(R.id.sf_keyword_error).isShown());
        // Clear also unticks nearby, and the hidden zip field shows that the nearby group
        // collapsed with it.
        assertFalse(view(R.id.sf_zip_code).isShown());
    }

    @Test
    public void nearbyZipIsRequiredAndMustBeFiveDigits() {
        view(R.id.sf_nearby).performClick();
        for (int id : new int[]{R.id.sf_distance, R.id.sf_from, R.id.sf_current_location, R.id.sf_zip, R.id.sf_zip_code}) {
            assertTrue(view(id).isShown());
        }
        // The zip field stays disabled until the zip radio is chosen; the current-location radio
        // disables it again below.
        assertFalse(view(R.id.sf_zip_code).isEnabled());
        view(R.id.sf_zip).performClick();
        assertTrue(view(R.id.sf_zip_code).isEnabled());

        type(R.id.sf_keyword, "camera");
        view(R.id.sf_search).performClick();
        // An empty zip counts as missing: the required error shows, not the invalid-format
        // message.
        assertTrue(view(R.id.sf_zip_code_error).isShown());
        assertFalse(view(R.id.sf_zip_code_invalid_msg).isShown());

        // "9000a" has five characters but one is a letter, so it is invalid rather than missing,
        // and search still starts nothing.
        type(R.id.sf_zip_code, "9000a");
        view(R.id.sf_search).performClick();
        assertFalse(view(R.id.sf_zip_code_error).isShown());
        assertTrue(view(R.id.sf_zip_code_invalid_msg).isShown());
        assertEquals(null, TestSupport.nextStarted(activity, ResultsActivity.class));

        view(R.id.sf_current_location).performClick();
        assertFalse(view(R.id.sf_zip_code).isEnabled());
        assertFalse(view(R.id.sf_zip_code_invalid_msg).isShown());
    }

    @Test
    public void zipSuggestionsComeFromTheServerAfterThePause() throws Exception {
        view(R.id.sf_nearby).performClick();
        view(R.id.sf_zip).performClick();
        AutoCompleteTextView zip = (AutoCompleteTextView) view(R.id.sf_zip_code);
        zip.requestFocus();
        // The reflective call reaches dispatchAppVisibility on the view root, so the dropdown is
        // allowed to appear and isPopupShowing can become true.
        Object root = zip.getRootView().getParent(); // Robolectric leaves the window "not visible to the user"
        root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
        zip.setText("90");
        // The clock is advanced by hand: at 299 ms the adapter is still empty, and one more
        // millisecond reaches the 300 ms pause that sends the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(0, zip.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The answer comes over real HTTP on another thread, so waitFor keeps draining the looper
        // until four codes starting with "90" are listed and the popup shows.
        TestSupport.waitFor(() -> { return zip.getAdapter().getCount() == 4 && zip.isPopupShowing(); });
        assertEquals("90007", zip.getAdapter().getItem(0));
        assertEquals("90210", zip.getAdapter().getItem(3));

        // Index 2 of the sorted list is 90089, and performCompletion copies it into the field.
        zip.setListSelection(2);
        zip.performCompletion();
        assertEquals("90089", zip.getText().toString());
    }

    @Test
    public void queryNumbersItsFiltersWhenNearbyFreeAndLocalCombine() {
        type(R.id.sf_keyword, "camera body");
        view(R.id.sf_nearby).performClick();
        view(R.id.sf_zip).performClick();
        type(R.id.sf_zip_code, "90089");
        type(R.id.sf_distance, "15");
        view(R.id.sf_free).performClick();
        view(R.id.sf_local).performClick();
        view(R.id.sf_used).performClick();
        view(R.id.sf_unspecified).performClick();
        // The filters are numbered in this order: MaxDistance, HideDuplicateItems,
        // FreeShippingOnly, LocalPickupOnly, Condition. Condition carries indexed values, here
        // Used at 0 and Unspecified at 1. buyerPostalCode comes before every filter, and the space
        // in the keyword is sent as '+'.
        assertEquals("http://127.0.0.1:8765/searchproducts?keywords=camera+body&buyerPostalCode=90089"
                + "&itemFilter(0).name=MaxDistance&itemFilter(0).value=15"
                + "&itemFilter(1).name=HideDuplicateItems&itemFilter(1).value=true"
                + "&itemFilter(2).name=FreeShippingOnly&itemFilter(2).value=true"
                + "&itemFilter(3).name=LocalPickupOnly&itemFilter(3).value=true"
                + "&itemFilter(4).name=Condition&itemFilter(4).value(0)=Used&itemFilter(4).value(1)=Unspecified", searchUrl());
    }

    @Test
    public void categoryPositionGivesItsIdAndNearbyDistanceDefaultsToTen() {
        // Position 0 sends no categoryId; positions 1 to 8 send these ids in spinner order.
        String[] ids = {null, "550", "2984", "267", "11450", "58058", "26395", "11233", "1249"};
        type(R.id.sf_keyword, "x");
        for (int position = 0; position < ids.length; position++) {
            ((Spinner) view(R.id.sf_category)).setSelection(position);
            String url = searchUrl();
            assertEquals(ids[position] == null ? "" : "&categoryId=" + ids[position],
                    url.replaceAll(".*keywords=x(&categoryId=\\d+)?&.*", "$1"));
            // HideDuplicateItems at index 0, ending the URL, shows it is the only filter when no
            // box is ticked.
            assertTrue(url.endsWith("&itemFilter(0).name=HideDuplicateItems&itemFilter(0).value=true"));
        }
        view(R.id.sf_nearby).performClick();
        view(R.id.sf_zip).performClick();
        type(R.id.sf_zip_code, "90007");
        // With nearby on and no distance typed, MaxDistance is sent as 10 and takes index 0, ahead
        // of HideDuplicateItems.
        assertTrue(searchUrl().contains("&buyerPostalCode=90007&itemFilter(0).name=MaxDistance&itemFilter(0).value=10&"));
    }
}
