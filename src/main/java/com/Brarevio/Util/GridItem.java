/*
 * Immutable pair that GridViewAdapter reads: the bitmap shown in a cell and the path it was read
 * from.
 */
package com.Brarevio.Util;

import android.graphics.Bitmap;

/**
 * A picker's grid cell: the thumbnail and the asset path it was read from.
 */
public class GridItem {

    private final Bitmap image;
    private final String path;

    public GridItem(Bitmap image, String path) {
        this.image = image;
        this.path = path;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getPath() {
        return path;
    }
}
