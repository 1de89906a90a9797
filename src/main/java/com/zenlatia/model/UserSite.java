/*
 * Holds one site parsed from server data. Id, name, address, image, key and banner are fixed at
 * construction, while brand, stars, booking, region, web and reservation fields are set
 * afterwards. Those later fields default to empty strings, zero stars and false. The brand logo
 * resource is looked up on demand and cached in logo.
 */
package com.zenlatia.model;

import com.zenlatia.MainApp;
import com.zenlatia.R;

import java.io.Serializable;

public class UserSite implements Serializable {

    private static final long serialVersionUID = 2L;

    private int id;
    private String name;
    private String address;
    private String image;
    private String key;
    private String banner;
    /**
     * Defaults to an empty string, so the switch in getBrandLogo sees "" rather than null when no
     * brand was set.
     */
    private String brand = "";
    private Integer stars = 0;
    private String bookingEngineUrl = "";
    private String bookingStartPrice = "";
    private String regionName = "";
    private String urlWeb = "";
    private boolean resaOnly = false;

    /**
     * Zero means no logo is resolved yet or the brand has none; a non-zero drawable id is cached.
     */
    private int logo;

    public UserSite(int id, String name, String address, String image, String key, String banner) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.image = image;
        this.key = key;
        this.banner = banner;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public String getImage() {
        return this.image;
    }

    public String getKey() {
        return this.key;
    }

    public String getBanner() {
        return this.banner;
    }

    public String getBrand() {
        return this.brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * Unboxes the Integer, which defaults to 0.
     */
    public int getStars() {
        return this.stars;
    }

    public void setStars(Integer stars) {
        this.stars = stars;
    }

    public String getBookingEngineUrl() {
        return this.bookingEngineUrl;
    }

    public void setBookingEngineUrl( String url) {
        this.bookingEngineUrl=url;
    }

    public String getBookingStartPrice() {
        return this.bookingStartPrice;
    }

    public void setBookingStartPrice(String price) {
        this.bookingStartPrice=price;
    }

    public String getUrlWeb() {
        return this.urlWeb;
    }

    public void setUrlWeb(String url) {
        this.urlWeb=url;
    }

    public boolean getResaOnly() {
        return this.resaOnly;
    }

    public void setResaOnly(boolean resaOnly) {
        this.resaOnly = resaOnly;
    }

    /**
     * Looks up the logo only while logo is 0 and app_code is "seh". The brands pdj, ih, qualys and
     * rds map to their drawables; any other brand leaves 0, so the lookup repeats on each call. In
     * other apps logo is never assigned, so the method returns 0.
     */
    public int getBrandLogo() {
        if ((this.logo == 0 ) && (MainApp.getInstance().getResources().getString(R.string.app_code).equals("seh")))
            switch (this.getBrand()) {
                case "pdj":
                    this.logo = R.drawable.logo_ptitdej;
                    break;
                case "ih":
                    this.logo = R.drawable.logo_inter;
                    break;
                case "qualys":
                    this.logo = R.drawable.logo_qualys;
                    break;
                case "rds":
                    this.logo = R.drawable.logo_rds;
                    break;
                default:
                    this.logo = 0;
            }
        return this.logo;
    }

}
