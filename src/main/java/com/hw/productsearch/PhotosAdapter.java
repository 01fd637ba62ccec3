/*
 * Feeds a RecyclerView with image URLs: each row inflates the photo layout, and on binding Glide
 * loads the URL at that position into the row's image, falling back to a broken-image drawable.
 */
package com.hw.productsearch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoHolder> {

    private Context mContext;
    /**
     * The caller's list is stored by reference, not copied; its size sets the item count.
     */
    private ArrayList<String> photos;



    public class PhotoHolder extends RecyclerView.ViewHolder {
        private ImageView photo;

        public PhotoHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photos_image_id);
        }
    }


    public PhotosAdapter(Context mContext, ArrayList<String> photos) {
        this.photos = photos;
        this.mContext = mContext;
    }



    @NonNull
    @Override
    public PhotosAdapter.PhotoHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photos_image, viewGroup, false);

        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotosAdapter.PhotoHolder photoHolder, int i) {

        // Holders are reused while scrolling, so each bind starts a new Glide load into the reused
        // holder's image.
        Glide.with(mContext).load(photos.get(i)).error(R.drawable.image_broken).into(photoHolder.photo);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }
}
