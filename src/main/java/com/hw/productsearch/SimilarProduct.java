/*
 * SimilarProduct is a plain data holder for one similar item. Each getter and setter stores or
 * returns its field with no checks. Prices are floats and days left is an int, so callers can
 * compare them numerically when sorting.
 */
package com.hw.productsearch;

/**
 * One similar item of the Similar tab; the tab sorts by title, price and days left.
 */
public class SimilarProduct {
    private String title;
    private String imageUrl;
    private String storeUrl;
    /**
     * Stored as a float. The text a screen shows is built elsewhere from this value.
     */
    private float shippingCost;
    private float price;
    /**
     * A whole number of days. Nothing here stops it from being negative.
     */
    private int daysLeft;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public float getShippingCost() {
        return shippingCost;
    }

    public void setShippingCost(float shippingCost) {
        this.shippingCost = shippingCost;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }
}
