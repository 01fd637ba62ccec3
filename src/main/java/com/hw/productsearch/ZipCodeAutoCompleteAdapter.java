/*
 * Backs an ArrayAdapter with its own list of strings, replaced through setData; getCount and
 * getItem read that list rather than the superclass's storage. The filter never narrows the list.
 * For any non-null input it reports the current list and its size, and publishing then notifies a
 * change when there are items or invalidates when there are none. setData does not notify by
 * itself.
 */
package com.hw.productsearch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class ZipCodeAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    private List<String> mResultList;

    public ZipCodeAutoCompleteAdapter(@NonNull Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mResultList = new ArrayList<>();
    }

    public void setData(List<String> data) {
        // Replaces the contents in place, keeping the same list object that the filter hands out
        // as its values.
        mResultList.clear();
        mResultList.addAll(data);
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return mResultList.get(position);
    }

    public String getObject(int position) {
        return mResultList.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, so publishResults invalidates the data set.
                if (constraint != null) {
                    filterResults.values = mResultList;
                    filterResults.count = mResultList.size();
                }
                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
