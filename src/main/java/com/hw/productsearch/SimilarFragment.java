/*
 * Fetches a JSON array of similar products from the URL in the fragment's "url" argument and lists
 * them in a one-column RecyclerView whose order two spinners control. The response fills
 * similarProductsArray in server order and copies it into sortList, which is the list the adapter
 * displays. The sort methods reorder sortList in place, and the spinner listeners then call
 * notifyDataSetChanged. A tap passes its index into sortList, and that product's URL is opened. An
 * empty response, a parse failure or a network error shows the no-results label and disables both
 * spinners.
 */
package com.hw.productsearch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimilarFragment extends Fragment implements SimilarItemAdapter.ListItemClickListener {
    private Spinner sortBy, sortType;
    private View mView;
    private LinearLayout progressBar;
    private Context mContext;
    private TextView noResults;
    /**
     * Products in the order the server returned them. sortList holds the same objects and is what
     * the adapter shows, so sorting it reorders the display while this list can restore the
     * original order.
     */
    private List<SimilarProduct> similarProductsArray;
    private List<SimilarProduct> sortList;
    /**
     * Null until a response is parsed, which is why both listeners check it before notifying.
     */
    private SimilarItemAdapter adapter;
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_similar, container, false);
        noResults = mView.findViewById(R.id.fragment_similar_noresults);
        progressBar = mView.findViewById(R.id.fragment_similar_progress);
        progressBar.setVisibility(View.VISIBLE);
        mContext = mView.getContext();
        Bundle bundle = getArguments();
        String url = bundle.getString("url");
        sortBy = mView.findViewById(R.id.similar_filter_sort_by);
        sortType = mView.findViewById(R.id.similar_filter_sort_type);
        similarProductsArray = new ArrayList<SimilarProduct>();
        sortList = new ArrayList<SimilarProduct>();
        // Only sets the initial enabled state; the sortBy listener keeps it in step afterwards.
        if(sortBy.getSelectedItemPosition() == 0) {
            sortType.setEnabled(false);
        } else {
            sortType.setEnabled(true);
        }
        sortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 restores server order by refilling sortList from
                // similarProductsArray. Positions 1 to 3 sort by title, price and days left, in
                // the direction sortType currently shows.
                if(position == 0) {
                    sortList.clear();
                    for(int i = 0; i < similarProductsArray.size(); i++) {
                        sortList.add(similarProductsArray.get(i));
                    }
                    sortType.setEnabled(false);
                } else if (position == 1) {
                    sortType.setEnabled(true);
                    titleSort(sortType.getSelectedItemPosition());
                } else if (position == 2) {
                    sortType.setEnabled(true);
                    priceSort(sortType.getSelectedItemPosition());
                } else if (position == 3) {
                    sortType.setEnabled(true);
                    daysSort(sortType.getSelectedItemPosition());
                }
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });
        sortType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new direction re-sorts on the current key. With sortBy at position 0, nothing
                // is reordered.
                int sortByPosition = sortBy.getSelectedItemPosition();
                if(sortByPosition == 1 ) {
                    titleSort(position);
                } else if(sortByPosition == 2) {
                    priceSort(position);
                } else if(sortByPosition == 3) {
                    daysSort(position);
                }
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });
        loadView(url);
        return mView;
    }

    private void loadView(String url) {
        System.out.print(url);
        // Held because inside the anonymous listeners below, this refers to the listener, and the
        // adapter needs the fragment as its click listener.
        final SimilarFragment frag = this;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Each element must have title, photo, shippingcost, timeleft, url and price.
                    // A missing key throws into the catch below before the adapter is set, so
                    // nothing is listed.
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonItem = jsonArray.getJSONObject(i);
                        SimilarProduct similarItem = new SimilarProduct();
                        similarItem.setTitle(jsonItem.getString("title"));
                        similarItem.setImageUrl(jsonItem.getString("photo"));
                        similarItem.setShippingCost(((float) jsonItem.getDouble("shippingcost")));
                        similarItem.setDaysLeft(jsonItem.getInt("timeleft"));
                        similarItem.setStoreUrl(jsonItem.getString("url"));
                        similarItem.setPrice((float) jsonItem.getDouble("price"));
                        similarProductsArray.add(similarItem);
                    }
                    // sortList gets the same objects as a separate list, so sorting it never
                    // changes the server order kept in similarProductsArray.
                    for (int i = 0; i < similarProductsArray.size(); i++) {
                        sortList.add(similarProductsArray.get(i));
                    }
                    adapter = new SimilarItemAdapter(mContext, sortList, frag);
                    RecyclerView recyclerView = mView.findViewById(R.id.similar_fragment_recycle);
                    recyclerView.setAdapter(adapter);
                    // A span count of 1 gives a single column.
                    recyclerView.setLayoutManager(new GridLayoutManager(mContext, 1));
                    progressBar.setVisibility(View.GONE);
                    // An empty array still installs the empty adapter; setNoResults then shows the
                    // label and disables the spinners.
                    if (jsonArray.length() == 0) {
                        setNoResults();
                    }
                } catch (Exception e) {
                    setNoResults();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure gets the same no-results state plus a short toast.
                setNoResults();
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "Network Error", Toast.LENGTH_SHORT).show();
            }
        });
        // Each view's load has its own Volley queue, stopped when the view is destroyed.
        requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // requestQueue is set in loadView, which onCreateView always calls, so it is non-null
        // here. Stopping it halts its dispatchers once the view is gone.
        requestQueue.stop();
    }

    /**
     * Besides showing the label and hiding the progress bar, disables both spinners, so the user
     * cannot trigger either listener afterwards.
     */
    private void setNoResults() {
        noResults.setVisibility(View.VISIBLE);
        sortType.setEnabled(false);
        sortBy.setEnabled(false);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onProductClicked(int clickedItemIndex) {
        // The index is an adapter position. It addresses sortList directly because the adapter
        // holds that same list, so it matches the current sorted order.
        SimilarProduct product = sortList.get(clickedItemIndex);
        // ACTION_VIEW with the product's URL hands it to whichever app the system resolves for it.
        Intent productDetailsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getStoreUrl()));
        this.startActivity(productDetailsIntent);
    }

    /**
     * sortType index 0 means ascending (sort = 1) and any other index means descending (sort =
     * -1); the comparator multiplies its -1, 0 or 1 by that value. String.compareTo is
     * case-sensitive, so "Zoo" comes before "apple" in ascending order.
     */
    public void titleSort(int sortTypeIndex) {
        final int sort = sortTypeIndex == 0 ? 1 : -1;
        Collections.sort(sortList, new Comparator<SimilarProduct>() {
            @Override
            public int compare(SimilarProduct o1, SimilarProduct o2) {
                if (o1.getTitle().compareTo(o2.getTitle()) > 0) {
                    return 1 * sort;
                } else if (o1.getTitle().compareTo(o2.getTitle()) < 0) {
                    return -1 * sort;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Uses the same direction rule on price. E.g. prices 5, 3, 9 with index 1 come out as 9, 5, 3.
     */
    public void priceSort(int sortTypeIndex) {
        final int sort = sortTypeIndex == 0 ? 1 : -1;
        Collections.sort(sortList, new Comparator<SimilarProduct>() {
            @Override
            public int compare(SimilarProduct o1, SimilarProduct o2) {
                if (o1.getPrice() > o2.getPrice()) {
                    return 1 * sort;
                } else if (o1.getPrice() < o2.getPrice()) {
                    return -1 * sort;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Uses the same scheme on days left. Collections.sort is stable, so items with equal days keep
     * the order the previous sort left them in.
     */
    public void daysSort(int sortTypeIndex) {
        final int sort = sortTypeIndex == 0 ? 1 : -1;
        Collections.sort(sortList, new Comparator<SimilarProduct>() {
            @Override
            public int compare(SimilarProduct o1, SimilarProduct o2) {
                if (o1.getDaysLeft() > o2.getDaysLeft()) {
                    return 1 * sort;
                } else if (o1.getDaysLeft() < o2.getDaysLeft()) {
                    return -1 * sort;
                } else {
                    return 0;
                }
            }
        });
    }
}
