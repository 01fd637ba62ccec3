/*
 * Binds a list of SimilarProduct objects to card views and reports a tap on a card to a
 * ListItemClickListener by adapter position. The adapter stores the caller's list reference
 * itself, so reorderings the caller makes appear once it calls notifyDataSetChanged.
 */
package com.hw.productsearch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class SimilarItemAdapter extends RecyclerView.Adapter<SimilarItemAdapter.ViewHolder> {

    private ListItemClickListener clickListener;
    private Context mContext;
    private List<SimilarProduct> mProducts;

    /**
     * Looks up the card's views once per holder. The click handler asks for the adapter position
     * at tap time, so it follows the row's current place in the list rather than the place it was
     * bound at.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_product_image;
        TextView tv_product_title;
        TextView tv_product_shipping_price;
        TextView tv_product_days_left;
        TextView tv_product_price;
        CardView cv_product_card_view;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            img_product_image = itemView.findViewById(R.id.similar_item_photo);
            tv_product_title = itemView.findViewById(R.id.similar_item_title);
            tv_product_shipping_price = itemView.findViewById(R.id.similar_item_shipping_cost);
            tv_product_days_left = itemView.findViewById(R.id.similar_item_days_left);
            tv_product_price = itemView.findViewById(R.id.similar_item_price);
            cv_product_card_view = itemView.findViewById(R.id.similar_item_card_view_id);
            cv_product_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clickedPosition = getAdapterPosition();
                    clickListener.onProductClicked(clickedPosition);
                }
            });
        }
    }

    /**
     * Implemented by the host to receive the tapped row's index into the list the adapter was
     * given.
     */
    public interface ListItemClickListener {
        void onProductClicked(int clickedItemIndex);
    }

    /**
     * Keeps the list reference, not a copy, so the caller must notify the adapter after changing
     * it.
     */
    public SimilarItemAdapter(Context context, List<SimilarProduct> products, ListItemClickListener clickListener) {
        mContext = context;
        mProducts = products;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(mContext).inflate(R.layout.cardview_similar_item, parent, false);
        return new ViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SimilarProduct similarProduct = mProducts.get(position);
        // Glide loads the photo into the image view and shows image_broken if the load fails.
        Glide.with(mContext).load(similarProduct.getImageUrl()).error(R.drawable.image_broken).into(holder.img_product_image);
        // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 5.5 gives "5.5" and
        // 12.0 gives "12". It formats with '.' whatever the device's locale, so the text parses back.
        DecimalFormat num = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        holder.tv_product_title.setText(similarProduct.getTitle());
        String shippingCost;
        // Only an exact 0 reads as free shipping; any other amount goes through the format below.
        if (similarProduct.getShippingCost() == 0.0f) {
            shippingCost = "Free Shipping";
        } else {
            // The formatted text is parsed back to a Float and concatenated, so whole amounts
            // print as "12.0", e.g. "$12.0".
            shippingCost = "$" + Float.valueOf(num.format(similarProduct.getShippingCost()));
        }
        holder.tv_product_shipping_price.setText(shippingCost);
        // Days left is printed as an integer, e.g. 3 gives "3 Days Left".
        holder.tv_product_days_left.setText(similarProduct.getDaysLeft() + " Days Left");
        // Price goes through the same format-and-parse round trip, e.g. 4.256 formats to "4.26"
        // and prints "$4.26".
        String price = "$" + Float.valueOf(num.format(similarProduct.getPrice()));
        holder.tv_product_price.setText(price);
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list at call time, so it reflects the caller's changes to
        // that list.
        return mProducts.size();
    }
}
