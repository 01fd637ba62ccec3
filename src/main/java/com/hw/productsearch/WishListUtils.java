/*
 * Finds a wishlist entry in a JSON array by comparing each element's "id" string, taking either a
 * Product or a raw id. Both overloads scan from the start, stop at the first match and return a
 * WishListCheckResult holding the flag and that index. With no match, or with an empty array, the
 * result holds false and -1. Elements that are not objects or that lack an "id" are logged and
 * skipped.
 */
package com.hw.productsearch;

import org.json.JSONArray;
import org.json.JSONException;

public class WishListUtils {
    public static WishListCheckResult isInWishList(Product product, JSONArray array) {
        int wishListPosition = -1;
        boolean isInWishList = false;
        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.getJSONObject(i).getString("id").equals(product.getId())) {
                    isInWishList = true;
                    wishListPosition = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new WishListCheckResult(isInWishList, wishListPosition);
    }

    public static WishListCheckResult isInWishList(String id, JSONArray array) {
        int wishListPosition = -1;
        boolean isInWishList = false;
        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.getJSONObject(i).getString("id").equals(id)) {
                    isInWishList = true;
                    wishListPosition = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new WishListCheckResult(isInWishList, wishListPosition);
    }

    /**
     * A pair of the found flag and the index, with no setters; from the two lookups above, the
     * index is -1 whenever the flag is false.
     */
    final static class WishListCheckResult {
        private boolean isInWishList;
        private int position;

        public WishListCheckResult(boolean isInWishList, int position) {
            this.isInWishList = isInWishList;
            this.position = position;
        }

        public boolean isInWishList() {
            return isInWishList;
        }

        public int getWishListPosition() {
            return position;
        }
    }
}
