/*
 * Lists a sticker pack's asset folder once, when constructed, and decodes each file into an icon
 * cell when the grid asks for it. getItem yields the asset path in the form folder/file, the kind
 * of path that AssetManager.open reads. Cells come from GridViewAdapter.imageCell, so both grids
 * size their images the same way.
 */
package com.Brarevio.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One icon for each asset file in a sticker pack's folder; an item is the file's asset path.
 */
public class ImageAdapter extends BaseAdapter {

    private static final String TAG = ImageAdapter.class.getSimpleName();

    private final Context context;
    private final String packFolder;
    /**
     * Starts empty, so a folder that cannot be listed gives an empty grid.
     */
    private String[] files = new String[0];

    public ImageAdapter(Context context, String packFolder) {
        this.context = context;
        this.packFolder = packFolder;
        try {
            // list gives bare file names, which is why getItem joins them to the folder.
            files = context.getAssets().list(packFolder);
        } catch (IOException e) {
            Log.e(TAG, "can't list " + packFolder, e);
        }
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int position) {
        return packFolder + "/" + files[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = GridViewAdapter.imageCell(context, convertView);
        // Every call decodes the bitmap again from assets. If the read fails, a recycled cell
        // keeps whatever image it showed before.
        try (InputStream in = context.getAssets().open((String) getItem(position))) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Log.e(TAG, "can't read " + getItem(position), e);
        }
        return imageView;
    }
}
