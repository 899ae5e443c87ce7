/*
 * Adapts a list of GridItem to a grid of image cells, built by imageCell, which ImageAdapter
 * shares. Positions double as item ids. The list is held by reference, so changes made to it show
 * once the grid redraws.
 */
package com.Brarevio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.Brarevio.Util.GridItem;

import java.util.ArrayList;

/**
 * Shows each item's bitmap in a picker's grid.
 */
public class GridViewAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<GridItem> items;

    public GridViewAdapter(Context context, ArrayList<GridItem> items) {
        this.context = context;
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
        // Ids follow positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = imageCell(context, convertView);
        imageView.setImageBitmap(items.get(position).getImage());
        return imageView;
    }

    /**
     * The recycled cell, or a new one that shows its image at the column's width.
     */
    static ImageView imageCell(Context context, View convertView) {
        // convertView is either null or a cell built here earlier, which is why the cast holds.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // Full column width with a height left to the content; adjustViewBounds lets the
            // height follow the bitmap's aspect ratio.
            imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,
                    GridView.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
        }
        return imageView;
    }
}
