/*
 * Shows a list of Product objects as cards in a RecyclerView. Each card has an image, text fields
 * and a wishlist icon whose drawable and tint follow the product's wishlist flag. The adapter
 * keeps the caller's list by reference and does not copy it, so when the caller changes a Product
 * and calls notifyItemChanged, that row is bound again with the new state. Taps on the card or on
 * the icon are not handled here: they go to the ListItemClickListener as the row's current adapter
 * position.
 */
package com.hw.productsearch;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ResultViewAdapter extends RecyclerView.Adapter<ResultViewAdapter.ViewHolder>{
    private Context mContext;
    /**
     * Stored by reference, so changes the activity makes to these Product objects appear once
     * their rows are rebound.
     */
    private List<Product> mProducts;
    private ListItemClickListener clickListener;
    /**
     * Full display width in pixels; each ViewHolder works out its card width from it.
     */
    private float screenWidth;

    public ResultViewAdapter(Context context, float screenWidth,List<Product> products, ListItemClickListener listener) {
        mContext = context;
        mProducts = products;
        clickListener = listener;
        this.screenWidth = screenWidth;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The parent supplies layout params, but attachToRoot is false because the RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.cardview_item_product, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        Product currentProduct = mProducts.get(i);
        // Glide loads the image asynchronously and shows the broken-image drawable if the load
        // fails.
        Glide.with(mContext).load(currentProduct.getImageurl())
                .error(R.drawable.image_broken).into(viewHolder.img_product_image);
        viewHolder.tv_product_title.setText(currentProduct.getDisplayTitle());
        viewHolder.tv_product_zip.setText(currentProduct.getZip());
        viewHolder.tv_product_shipping.setText(currentProduct.getShipping());
        viewHolder.tv_product_condition.setText(currentProduct.getCondition());
        viewHolder.tv_product_price.setText(currentProduct.getPrice());
        // Both branches set the icon and its tint, so a recycled row never keeps the previous
        // product's wishlist look.
        if (currentProduct.isWishlist()){
            viewHolder.img_product_wishlist.setImageResource(R.drawable.cart_remove);
            viewHolder.img_product_wishlist.setColorFilter(ContextCompat.getColor(mContext
                    , R.color.orange), PorterDuff.Mode.SRC_ATOP);
        } else {
            viewHolder.img_product_wishlist.setImageResource(R.drawable.cart_plus);
            viewHolder.img_product_wishlist.setColorFilter(ContextCompat.getColor(mContext
                    , R.color.gray), PorterDuff.Mode.SRC_ATOP);
        }
        // The toggle icon is given a fixed 100 by 100 pixel size on every bind.
        viewHolder.img_product_wishlist.getLayoutParams().height = 100;
        viewHolder.img_product_wishlist.getLayoutParams().width = 100;
    }


    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_product_image;
        TextView tv_product_title;
        TextView tv_product_zip;
        TextView tv_product_shipping;
        TextView tv_product_condition;
        TextView tv_product_price;
        ImageView img_product_wishlist;
        CardView cv_product_card_view;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            img_product_image = itemView.findViewById(R.id.product_image_id);
            tv_product_title = itemView.findViewById(R.id.product_title_id);
            tv_product_zip = itemView.findViewById(R.id.product_zip_id);
            tv_product_shipping = itemView.findViewById(R.id.product_shipping_id);
            tv_product_condition = itemView.findViewById(R.id.product_condition_id);
            tv_product_price = itemView.findViewById(R.id.product_price_id);
            img_product_wishlist = itemView.findViewById(R.id.product_wishlist_id);
            cv_product_card_view =itemView.findViewById(R.id.product_card_view_id);

            // Each card is half the screen minus 50 pixels so that two fit in each grid row; a
            // 1080-pixel width gives 540 - 50 = 490.
            cv_product_card_view.getLayoutParams().width =
                    (int)(screenWidth / 2) - 50;

            img_product_wishlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not stored at bind time, so it
                    // stays correct after rows move.
                    int adapterPosition = getAdapterPosition();
                    clickListener.onProductWishListToggleClicked(adapterPosition);
                }
            });

            cv_product_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition();
                    clickListener.onProductClicked(adapterPosition);
                }
            });
        }
    }

    public interface ListItemClickListener{
        void onProductClicked(int position);
        void onProductWishListToggleClicked(int position);
    }
}
