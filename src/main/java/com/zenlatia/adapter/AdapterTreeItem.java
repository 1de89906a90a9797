package com.zenlatia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlatia.R;
import com.zenlatia.model.TreeItem;

import java.util.List;

/**
 * Adapter for one level of the region tree. Each row shows the item's name, and the name's tag
 * holds the item's child value: a JSON object text for a node, or the value to search for a leaf.
 */
public class AdapterTreeItem extends BaseAdapter {

    List<TreeItem> items;

    LayoutInflater inflater;

    public AdapterTreeItem(Context context, List<TreeItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.adapter_tree_item, parent, false);

            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        TreeItem item = items.get(position);
        holder.tvName.setText(item.getName());
        holder.tvName.setTag(item.getChild());

        return convertView;
    }

    /**
     * The caller must call notifyDataSetChanged afterwards, as TreeListAdapter does.
     */
    public void setValues(List<TreeItem> items) {
        this.items = items;
    }

    public class ViewHolder {
        TextView tvName;
    }
}
