/*
 * Shows photo search results for the product title in the photos tab. onCreateView reads the title
 * argument and starts a Volley GET to the server's customsearch endpoint; the response callback
 * collects each item's link into a PhotosAdapter shown in a single-column grid. The progress
 * overlay is hidden on every outcome, and the no-results text appears when there are no items,
 * when the response can't be parsed, or when the request fails. The request queue is stopped when
 * the view is destroyed.
 */
package com.hw.productsearch;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosFragment extends Fragment {
    private LinearLayout progressBar;
    private Context mContext;
    private String mProductTitle;
    private View mView;
    private TextView noResults;
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_photo, container, false);

        progressBar = mView.findViewById(R.id.fragment_photos_progress);
        progressBar.setVisibility(View.VISIBLE);

        mContext = getContext();
        Bundle bundle = getArguments();
        mProductTitle = bundle.getString("title");

        noResults = mView.findViewById(R.id.fragment_photo_noresults);

        getPhotos();
        return mView;
    }

    private void getPhotos() {

        // The title is URL-encoded so spaces and symbols stay inside the title parameter; this
        // one-argument encode uses the platform default charset.
        String query = "title=" + URLEncoder.encode(mProductTitle);
        String url = getString(R.string.server) + "/customsearch" + "?" + query;


        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without an "items" array throws and goes to the catch, which
                    // shows the no-results text.
                    JSONArray items = jsonObject.getJSONArray("items");

                    ArrayList<String> photos = new ArrayList<>();

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        String url = item.getString("link");

                        photos.add(url);
                    }



                    PhotosAdapter adapter = new PhotosAdapter(mContext, photos);
                    RecyclerView recyclerView = mView.findViewById(R.id.fragment_photos_recycler_view);
                    recyclerView.setAdapter(adapter);

                    // A span count of 1 lays the photos out in one column.
                    GridLayoutManager layoutManager = new GridLayoutManager(mContext, 1);
                    recyclerView.setLayoutManager(layoutManager);
                    progressBar.setVisibility(View.GONE);
                    // An empty items array still installs an empty adapter, and the no-results
                    // text is shown as well.
                    if(items.length() == 0)
                        noResults.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    noResults.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                noResults.setVisibility(View.VISIBLE);
                // Unlike the parse-failure path, this path also replaces the no-results text with
                // a network error message.
                noResults.setText("Network Error");
                progressBar.setVisibility(View.GONE);

                Toast.makeText(mContext, "Network Error", Toast.LENGTH_SHORT ).show();
            }
        };

        StringRequest photosSearchRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener);

        requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.add(photosSearchRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue made in getPhotos; the next onCreateView calls getPhotos again, which
        // creates a new queue.
        requestQueue.stop();
    }
}
