/*
 * Product is a plain data holder for one product. Every field is a String except the wishlist
 * flag, and each field has a getter and setter that store or return the value with no checks or
 * copying. A field stays null until its setter runs, and wishlist starts false. Because price and
 * shipping are kept as strings, nothing here parses or formats amounts. Any text conversion
 * happens in the code that fills or reads a Product.
 */
package com.hw.productsearch;

/**
 * One search result or wishlist entry, as shown on a product card; json keeps the server's raw
 * object for the details screen and the stored wishlist.
 */
public class Product {
    private String id;
    private String title;
    private String displayTitle;
    private String imageurl;
    private String zip;
    private String shipping;
    private String condition;
    private String price;
    /**
     * Raw JSON text as received. It is handed on as is, and never parsed inside this class.
     */
    private String json;
    /**
     * Marks whether the product is on the wishlist. It is false for a new Product until
     * setWishlist(true) is called.
     */
    private boolean wishlist;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getShipping() {
        return shipping;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public boolean isWishlist() {
        return wishlist;
    }

    public void setWishlist(boolean wishlist) {
        this.wishlist = wishlist;
    }
}
