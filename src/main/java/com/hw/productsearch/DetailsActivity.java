/*
 * Shows one product's detail screen: it reads the title, item ID and listing JSON from the
 * launching intent, fetches full details from the server's productdetail endpoint with Volley, and
 * only then builds a four-tab pager whose fragments receive those strings as arguments. A floating
 * button toggles the product in a wishlist that is kept as one JSON array string in private shared
 * preferences. A menu item opens a share URL in the browser. The progress overlay stays visible
 * from onCreate until the details response or error arrives, and the request queue is stopped in
 * onDestroy.
 */
package com.hw.productsearch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsActivity extends AppCompatActivity {
    private DetailsActivityPagerAdapter pagerAdapter;
    String productName;
    String productId;
    /**
     * Listing JSON passed in the intent; it is what gets appended to the wishlist and what the
     * info and shipping tabs receive.
     */
    String productJSON;

    /**
     * First object of the details response as JSON text, or an empty string when the response
     * array is empty; it is null until the response arrives, which is why the pager is only built
     * after it is set.
     */
    String productDetailsJson;
    FloatingActionButton wishlistButton;
    private ViewPager viewPager;
    TabLayout tabLayout;

    private Context mContext;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Parsed copy of the stored wishlist; it is read again from preferences on every button click
     * before being changed and written back.
     */
    private JSONArray wishlist;

    LinearLayout progressBar;
    private RequestQueue requestQueue;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Share builds a sharer URL from the product URL in the details, plus a quote of name and
        // price, and opens it with ACTION_VIEW. Any failure, such as details not loaded yet or a
        // missing "url" or "price" key, is caught and printed, and the item still counts as
        // handled.
        if (id == R.id.details_menu_fbshare) {
            try {
                JSONObject productDetailsObject = new JSONObject(productDetailsJson);
                String posturl = "https://www.facebook.com/sharer/sharer.php?u=";
                posturl += URLEncoder.encode(productDetailsObject.getString("url"), "UTF-8");
                // "%23" is the URL-encoded '#', so the hashtag survives as a query value. The
                // quote text that follows is encoded too, so spaces or '&' in the product name
                // stay inside it.
                posturl += "&hashtag=%23CSCI571Spring2019Ebay&quote=";
                posturl += URLEncoder.encode("Buy " + productName + " for " + productDetailsObject.getString("price") + " from Ebay!", "UTF-8");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(posturl));
                startActivity(intent);
            }catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(R.style.resultsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);

        progressBar = findViewById(R.id.details_progress);
        // Visible until the details request finishes; the success, parse-failure and error paths
        // each hide it.
        progressBar.setVisibility(View.VISIBLE);

        mContext = this;

        //Get details from intent
        Intent intent = getIntent();
        productName = intent.getStringExtra("title");
        productId = intent.getStringExtra("itemID");
        productJSON  = intent.getStringExtra("json");

        // Same file and key as used on every button click, so both places read and write the same
        // JSON array string.
        sharedPreferences = getSharedPreferences(getString(R.string.wishlist_shared_pref_file), Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();


        try {
            // If the stored text can't be parsed, for example because nothing was saved yet, the
            // wishlist starts empty.
            wishlist = new JSONArray(sharedPreferences.getString(getString(R.string.wishlist_json), ""));
        } catch (JSONException e) {
            e.printStackTrace();
            wishlist = new JSONArray();
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(productName);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        viewPager = findViewById(R.id.details_container);
        tabLayout = findViewById(R.id.details_tabs);

        // Only starts the asynchronous fetch; the pager and tabs are wired up later in its
        // response callback.
        loadProductDetails();

        // Initial icon: the remove-from-cart image when the item ID is already listed, the
        // add-to-cart image otherwise.
        WishListUtils.WishListCheckResult wishListCheckResult = WishListUtils.isInWishList(productId, wishlist);


        wishlistButton = findViewById(R.id.details_wishlist_floating_button);

        if(wishListCheckResult.isInWishList()) {
            wishlistButton.setImageResource(R.drawable.cart_remove);
        } else {
            wishlistButton.setImageResource(R.drawable.cart_plus);
        }


        wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Reloaded on each click so the array, and the position found below, match
                    // what is stored now rather than what onCreate read.
                    wishlist = new JSONArray(sharedPreferences.getString(getString(R.string.wishlist_json), ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                    wishlist = new JSONArray();
                }



                String productNameShort = productName;
                // Long names are cut for the toast, e.g. a 70-character name becomes its first 62
                // characters plus "...", 65 in all; names of 65 characters or fewer are kept
                // whole.
                if(productName.length() > 65)
                    productNameShort = productName.substring(0, 62)+"...";

                WishListUtils.WishListCheckResult wishListCheckResult = WishListUtils.isInWishList(productId, wishlist);


                String toastMsg;
                // Toggle: either removes the entry at the found position or appends the intent's
                // listing JSON, then flips the icon to match the new state.
                if(wishListCheckResult.isInWishList()) {
                    //Remove from wishlist
                    wishlist.remove(wishListCheckResult.getWishListPosition());
                    wishlistButton.setImageResource(R.drawable.cart_plus);
                    toastMsg = productNameShort + " was removed from favorites.";
                } else {
                    //Add to wishlist
                    try {
                        JSONObject object = new JSONObject(productJSON);
                        wishlist.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    wishlistButton.setImageResource(R.drawable.cart_remove);
                    toastMsg = productNameShort + " was added to favorites.";
                }

                // The whole array is written back under the same key; apply() saves
                // asynchronously, so the toast does not wait for the write.
                sharedPreferencesEditor.putString(getString(R.string.wishlist_json), wishlist.toString());
                sharedPreferencesEditor.apply();
                Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT ).show();
            }
        });
    }

    private void loadProductDetails() {

        String query = "ItemID=" + productId;
        String url = getString(R.string.server) + "/productdetail" + "?" + query;


        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    // The endpoint returns a JSON array and only its first element is used as the
                    // product's details.
                    JSONArray responseArray = new JSONArray(response);

                    if(responseArray.length() > 0) {

                        JSONObject productObject = responseArray.getJSONObject(0);

                        // Kept as text so it can be put into the fragments' argument Bundles.
                        productDetailsJson = productObject.toString();



                    } else
                    {
                        productDetailsJson = "";
                    }

                    // Created here, after productDetailsJson is set, so every tab fragment built
                    // from it gets the details in its arguments.
                    pagerAdapter = new DetailsActivityPagerAdapter(getSupportFragmentManager());

                    //Setup viewpager and tablayout
                    viewPager.setAdapter(pagerAdapter);
                    // Listeners in both directions keep pager and tabs in step: swiping selects
                    // the tab, and tapping a tab moves the pager.
                    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                    tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
                    // If parsing throws, no tabs are attached and the catch reports the error.
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e){
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Network Error", Toast.LENGTH_SHORT ).show();
                }

            }
        };

        // Transport or HTTP failures end here: the pager gets no adapter, the overlay is hidden
        // and a toast is shown.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "Network Error", Toast.LENGTH_SHORT ).show();
            }
        };


        // Volley delivers both callbacks on the main thread, so they may touch views directly.
        StringRequest productDetailsRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener);

        // The screen's own request queue, stopped when the screen is destroyed.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(productDetailsRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this screen, returning to whichever activity launched it.
        finish();
        return true;
    }

    /**
     * Builds the detail tabs by position; each call creates a new fragment and copies the
     * activity's current field values into its arguments.
     */
    public class DetailsActivityPagerAdapter extends FragmentPagerAdapter {

        DetailsActivityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {


            // Position 0 is info (ID, title, listing and details JSON), 1 shipping (both JSON
            // strings), 2 photos (title only), 3 similar items, which gets a ready-built URL for
            // the server's similaritems endpoint.
            switch (i){
                case 0:
                    InfoFragment fragment = new InfoFragment();

                    // A newly constructed fragment has no arguments yet, so a new Bundle is
                    // normally created.
                    Bundle bundle = fragment.getArguments();

                    if(bundle == null)
                        bundle = new Bundle();

                    bundle.putString("itemId", productId);
                    bundle.putString("title", productName);
                    bundle.putString("json", productJSON);
                    bundle.putString("detailsJson", productDetailsJson);

                    fragment.setArguments(bundle);
                    return fragment;
                case 1:
                    ShippingFragment fShipping = new ShippingFragment();

                    Bundle bundleShipping = fShipping.getArguments();

                    if(bundleShipping == null)
                        bundleShipping = new Bundle();

                    bundleShipping.putString("json", productJSON);
                    bundleShipping.putString("detailsJson", productDetailsJson);

                    fShipping.setArguments(bundleShipping);
                    return fShipping;
                case 2:
                    PhotosFragment fPhotos = new PhotosFragment();

                    Bundle bundlePhotos = fPhotos.getArguments();

                    if(bundlePhotos == null)
                        bundlePhotos = new Bundle();

                    bundlePhotos.putString("title", productName);

                    fPhotos.setArguments(bundlePhotos);
                    return fPhotos;
                case 3:
                    SimilarFragment fSimilar = new SimilarFragment();

                    Bundle bundleSimilar = fSimilar.getArguments();

                    if(bundleSimilar == null)
                        bundleSimilar = new Bundle();

                    String query = "ItemID=" + productId;
                    String url = getString(R.string.server) + "/similaritems" + "?" + query;

                    bundleSimilar.putString("url", url);

                    fSimilar.setArguments(bundleSimilar);
                    return fSimilar;
                default:
                    return new SearchFragment();
            }
        }

        @Override
        public int getCount() {
            // ViewPager only asks getItem for positions below this count, so 0 to 3 are the ones
            // used.
            return 4;
        }
    }

}
