/*
 * Fetches a JSON array of products from the URL passed in the intent, turns each entry into a
 * Product, and shows them in a two-column grid with a summary line. Each product is checked
 * against a wishlist that is stored as a JSON array string in private SharedPreferences. onCreate
 * reads that wishlist before the request starts so the response handler can mark each product.
 * Tapping the wishlist icon adds or removes the product, saves the whole array and rebinds that
 * row. Tapping a card opens DetailsActivity with the product's raw JSON, and onResume then
 * re-reads the wishlist to refresh that one product.
 */
package com.hw.productsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.text.HtmlCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsActivity extends AppCompatActivity implements ResultViewAdapter.ListItemClickListener {
    ResultViewAdapter adapter;
    List<Product> productList;
    RecyclerView recyclerView;
    String title;
    RelativeLayout progressBar;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Parsed wishlist; the request handler uses it to mark products, and it is read again before
     * each toggle and on resume.
     */
    private JSONArray wishlist;
    private TextView noresults;
    /**
     * Set when a product opens the details screen; onResume refreshes only this product's row and
     * then clears it.
     */
    private Product lastClickedProduct = null;
    private RequestQueue requestQueue;

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.resultsTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        progressBar = findViewById(R.id.result_progress);
        // The progress overlay stays visible until the request either succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);
        sharedPreferences = getSharedPreferences(
                getString(R.string.wishlist_shared_pref_file),
                Context.MODE_PRIVATE);
        // A single editor is kept and reused by every toggle, which calls apply() on it.
        sharedPreferencesEditor = sharedPreferences.edit();
        noresults = findViewById(R.id.results_noresults);

        try {
            // If nothing is stored yet, or the stored text is not a JSON array, parsing throws and
            // an empty wishlist is used.
            wishlist = new JSONArray(sharedPreferences.getString(getString(R.string.wishlist_json), ""));
        } catch (JSONException e) {
            e.printStackTrace();
            wishlist = new JSONArray();
        }

        Intent intent = getIntent();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Search Results");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.results_recycler_view_id);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        String url = intent.getStringExtra("url");
        title = intent.getStringExtra("keyword");
        productList = new ArrayList<>();
        // The wishlist must already be loaded at this point, because the response handler marks
        // each product against it.
        loadProducts(url);
    }



    private void loadProducts(String url) {
        // Captured here because inside the anonymous listeners, this refers to the listener and
        // not the activity.
        final ResultViewAdapter.ListItemClickListener clickListener = this;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONArray jsonArray;
                        try {
                            // The response must be a JSON array of objects; a missing field raises
                            // JSONException, which the broad catch below shows as no results.
                            jsonArray = new JSONArray(response);
                            if (jsonArray.length() > 0){
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Product product = new Product();
                                    product.setImageurl(jsonObject.getString("photo"));
                                    product.setId(jsonObject.getString("id"));
                                    product.setShipping(jsonObject.getString("shippingcost"));
                                    product.setZip("Zip: " + jsonObject.getString("postalcode"));
                                    // A price of 12.5 appears as "$12.5", following Java's
                                    // conversion of a double to a string.
                                    product.setPrice("$" + jsonObject.getDouble("price"));
                                    product.setCondition(jsonObject.getString("condition"));
                                    product.setTitle(jsonObject.getString("name"));
                                    String title = jsonObject.getString("name");
                                    // Names over 65 characters are cut to 62 and end in "...". An
                                    // 80-character name becomes its first 62 characters plus three
                                    // dots, 65 in all. The full name is kept through setTitle.
                                    if (title.length() > 65){
                                        title = title.substring(0, 62) + "...";
                                    }
                                    product.setDisplayTitle(title);
                                    product.setWishlist(WishListUtils.isInWishList(product.getId(), wishlist).isInWishList());
                                    // The raw object is kept as text so it can go unchanged to the
                                    // details screen and into the wishlist.
                                    product.setJson(jsonObject.toString());
                                    productList.add(product);
                                }
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


                                // The adapter exists only after data arrives, and the toggle and
                                // resume handlers use this field.
                                adapter = new ResultViewAdapter(getApplicationContext(), displayMetrics.widthPixels,
                                        productList, clickListener);
                                recyclerView.setAdapter(adapter);


                                // Here title is the activity's keyword field, because the loop's
                                // local title is out of scope; the count is the number of array
                                // entries.
                                String showingText = "<b>Showing <font color='#F88017'>" + jsonArray.length()
                                        + "</font> results for <font color='#F88017'>" + title + "</font></b>";
                                TextView tv_numresults = findViewById(R.id.results_num_id);
                                tv_numresults.setText(HtmlCompat.fromHtml(showingText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                                        , TextView.BufferType.SPANNABLE);
                                tv_numresults.setVisibility(View.VISIBLE);
                            } else {
                                noresults.setVisibility(View.VISIBLE);
                            }
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            noresults.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                noresults.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "Network Error",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // A new queue is created for each load and kept in a field so onDestroy can stop it.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }



    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow just finishes this activity and goes back to the one below it on the back
        // stack.
        finish();
        return true;
    }

    @Override
    public void onProductClicked(int position) {
        Product currentProduct = productList.get(position);
        String productId = currentProduct.getId();
        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putExtra("itemID", productId);
        intent.putExtra("json", currentProduct.getJson());
        intent.putExtra("title", currentProduct.getTitle());
        // Remembered so onResume can refresh this row if the wishlist changed while the details
        // screen was open.
        this.lastClickedProduct = currentProduct;
        startActivity(intent);
    }

    @Override
    public void onProductWishListToggleClicked(int position) {
        Product product = productList.get(position);
        try {
            // Read again from storage so the toggle works on the latest saved list, not the copy
            // read earlier.
            wishlist = new JSONArray(sharedPreferences.getString(getString(R.string.wishlist_json), ""));
        } catch (JSONException e) {
            e.printStackTrace();
            wishlist = new JSONArray();
        }
        WishListUtils.WishListCheckResult checkResult =
                WishListUtils.isInWishList(product, wishlist);
        String toastText;
        if (checkResult.isInWishList()) {
            product.setWishlist(false);
            // Removes the entry at the index found above, so the check and the removal must use
            // the same parsed array.
            wishlist.remove(checkResult.getWishListPosition());
            toastText = product.getDisplayTitle() + " was removed from favorites.";
        } else {
            product.setWishlist(true);
            try {
                JSONObject productObject = new JSONObject(product.getJson());
                // Stores the full original object, the same text that is passed to the details
                // screen.
                wishlist.put(productObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            toastText = product.getDisplayTitle() + " was added to favorites.";
        }

            // The whole array is written back as one string, and apply() saves it asynchronously.
            sharedPreferencesEditor.putString(getString(R.string.wishlist_json), wishlist.toString());
            sharedPreferencesEditor.apply();

        // Rebinds only this row, which sets the icon and tint from the product's new flag.
        adapter.notifyItemChanged(position);
        Toast.makeText(ResultsActivity.this, toastText, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs on every resume, including the first one right after onCreate, when
            // lastClickedProduct is still null.
            wishlist = new JSONArray(sharedPreferences.getString(getString(R.string.wishlist_json), ""));
        } catch (JSONException e) {
            e.printStackTrace();
            wishlist = new JSONArray();
        }
        // Refresh the wishlist state of the product that was opened last
        if (this.lastClickedProduct != null){
            WishListUtils.WishListCheckResult checkInWishList =
                    WishListUtils.isInWishList(this.lastClickedProduct.getId(),
                    this.wishlist);
            this.lastClickedProduct.setWishlist(checkInWishList.isInWishList());
            // lastClickedProduct is the same object as the entry in productList, so rebinding the
            // first row with a matching id shows the flag set above.
            for (int i = 0; i < productList.size(); i++) {
                if (productList.get(i).getId().equals(this.lastClickedProduct.getId())){
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
            // Cleared so that later resumes skip this refresh until another card is tapped.
            this.lastClickedProduct = null;
        }


    }

}
