/*
 * Shows the saved wishlist as a two-column grid with an item count and a price total, and lets the
 * user open or remove entries. The list is stored as a JSON array string in private shared
 * preferences. loadProducts parses that string into Product rows and sums their prices, and
 * updateView refreshes the empty-state text, the count and the total. Removing a row rewrites the
 * stored array and subtracts the row's price from the running cost. Opening a row remembers it, so
 * onResume can either drop just that row if the details screen removed it, or otherwise rebuild
 * the whole list.
 */
package com.hw.productsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListFragment extends Fragment implements ResultViewAdapter.ListItemClickListener {
    private Context context;
    /**
     * Running total of the listed prices in dollars; loadProducts resets and sums it, the toggle
     * subtracts from it, and updateView rounds it in place.
     */
    private float cost = 0.0f;
    @SuppressLint("CommitPrefEdits")

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wish_list, container, false);
        context = getContext();
        sharedPreferences = context.getSharedPreferences(getString(R.string.wishlist_shared_pref_file), Context.MODE_PRIVATE);
        // One editor is kept for the fragment's life and reused by every removal.
        sharedPreferencesEditor = sharedPreferences.edit();
        recyclerView = view.findViewById(R.id.wishlist_recycler_view_id);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        // Starts empty and is filled by loadProducts; the adapter is built around this same list
        // object, so removals made here reach the grid through notifyItemRemoved.
        productList = new ArrayList<>();
        noresult = view.findViewById(R.id.wishlist_noresults);
        count = view.findViewById(R.id.wishlist_count_id);
        totalCost = view.findViewById(R.id.wishlist_cost_id);
        return view;
    }

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    TextView noresult;
    TextView count;
    TextView totalCost;
    private JSONArray wishlist;
    ResultViewAdapter adapter;
    RecyclerView recyclerView;
    List<Product> productList;
    /**
     * Set only by onProductClicked and cleared in onResume; together with the index of -1 below, a
     * null here means no row is waiting for a check.
     */
    private Product lastClickedProduct = null;
    private int lastClickedProductIndex = -1;


    @Override
    public void onResume() {
        super.onResume();
        // A non-null lastClickedProduct means onProductClicked launched the details screen;
        // otherwise the whole list is rebuilt from storage.
        if (lastClickedProduct != null) {
            // Returning from the details screen: drop the product here if it was removed there
            try {
                wishlist = new JSONArray(sharedPreferences.getString(getString(R.string.wishlist_json), ""));
            } catch (JSONException e) {
                e.printStackTrace();
                wishlist = new JSONArray();
            }
            boolean isInWishlist = false;
            for (int i = 0; i < wishlist.length(); i++) {
                try {
                    // Matches by id only, comparing the remembered Product against freshly read
                    // storage.
                    if (wishlist.getJSONObject(i).getString("id").equals(lastClickedProduct.getId())) {
                        isInWishlist = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The toggle path is reused to drop the row, the price and the count, and it skips the
            // stored removal and the toast while lastClickedProduct is still set.
            if (!isInWishlist) {
                onProductWishListToggleClicked(lastClickedProductIndex);
            }
            // Reset only after the toggle call, since that call reads lastClickedProduct to tell
            // this path apart.
            lastClickedProductIndex = -1;
            lastClickedProduct = null;
        } else {
            loadProducts();
        }
    }

    private void loadProducts() {
        try {
            // Stored text that fails to parse falls back to an empty list, which shows the
            // no-results view.
            wishlist = new JSONArray(sharedPreferences.getString(getString(R.string.wishlist_json), ""));
        } catch (JSONException e) {
            e.printStackTrace();
            wishlist = new JSONArray();
        }
        // Clearing the rows and the cost first lets each rebuild start from scratch, without
        // doubling rows or totals.
        productList.clear();
        cost = 0.0f;
        if (wishlist.length() > 0) {
            try {
                for (int i = 0; i < wishlist.length(); i++) {
                    JSONObject productObject = wishlist.getJSONObject(i);
                    Product product = new Product();
                    product.setImageurl(productObject.getString("photo"));
                    product.setId(productObject.getString("id"));
                    product.setShipping(productObject.getString("shippingcost"));
                    product.setZip("Zip: " + productObject.getString("postalcode"));
                    // The price is kept as text with a leading '$', e.g. 12.5 becomes "$12.5"; the
                    // toggle strips that first character to parse it back.
                    product.setPrice("$" + (Float.parseFloat(productObject.getString("price"))));
                    product.setCondition(productObject.getString("condition"));
                    product.setTitle(productObject.getString("name"));
                    String rawTitle = productObject.getString("name");
                    // Names longer than 65 characters are cut to 62 plus "...", so an 80-character
                    // name shows as 65 characters; the full name stays in title.
                    rawTitle = rawTitle.length() > 65
                            ? (rawTitle.substring(0, 62) + "...")
                            : rawTitle;
                    product.setDisplayTitle(rawTitle);
                    // Looked up in the same array the entry came from, so the lookup finds it by
                    // its id.
                    product.setWishlist(WishListUtils.isInWishList(product.getId(), wishlist).isInWishList());
                    product.setJson(productObject.toString());
                    productList.add(product);
                    cost = cost + (Float.parseFloat(productObject.getString("price")));
                }
            } catch (Exception e) {
                // A failing entry ends the loop; rows and cost added before it are kept.
                e.printStackTrace();
            }
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The adapter gets the screen width in pixels and this fragment as its click listener,
        // which routes taps to the two methods below.
        adapter = new ResultViewAdapter(context, metrics.widthPixels, productList, this);
        recyclerView.setAdapter(adapter);
        updateView();
    }

    private void updateView() {
        if (productList.size() > 0) {
            noresult.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noresult.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // E.g. three rows give "Wishlist total(3 items):".
        String countText = "Wishlist total(" + productList.size() + " items):";
        count.setText(countText);
        DecimalFormat dec = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        // Rounds the running total to at most two decimals so float drift does not show, e.g.
        // 29.990002 becomes 29.99, or 19.5 stays 19.5. It formats with '.' whatever the device's
        // locale, so the text parses back.
        cost = Float.valueOf(dec.format(cost));
        // E.g. a rounded cost of 29.99 shows as "$29.99".
        String totalText = "$" + cost;
        totalCost.setText(totalText);
    }

    @Override
    public void onProductClicked(int clickedItemIndex) {
        Product clickedProduct = productList.get(clickedItemIndex);
        String id = clickedProduct.getId();
        Intent i = new Intent(context, DetailsActivity.class);
        i.putExtra("itemID", id);
        // The stored JSON and the full, untruncated title are passed along with the id.
        i.putExtra("json", clickedProduct.getJson());
        i.putExtra("title", clickedProduct.getTitle());
        // Remembered so that onResume, on return, can check whether this product is still stored
        // and remove this index if it is not.
        lastClickedProduct = clickedProduct;
        lastClickedProductIndex = clickedItemIndex;
        startActivity(i);
    }

    @Override
    public void onProductWishListToggleClicked(int clickedItemIndex) {
        // clickedItemIndex must be a current position in productList; onResume passes the index
        // saved at click time, which still holds because that path does not rebuild the list.
        Product product = productList.get(clickedItemIndex);
        String msg;
        try {
            wishlist = new JSONArray(sharedPreferences.getString(getString(R.string.wishlist_json), ""));
        } catch (JSONException e) {
            e.printStackTrace();
            wishlist = new JSONArray();
        }
        // substring(1) drops the '$' added in loadProducts, so "$12.5" takes 12.5 off cost before
        // updateView shows the total.
        cost = cost - (Float.parseFloat(product.getPrice().substring(1)));
        // When coming back from details, the stored list no longer holds the product
        if (lastClickedProduct == null) {
            WishListUtils.WishListCheckResult wishCheck = WishListUtils.isInWishList(product, wishlist);
            // Removes the first stored entry with this id.
            wishlist.remove(wishCheck.getWishListPosition());
        }

        product.setWishlist(false);
        // The row is removed from the list before notifyItemRemoved, so the adapter sees the
        // shortened list at that index; later rows shift down by one.
        productList.remove(clickedItemIndex);
        adapter.notifyItemRemoved(clickedItemIndex);
        updateView();
        msg = product.getDisplayTitle() + " was removed from favorites.";
        // The array is written back on both paths; coming from the details screen, it is the
        // freshly read, unchanged array.
        sharedPreferencesEditor.putString(getString(R.string.wishlist_json), wishlist.toString());
        sharedPreferencesEditor.apply();
        if (lastClickedProduct == null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
