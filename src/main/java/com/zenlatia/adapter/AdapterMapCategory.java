/*
 * Lists map categories, each row showing a letter badge in the category's pin color and a name
 * that switches the category on or off when tapped. The click listener is attached once per
 * inflated row and finds its category through the position stored in the name view's tag, which
 * getView refreshes on every bind. A tap flips the category's selected flag, adds or removes each
 * of its markers on the static map view in MapActivity, then redraws the map. getView repaints the
 * name background from the selected flag, so recycled rows show the current state.
 */
package com.zenlatia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlatia.R;
import com.zenlatia.activity.MapActivity;
import com.zenlatia.model.MapCategory;

import java.util.List;

public class AdapterMapCategory extends BaseAdapter {

    List<MapCategory> categories;

    LayoutInflater inflater;

    /**
     * Scratch reference written by both getView and the click handler, so it holds whichever
     * category was bound or tapped last.
     */
    private MapCategory category;

    public AdapterMapCategory(Context context, List<MapCategory> categories) {
        inflater = LayoutInflater.from(context);
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            // Inflated without a parent, so the list's layout params are not applied to the row's
            // root view.
            convertView = inflater.inflate(R.layout.adapter_map_category, null);

            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvLetter = (TextView) convertView.findViewById(R.id.tvLetter);

            convertView.setTag(holder);

            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the Integer position set in getView, turned back into an index
                    // into categories through its string form.
                    category = categories.get(Integer.parseInt(v.getTag().toString()));
                    category.setSelected(!category.isSelected());
                    if (category.isSelected()) {
                        v.setBackgroundColor(category.getPinColor());
                        for (int i=0; i<category.getMarker().size(); i++) {
                            MapActivity.mapView.addMarker(category.getMarker().get(i));
                        }
                    } else {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        for (int i=0; i<category.getMarker().size(); i++) {
                            MapActivity.mapView.removeMarker(category.getMarker().get(i));
                        }
                    }
                    MapActivity.mapView.invalidate();
                }
            });

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        category = categories.get(position);
        holder.tvName.setText(category.getName());
        // Set again on each bind so a recycled row's listener acts on the category now shown, not
        // on the one the row was created for.
        holder.tvName.setTag(position);

        holder.tvLetter.setText(String.valueOf(category.getLetter()));
        holder.tvLetter.setBackgroundColor(category.getPinColor());

        // Both states are set explicitly because a reused row would otherwise keep the previous
        // category's background.
        holder.tvName.setBackgroundColor((category.isSelected()) ? category.getPinColor() : Color.TRANSPARENT);

        return convertView;
    }


    public class ViewHolder {
        TextView tvName;
        TextView tvLetter;
    }
}
