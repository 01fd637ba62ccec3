/*
 * Fills a product's shipping screen from two JSON strings passed as fragment arguments under
 * "json" and "detailsJson". onCreateView parses both into fields, then calls loadView. loadView
 * fills the seller rows that already exist in the layout, then builds the shipping and
 * return-policy sections from an inflated template, adding each section only when it has at least
 * one row. Both methods share the view, context, progress bar and no-results label held in fields,
 * so loadView needs all of them assigned first. Any exception while filling the screen, including
 * one caused by a failed parse, leaves the no-results label visible.
 */
package com.hw.productsearch;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.HtmlCompat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.wssholmes.stark.circular_score.CircularScoreView;

import org.json.JSONObject;

public class ShippingFragment extends Fragment {
    private View mView;
    private Context mContext;
    private TextView noResults;
    private LinearLayout progressBar;
    /**
     * Both are set in onCreateView. A field stays null if its parse throws, and loadView then
     * fails on its first read and shows the no-results label.
     */
    private JSONObject productJson, productDetailsJson;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_shipping, container, false);
        progressBar = mView.findViewById(R.id.fragment_shipping_progress);
        // Shown here and hidden again before the view is returned, because loadView runs
        // synchronously. The bar ends hidden whichever way loadView exits.
        progressBar.setVisibility(View.VISIBLE);
        mContext = mView.getContext();
        Bundle bundle = getArguments();
        // The second parse runs only if the first one succeeds, so a bad "json" argument leaves
        // both fields null. The failure is only printed here and surfaces later in loadView.
        try {
            productJson = new JSONObject(bundle.getString("json"));
            productDetailsJson = new JSONObject(bundle.getString("detailsJson"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must be found before loadView runs, because loadView's catch block shows this label.
        noResults = mView.findViewById(R.id.fragment_shipping_noresults);
        loadView();
        progressBar.setVisibility(View.GONE);
        return mView;
    }

    /**
     * Every key is read with getString, which throws on a missing key, so one absent field jumps
     * to the catch. Rows set before that point keep their values, later sections are never added,
     * and the no-results label appears alongside whatever was already filled.
     */
    private void loadView() {
        try {
            LinearLayout linearLayout = mView.findViewById(R.id.shipping_main_layout);
            // The first three flags record whether their section got a row. allElems becomes true
            // only when the sold-by section is hidden, and it is cleared again if either later
            // section is added, so it ends true only when all three are empty. E.g. with no seller
            // data but a shipping cost, it is true after the sold-by check and false after the
            // shipping one, so the label stays hidden.
            boolean soldByElems = false, shippingElems = false, returnElems = false, allElems= false;
            TableRow storename = mView.findViewById(R.id.storename);
            // Each seller row already exists in the layout and is hidden when its value is the
            // empty string.
            if(!productDetailsJson.getString("storename").isEmpty()) {
                TextView storeNameValue = mView.findViewById(R.id.storename_value);
                // storeurl and storename go unchanged into an anchor tag. LinkMovementMethod below
                // makes the rendered link respond to taps.
                String htmlString = "<a href='"+productDetailsJson.getString("storeurl")+"'>"+productDetailsJson.getString("storename")+"</a>";
                storeNameValue.setText(HtmlCompat.fromHtml(htmlString,HtmlCompat.FROM_HTML_MODE_LEGACY));
                storeNameValue.setMovementMethod(LinkMovementMethod.getInstance());
                soldByElems = true;
            } else {
                storename.setVisibility(View.GONE);
            }
            TableRow feedbackscore = mView.findViewById(R.id.feedbackscore);
            if(!productDetailsJson.getString("feedbackscore").isEmpty()) {
                TextView feedbackscoreValue = mView.findViewById(R.id.feedbackscore_value);
                feedbackscoreValue.setText(productDetailsJson.getString("feedbackscore"));
                soldByElems = true;
            } else {
                feedbackscore.setVisibility(View.GONE);
            }
            TableRow popularity = mView.findViewById(R.id.popularity);
            if(!productDetailsJson.getString("popularity").isEmpty()) {
                CircularScoreView popularityValue = mView.findViewById(R.id.popularity_value);
                // The text is parsed as a float and rounded to the nearest int, e.g. "97.6" gives
                // 98. Text that is not a number throws and ends loadView in its catch.
                popularityValue.setScore(Math.round(Float.parseFloat(productDetailsJson.getString("popularity"))));
                soldByElems = true;
            } else {
                popularity.setVisibility(View.GONE);
            }
            TableRow feedback = mView.findViewById(R.id.feedback);
            // This row is gated on feedbackratingstar but also reads feedbackscore; an empty score
            // counts as 0 and a decimal one is rounded, as the score row above only hides itself.
            if(!productDetailsJson.getString("feedbackratingstar").isEmpty()) {
                ImageView feedbackValue = mView.findViewById(R.id.feedback_value);
                String feedbackScore = productDetailsJson.getString("feedbackscore");
                int score = feedbackScore.isEmpty() ? 0 : Math.round(Float.parseFloat(feedbackScore));
                String rating = productDetailsJson.getString("feedbackratingstar");
                // A score of 10000 or more shows the filled star and anything lower shows the
                // outline. E.g. 9999.6 rounds to 10000 and gets the filled one.
                if(score >= 10000) {
                    feedbackValue.setImageResource(R.drawable.star_circle);
                } else {
                    feedbackValue.setImageResource(R.drawable.star_circle_outline);
                }
                // Prefixes are tested in order, so any value that starts with one of these names,
                // longer values included, takes that colour. A value matching none gets no colour
                // filter. Plain "Silver" matches nothing, since only "SilverShooting" is tested.
                if(rating.startsWith("Yellow")) {
                    feedbackValue.setColorFilter(ContextCompat.getColor(mContext,R.color.yellow), PorterDuff.Mode.SRC_ATOP);
                } else if(rating.startsWith("Blue")) {
                    feedbackValue.setColorFilter(ContextCompat.getColor(mContext,R.color.blue), PorterDuff.Mode.SRC_ATOP);
                } else if(rating.startsWith("Turquoise")) {
                    feedbackValue.setColorFilter(ContextCompat.getColor(mContext,R.color.turquoise), PorterDuff.Mode.SRC_ATOP);
                } else if(rating.startsWith("Purple")) {
                    feedbackValue.setColorFilter(ContextCompat.getColor(mContext,R.color.purple), PorterDuff.Mode.SRC_ATOP);
                } else if(rating.startsWith("Red")) {
                    feedbackValue.setColorFilter(ContextCompat.getColor(mContext,R.color.red), PorterDuff.Mode.SRC_ATOP);
                } else if(rating.startsWith("Green")) {
                    feedbackValue.setColorFilter(ContextCompat.getColor(mContext,R.color.green), PorterDuff.Mode.SRC_ATOP);
                } else if(rating.startsWith("SilverShooting")) {
                    feedbackValue.setColorFilter(ContextCompat.getColor(mContext,R.color.silver), PorterDuff.Mode.SRC_ATOP);
                }
                soldByElems = true;
            } else {
                feedback.setVisibility(View.GONE);
            }
            // The whole sold-by block is hidden when none of its four rows were filled.
            if(!soldByElems) {
                View soldbyMain = mView.findViewById(R.id.soldby_section_layout);
                soldbyMain.setVisibility(View.GONE);
                allElems = true;
            }
            // Inflated with no parent, so it is only built here. It joins the screen at the
            // shippingElems check below and is appended after the children the layout already has.
            RelativeLayout shippingMainSection = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.details_section, null);
            TextView shippingSectionHeader = shippingMainSection.findViewById(R.id.details_section_header);
            shippingSectionHeader.setText("Shipping Info");
            ImageView shippingSectionImg = shippingMainSection.findViewById(R.id.details_section_img);
            shippingSectionImg.setImageResource(R.drawable.shipping_info);
            TableLayout shippingTableLayout = shippingMainSection.findViewById(R.id.details_section_table_layout);
            // Shipping cost and handling time come from the product object and the other shipping
            // rows from the details object. Each row is a freshly inflated TableRow, added in this
            // order.
            if(!productJson.getString("shippingcost").isEmpty()) {
                TableRow shipping_table_row = (TableRow) LayoutInflater.from(mContext).inflate(R.layout.shipping_details_section_table_row, null);
                TextView name = shipping_table_row.findViewById(R.id.shipping_row_name);
                name.setText("Shipping Cost");
                TextView value = shipping_table_row.findViewById(R.id.shipping_row_value);
                value.setText(productJson.getString("shippingcost"));
                shippingTableLayout.addView(shipping_table_row);
                shippingElems = true;
            }
            if(!productDetailsJson.getString("globalshipping").isEmpty()) {
                TableRow shipping_table_row = (TableRow) LayoutInflater.from(mContext).inflate(R.layout.shipping_details_section_table_row, null);
                TextView name = shipping_table_row.findViewById(R.id.shipping_row_name);
                name.setText("Global Shipping");
                TextView value = shipping_table_row.findViewById(R.id.shipping_row_value);
                value.setText(productDetailsJson.getString("globalshipping"));
                shippingTableLayout.addView(shipping_table_row);
                shippingElems = true;
            }
            if(!productJson.getString("handlingtime").isEmpty()) {
                TableRow shipping_table_row = (TableRow) LayoutInflater.from(mContext).inflate(R.layout.shipping_details_section_table_row, null);
                TextView name = shipping_table_row.findViewById(R.id.shipping_row_name);
                name.setText("Handling Time");
                TextView value = shipping_table_row.findViewById(R.id.shipping_row_value);
                value.setText(productJson.getString("handlingtime"));
                shippingTableLayout.addView(shipping_table_row);
                shippingElems = true;
            }
            if(!productDetailsJson.getString("conditiondescription").isEmpty()) {
                TableRow shipping_table_row = (TableRow) LayoutInflater.from(mContext).inflate(R.layout.shipping_details_section_table_row, null);
                TextView name = shipping_table_row.findViewById(R.id.shipping_row_name);
                name.setText("Condition");
                TextView value = shipping_table_row.findViewById(R.id.shipping_row_value);
                value.setText(productDetailsJson.getString("conditiondescription"));
                shippingTableLayout.addView(shipping_table_row);
                shippingElems = true;
            }
            // An empty shipping table is never added. Clearing allElems here keeps the no-results
            // label hidden when only this section has data.
            if(shippingElems) {
                linearLayout.addView(shippingMainSection);
                allElems = false;
            }
            // Uses the same template as the shipping section, filled with up to four return-policy
            // rows from the details object.
            RelativeLayout returnMainSection = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.details_section, null);
            TextView returnSectionHeader = returnMainSection.findViewById(R.id.details_section_header);
            returnSectionHeader.setText("Return Policy");
            ImageView returnSectionImg = returnMainSection.findViewById(R.id.details_section_img);
            returnSectionImg.setImageResource(R.drawable.return_policy);
            TableLayout table = returnMainSection.findViewById(R.id.details_section_table_layout);
            // Each return row shows the raw string from the details object under a fixed label; an
            // empty string skips the row.
            if(!productDetailsJson.getString("returnsaccepted").isEmpty()) {
                TableRow table_row = (TableRow) LayoutInflater.from(mContext).inflate(R.layout.shipping_details_section_table_row, null);
                TextView name = table_row.findViewById(R.id.shipping_row_name);
                name.setText("Policy");
                TextView value = table_row.findViewById(R.id.shipping_row_value);
                value.setText(productDetailsJson.getString("returnsaccepted"));
                table.addView(table_row);
                returnElems = true;
            }
            if(!productDetailsJson.getString("returnswithin").isEmpty()) {
                TableRow table_row = (TableRow) LayoutInflater.from(mContext).inflate(R.layout.shipping_details_section_table_row, null);
                TextView name = table_row.findViewById(R.id.shipping_row_name);
                name.setText("Returns within");
                TextView value = table_row.findViewById(R.id.shipping_row_value);
                value.setText(productDetailsJson.getString("returnswithin"));
                table.addView(table_row);
                returnElems = true;
            }
            if(!productDetailsJson.getString("refund").isEmpty()) {
                TableRow table_row = (TableRow) LayoutInflater.from(mContext).inflate(R.layout.shipping_details_section_table_row, null);
                TextView name = table_row.findViewById(R.id.shipping_row_name);
                name.setText("Refund Mode");
                TextView value = table_row.findViewById(R.id.shipping_row_value);
                value.setText(productDetailsJson.getString("refund"));
                table.addView(table_row);
                returnElems = true;
            }
            if(!productDetailsJson.getString("shippingcostpaidby").isEmpty()) {
                TableRow table_row = (TableRow) LayoutInflater.from(mContext).inflate(R.layout.shipping_details_section_table_row, null);
                TextView name = table_row.findViewById(R.id.shipping_row_name);
                name.setText("Shipped by");
                TextView value = table_row.findViewById(R.id.shipping_row_value);
                value.setText(productDetailsJson.getString("shippingcostpaidby"));
                table.addView(table_row);
                returnElems = true;
            }
            // An empty return table is discarded; adding it clears allElems, just as the shipping
            // section does.
            if(returnElems) {
                linearLayout.addView(returnMainSection);
                allElems = false;
            }
            // allElems is still true here only when the sold-by, shipping and return sections were
            // all empty.
            if(allElems) {
                noResults.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Reached on any failure, including a null field left by a failed parse in
            // onCreateView. Sections already added stay on screen beneath the label.
            noResults.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

}
