/*
 * Fills the product info tab from two JSON strings passed as arguments: the details object (photo
 * URLs, price, subtitle, brand, item specifics) and the listing object (shipping cost). After
 * inflating the layout, fillDetails builds a photo gallery, the title, a formatted price line, and
 * optional Highlights and Specifications sections added to the main layout. Unparsable JSON or a
 * missing key in the main steps shows the no-results text; a failure inside the specifications
 * part only drops that section.
 */
package com.hw.productsearch;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.text.HtmlCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoFragment extends Fragment {
    private Context mContext;
    private LayoutInflater mInflater;



    private LinearLayout mGallery;
    private String mProductTitle;
    private String mProductId;
    private String mProductJson;
    private String mProductDetailsJson;
    private View mView;
    private TextView noResults;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_info, container, false);

        mContext = getContext();

        Bundle bundle = getArguments();

        // Arguments come from the detail activity's pager adapter; detailsJson is an empty string
        // when the server returned no details.
        mProductTitle = bundle.getString("title");
        mProductId = bundle.getString("itemId");
        mProductJson = bundle.getString("json");
        mProductDetailsJson = bundle.getString("detailsJson");


        mInflater = LayoutInflater.from(mContext);

        mGallery = mView.findViewById(R.id.info_gallery_linearLayout);
        noResults = mView.findViewById(R.id.fragment_info_noresults);


        fillDetails();

        return mView;
    }


    private void fillDetails() {

        try {
            // Everything below depends on these parses; if either fails, or a key read with
            // getString or getJSONArray is missing, control jumps to the outer catch and the
            // no-results text is shown, while views already added stay in place.
            JSONObject details = new JSONObject(mProductDetailsJson);
            JSONArray photos = details.getJSONArray("photo");

            JSONObject product = new JSONObject(mProductJson);


            // One gallery item per photo URL, inflated without attaching so it can be added
            // explicitly; Glide loads each URL and shows the broken-image drawable if loading
            // fails.
            for(int i = 0; i < photos.length(); i++) {

                //Gallery scroll view images
                View g = mInflater.inflate(R.layout.gallery_view, mGallery, false);
                ImageView galleryImage = g.findViewById(R.id.gallery_image_id);
                String url = photos.getString(i);
                Glide.with(mContext).load(url).error(R.drawable.image_broken).into(galleryImage);
                mGallery.addView(g);
            }


            //Main fragment title
            TextView title = mView.findViewById(R.id.info_title);
            title.setText(mProductTitle);


            //Price and Shipping Price
            String price = details.getString("price");
            String shipping = product.getString("shippingcost");



            // "Free Shipping" is shown as is; any other value gets " Shipping" appended, e.g.
            // "$4.99" becomes "$4.99 Shipping".
            if(!shipping.equals("Free Shipping"))
                shipping += " Shipping";

            // The price is made bold and coloured with inline HTML parsed by HtmlCompat, e.g.
            // "$20.00" followed by " With Free Shipping".
            String priceHtml = "<b><font color='#3346A8'>" + price + "</font></b>" + " With " + shipping;

            TextView priceTxt = mView.findViewById(R.id.info_price);

            priceTxt.setText(HtmlCompat.fromHtml(priceHtml, HtmlCompat.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);

            //Get layout for info sections
            LinearLayout layout = mView.findViewById(R.id.info_main_layout);


            //Highlights section
            RelativeLayout highlightSection = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.details_section, null);

            //Set Header
            TextView highlightsHeader = highlightSection.findViewById(R.id.details_section_header);
            highlightsHeader.setText("Highlights");

            //Set Image
            ImageView highlightsImg = highlightSection.findViewById(R.id.details_section_img);
            highlightsImg.setImageResource(R.drawable.highlights);

            //Table
            TableLayout table = highlightSection.findViewById(R.id.details_section_table_layout);

            // Set by any row that is added; the Highlights section is attached only when at least
            // one of subtitle, price and brand is non-empty.
            boolean sectionEnable = false;

            // Each row is added only for a non-empty value; a missing key throws here and ends
            // fillDetails at the outer catch.
            if(!details.getString("subtitle").isEmpty()) {
                TableRow subtitleRow = (TableRow)LayoutInflater.from(mContext).inflate(R.layout.table_row, null);
                TextView name = subtitleRow.findViewById(R.id.row_name);
                name.setText("Subtitle");

                TextView value = subtitleRow.findViewById(R.id.row_value);
                value.setText(details.getString("subtitle"));
                table.addView(subtitleRow);
                sectionEnable = true;
            }

            if(!details.getString("price").isEmpty()) {
                TableRow priceRow = (TableRow)LayoutInflater.from(mContext).inflate(R.layout.table_row, null);
                TextView name = priceRow.findViewById(R.id.row_name);
                name.setText("Price");

                TextView value = priceRow.findViewById(R.id.row_value);
                value.setText(details.getString("price"));
                table.addView(priceRow);
                sectionEnable = true;
            }

            if(!details.getString("brand").isEmpty()) {
                TableRow brandRow = (TableRow)LayoutInflater.from(mContext).inflate(R.layout.table_row, null);
                TextView name = brandRow.findViewById(R.id.row_name);
                name.setText("Brand");

                TextView value = brandRow.findViewById(R.id.row_value);
                value.setText(details.getString("brand"));
                table.addView(brandRow);
                sectionEnable = true;
            }


            //Add highlight section
            if(sectionEnable)
                layout.addView(highlightSection);


            //Specifications section
            RelativeLayout specsSection = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.details_section, null);
            TextView specsHeader = specsSection.findViewById(R.id.details_section_header);
            specsHeader.setText("Specifications");

            ImageView specImg = specsSection.findViewById(R.id.details_section_img);
            specImg.setImageResource(R.drawable.specification);

            LinearLayout specsList = specsSection.findViewById(R.id.details_section_list_layout);
            // Inner try: a problem with the item specifics, such as a missing key or an empty
            // Value array, skips only this section and keeps everything built above.
            try {

                JSONArray itemSpecs  = details.getJSONArray("itemspecifics");

                ArrayList<String> specsName = new ArrayList<>();

                // The brand comes first when present; the loop skips the spec named "Brand" so it
                // isn't listed twice.
                if(!details.getString("brand").isEmpty())
                    specsName.add(details.getString("brand"));

                for(int s = 0; s < itemSpecs.length(); s++) {

                    JSONObject spec = itemSpecs.getJSONObject(s);
                    if(!spec.getString("Name").equals("Brand"))
                        specsName.add(spec.getJSONArray("Value").getString(0));

                }

                if(specsName.size() > 0) {
                    for(int i = 0; i < specsName.size(); i++) {
                        TextView listItem = (TextView)LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
                        String item = specsName.get(i);
                        // Capitalises the first letter, e.g. "new" becomes "New"; an empty value
                        // stays empty.
                        if(!item.isEmpty())
                            item = item.substring(0, 1).toUpperCase() + item.substring(1);
                        listItem.setText(item);
                        specsList.addView(listItem);
                    }


                    // Attached only when the list has at least one entry.
                    layout.addView(specsSection);
                }


            }catch (Exception e) {

                e.printStackTrace();
            }


        } catch (Exception e) {
            noResults.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }

    }
}
