/*
 * Binds a list of sites to rows with a name, address, brand logo, background image and, when the
 * booking_engine string resource is "true", a button bar with a start price. String resources
 * (show_short_list, app_code, booking_engine) decide the row layout, the name format and the brand
 * logo handling. The book and enter buttons get their listeners once per inflated row and read the
 * site from their own tag, which getView sets on each bind. Book opens a website fragment when the
 * site has a web URL and a booking fragment otherwise; enter opens a portal fragment or starts a
 * visit, depending on the app code. setData only swaps the list, so callers must call
 * notifyDataSetChanged afterwards.
 */
package com.zenlatia.adapter;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.activity.EnterPortalDialogFragment;
import com.zenlatia.activity.ExternalBookingFragment;
import com.zenlatia.activity.ExternalWebsiteFragment;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.model.UserSite;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdapterSearchSite extends BaseAdapter {

    List<UserSite> siteList;

    LayoutInflater inflater;
    private Context context;

    /**
     * Static, so all instances share it and the book listener uses the manager passed to the most
     * recently built adapter.
     */
    private static FragmentManager fm;

    public AdapterSearchSite(Context context, List<UserSite> siteList, FragmentManager fm) {
        inflater = LayoutInflater.from(context);
        this.siteList = siteList;
        this.context = context;
        AdapterSearchSite.fm = fm;
    }

    @Override
    public int getCount() {
        return siteList.size();
    }

    @Override
    public Object getItem(int position) {
        return siteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            // The layout is picked only when a row is first inflated; a recycled row keeps the
            // layout it was built with.
            if (context.getString(R.string.show_short_list).equals("true")) {
                convertView = inflater.inflate(R.layout.adapter_site_big, null);
            } else {
                convertView = inflater.inflate(R.layout.adapter_search_site, null);
            }

            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);

            holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);

            holder.ivImage = (ImageView) convertView.findViewById(R.id.ivBg);
            holder.ivBrand = (ImageView) convertView.findViewById(R.id.ivBrand);

            holder.hotelButtons = (LinearLayout) convertView.findViewById(R.id.hotelButtons);
            holder.bookingStartPrice = (TextView) convertView.findViewById(R.id.bookingStartPrice);

            // The two button views are looked up and wired only when booking is on; otherwise the
            // holder fields stay null, and getView touches them only under the same check.
            if (context.getString(R.string.booking_engine).equals("true")) {
                holder.llBookButton = (LinearLayout) convertView.findViewById(R.id.llBookButton);
                holder.llEnterAppButton = (LinearLayout) convertView.findViewById(R.id.llEnterAppButton);

                holder.llBookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        UserSite site = (UserSite) v.getTag();

                        // A non-empty web URL wins: the whole site goes to the website fragment;
                        // otherwise only the booking URL and site name go to the booking fragment.
                        if (site.getUrlWeb().length() > 0) {

                            Bundle args = new Bundle();
                            args.putSerializable("userSite", site);
                            ExternalWebsiteFragment ebf = new ExternalWebsiteFragment();
                            ebf.setArguments(args);

                            // commitAllowingStateLoss lets the transaction run even after the
                            // activity has saved its state, at the cost of losing it if that state
                            // is restored.
                            fm.beginTransaction()
                                    .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                                    .replace(R.id.fragment_main, ebf).addToBackStack("externalWebsite").commitAllowingStateLoss();

                        } else {

                            Bundle args = new Bundle();
                            args.putString("bookingUrl", site.getBookingEngineUrl());
                            args.putString("siteTitle", site.getName());
                            ExternalBookingFragment ebf = new ExternalBookingFragment();
                            ebf.setArguments(args);

                            fm.beginTransaction()
                                    .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                                    .replace(R.id.fragment_main, ebf).addToBackStack("externalBooking").commitAllowingStateLoss();

                        }

                    }
                });

                holder.llEnterAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        UserSite site = (UserSite) v.getTag();
                        // The tag is set only when the enter button is made visible, so on a row
                        // never bound that way it is still null.
                        if (site != null) {

                            // For two app codes the portal is entered through a fragment that
                            // carries the site; for every other app code a visit starts directly
                            // with the site key, trimmed of surrounding whitespace.
                            if (MainApp.getInstance().getString(R.string.app_code).equals("guestandhouse") || MainApp.getInstance().getString(R.string.app_code).equals("seh")) {

                                EnterPortalDialogFragment epf = new EnterPortalDialogFragment();
                                Bundle args = new Bundle();
                                args.putSerializable("userSite", site);
                                epf.setArguments(args);

                                // On tablets the fragment is shown as a frameless dialog that
                                // cannot be cancelled; on phones it replaces the main fragment and
                                // is added to the back stack.
                                if (Utils.isTablet(MainActivity.act)) {
                                    epf.setCancelable(false);
                                    epf.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialog);
                                    epf.show(MainActivity.fm, "enterPortal");
                                } else {
                                    MainActivity.act.getFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.animator.left_to_right, R.animator.go_left, R.animator.go_right, R.animator.right_to_left)
                                            .replace(R.id.fragment_main, epf).addToBackStack("enterPortal").commitAllowingStateLoss();
                                }

                            } else {

                                MainApp.getCurrentUser().startVisit(MainActivity.act, site.getKey().trim(), "current");

                            }

                        }

                    }
                });
            }

            // Besides caching the lookups, the holder is what result-list click handlers read to
            // get the site key from tvName's tag.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the end of the list leaves the row as it is instead of throwing.
        if (siteList.size() > position) {
            UserSite site = siteList.get(position);

            String name = site.getName();

            if (context.getString(R.string.app_code).equals("tiara")) {
                // For this app code the name is lower-cased and the word is stripped at either
                // edge, e.g. "Tiara Bay" becomes "tiara bay" and then "bay".
                name = site.getName().toLowerCase().replace("tiara ", "").replace(" tiara", "");
            }

            holder.tvName.setText(name);
            holder.tvAddress.setText(site.getAddress());
            // A TextView has to be selected for marquee ellipsizing to scroll.
            holder.tvAddress.setSelected(true);
            // The site key stored here is what a click on the row uses to start a visit.
            holder.tvName.setTag(site.getKey());

            if (context.getString(R.string.app_code).equals("bestwestern")) {

                // Three brand drawables are bundled; any brand other than the two named values
                // falls back to the core logo.
                if (site.getBrand().equals("plus")) {
                    holder.ivBrand.setImageResource(R.drawable.logo_bw_plus);
                } else if (site.getBrand().equals("premier")) {
                    holder.ivBrand.setImageResource(R.drawable.logo_bw_premier);
                } else {
                    holder.ivBrand.setImageResource(R.drawable.logo_bw_core);
                }

            } else if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {

                // The site supplies a drawable resource id; 0 means no logo, and
                // setImageResource(0) clears any logo left by a recycled row.
                if (site.getBrandLogo() != 0) {
                    holder.ivBrand.setImageResource(site.getBrandLogo());
                } else {
                    holder.ivBrand.setImageResource(0);
                }


            } else if(MainApp.getInstance().getString(R.string.app_code).equals("gatecollection")){

                // For this app code, the brand field holds an image URL. An empty brand clears the
                // view, which may be recycled from another site.
                if (site.getBrand().length()>0){

                    Picasso.with(context).load(site.getBrand()).into(holder.ivBrand);
                } else {
                    Picasso.with(context).cancelRequest(holder.ivBrand);
                    holder.ivBrand.setImageDrawable(null);
                }
            }

            if (context.getString(R.string.booking_engine).equals("true")) {

                holder.hotelButtons.setVisibility(View.VISIBLE);
                // The {PRICE} placeholder in the label resource is replaced with the site's start
                // price text.
                holder.bookingStartPrice.setText(context.getString(R.string.label_booking_low_price).replace("{PRICE}", site.getBookingStartPrice()));

                holder.llBookButton.setTag(site);

                // Reservation-only sites hide the enter button; its tag keeps whatever an earlier
                // bind set, but a hidden view gets no clicks.
                if (site.getResaOnly()) {
                    holder.llEnterAppButton.setVisibility(View.GONE);
                } else {
                    holder.llEnterAppButton.setVisibility(View.VISIBLE);
                    holder.llEnterAppButton.setTag(site);
                }
            }

            // "himg." in the image URL is replaced with "img." before both the emptiness test and
            // the load; centerInside fits the picture within the Api bounds while keeping its
            // aspect ratio.
            if (site.getImage().replace("himg.", "img.").length() > 0) {

                Picasso.with(context).load(site.getImage().replace("himg.", "img.")).resize(Api.imgWidth, Api.imgHeight).centerInside().into(holder.ivImage);
            } else {
                // a recycled row drops the picture of the site it showed before
                Picasso.with(context).cancelRequest(holder.ivImage);
                holder.ivImage.setImageDrawable(null);
            }

        }

        return convertView;
    }

    /**
     * Only the list reference changes; the ListView shows the new list after the caller calls
     * notifyDataSetChanged, as TreeListAdapter does right after this call.
     */
    public void setData(List<UserSite> siteList) {
        this.siteList = siteList;
    }

    public class ViewHolder {
        public TextView tvName;
        TextView tvAddress;
        ImageView ivImage;
        LinearLayout hotelButtons;
        LinearLayout llBookButton;
        LinearLayout llEnterAppButton;
        ImageView ivBrand;
        TextView bookingStartPrice;
    }
}
