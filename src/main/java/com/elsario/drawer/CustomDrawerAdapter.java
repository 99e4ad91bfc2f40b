/*
 * Adapter for the navigation drawer list: for each position it takes the DrawerItem from the list
 * passed to the constructor and writes its label and icon into a row built from the given layout.
 * Rows handed back by the list are refilled instead of inflated again.
 */
package com.elsario.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Draws each DrawerItem with the given row layout: its icon beside its label.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * The row layout must contain drawer_itemName and drawer_icon, or findViewById returns null
     * and getView fails.
     */
    private int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list adds the row to the parent itself.
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ((TextView) view.findViewById(com.elsario.R.id.drawer_itemName)).setText(item.ItemName);
        ((ImageView) view.findViewById(com.elsario.R.id.drawer_icon)).setImageResource(item.imgResID);
        return view;
    }
}
