/*
 * Turns JSON site objects from the API into UserSite models, rewriting the image URL so it asks
 * for a thumbnail of the given width and height. Optional stars, booking URL, starting price, web
 * URL and reservation-only flag are set only when present and non-empty or positive. The app code
 * resource changes the rest: for "seh" the booking URL is chosen by device language and the brand
 * comes from the theme, while two other codes read the brand from a dedicated field. fromJSONArray
 * applies fromJSON to each element.
 */
package com.zenlatia.converter;

import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.model.UserSite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSiteParser {
  /**
   * Shared across calls and reset on each one, which is why fromJSON is synchronized.
   */
  static StringBuilder imgPath;

  public static synchronized UserSite fromJSON(JSONObject site, int sizeTW, int sizeTH) {
    UserSite userSite;
    try {
      if (imgPath == null) {
        imgPath = new StringBuilder();
      } else {
        imgPath.setLength(0);
      }
      // For sizes 200 and 150 this builds the host prefix followed by "200x150-t/", and the
      // replace below swaps it for the bare prefix so the size segment lands right after the host.
      imgPath.append("img.guestportal.example/").append(sizeTW).append("x").append(sizeTH).append("-t/");

      // These six keys are required; a missing one throws JSONException and the method returns
      // null.
      userSite = new UserSite(
          site.getInt("id"),
          site.getString("name"),
          site.getString("address"),
          site.getString("image").replace("img.guestportal.example/", imgPath.toString()),
          site.getString("key"),
          site.getString("banner"));
      if (site.has("bwstars") && site.getInt("bwstars") > 0) {
        userSite.setStars(site.getInt("bwstars"));
      }
      if (site.has("api_url_booking") && site.getString("api_url_booking").length() > 0) {
        userSite.setBookingEngineUrl(site.getString("api_url_booking"));
      }
      if (site.has("api_low_price") && site.getString("api_low_price").length() > 0) {
        userSite.setBookingStartPrice(site.getString("api_low_price"));
      }
      if (site.has("api_url_web") && site.getString("api_url_web").length() > 0) {
        userSite.setUrlWeb(site.getString("api_url_web"));
      }
      if (site.has("resaonly") && site.getBoolean("resaonly")) {
        userSite.setResaOnly(true);
      }
      if (MainApp.getInstance().getResources().getString(R.string.app_code).equals("seh")) {
        String lang = MainApp.getInstance().getResources().getConfiguration().locale.getLanguage().toLowerCase();

        // The English URL is applied first for any language, then a matching language overrides
        // it: device language "de" with both set gives the German URL, and "pt" gives the English
        // one or, without it, the generic URL set above.
        if (site.has("api_url_booking_en")
            && site.getString("api_url_booking_en").length() > 0) {
          userSite.setBookingEngineUrl(site.getString("api_url_booking_en"));
        }
        if (site.has("api_url_booking_fr")
            && site.getString("api_url_booking_fr").length() > 0
            && lang.equals("fr")) {
          userSite.setBookingEngineUrl(site.getString("api_url_booking_fr"));
        }
        if (site.has("api_url_booking_es")
            && site.getString("api_url_booking_es").length() > 0
            && lang.equals("es")) {
          userSite.setBookingEngineUrl(site.getString("api_url_booking_es"));
        }
        if (site.has("api_url_booking_de")
            && site.getString("api_url_booking_de").length() > 0
            && lang.equals("de")) {
          userSite.setBookingEngineUrl(site.getString("api_url_booking_de"));
        }
        if (site.has("api_url_booking_it")
            && site.getString("api_url_booking_it").length() > 0
            && lang.equals("it")) {
          userSite.setBookingEngineUrl(site.getString("api_url_booking_it"));
        }
        if (site.has("api_url_booking_nl")
            && site.getString("api_url_booking_nl").length() > 0
            && lang.equals("nl")) {
          userSite.setBookingEngineUrl(site.getString("api_url_booking_nl"));
        }
        if (site.has("theme") && site.getString("theme").length() > 0) {
          // Strips the prefixes, e.g. "seh-light foo" becomes "light foo" and then "foo".
          userSite.setBrand(site.getString("theme").replace("seh-", "").replace("light ", ""));
        }
      }
      // GATE
      if (MainApp.getInstance().getResources().getString(R.string.app_code).equals("gatecollection")) {
        // getString throws if the key is absent, so the whole site becomes null even though
        // earlier fields parsed.
        userSite.setBrand(site.getString("logo"));
      } else if (MainApp.getInstance().getResources().getString(R.string.app_code).equals("bestwestern")) {
        userSite.setBrand(site.getString("bwbrand"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      userSite = null;
    }
    return userSite;
  }

  public static List<UserSite> fromJSONArray(JSONArray sites, int sizeTW, int sizeTH) {
    List<UserSite> userSites = new ArrayList<>();
    try {
      for (int i = 0; i < sites.length(); i++) {
        // A null from fromJSON is added as is, and a non-object element stops the loop, returning
        // only the sites parsed before it.
        userSites.add(fromJSON(sites.getJSONObject(i), sizeTW, sizeTH));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return userSites;
  }
}
