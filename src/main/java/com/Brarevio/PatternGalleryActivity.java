/*
 * Shows a grid of pattern thumbnails decoded from the "patterns" asset folder and returns the
 * tapped pattern's asset path under the "asset_pattern" extra with RESULT_OK, then finishes.
 * Thumbnails are loaded into items before the adapter is built. OPEN_NEXT is set on a tap or back
 * press and cleared on resume. While it is false, pause and stop send music commands 2 and 3 to
 * BackMusicService, and resume sends 1. Lifecycle callbacks are also forwarded to the Wrapper
 * singleton.
 */
package com.Brarevio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.Brarevio.Util.BackMusicService;
import com.Brarevio.Util.GridItem;
import com.Brarevio.adapters.GridViewAdapter;
import com.am.wrapper.Wrapper;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PatternGalleryActivity extends Activity {

    private GridView gridView;
    private GridViewAdapter adapter;
    private ArrayList<GridItem> items = new ArrayList<GridItem>();
    /**
     * A different key from the background gallery's "asset", so the receiver can tell a pattern
     * result from a background one.
     */
    private final String ASSET_VALUE_PATTERN = "asset_pattern";
    /**
     * True once the screen is leaving through a pick or back press, so music commands 2 and 3 are
     * skipped.
     */
    boolean OPEN_NEXT = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_pattern);

        // Fills items before the adapter is created over it.
        addDataToGrid();

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new GridViewAdapter(this, items);
        gridView.setAdapter(adapter);


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                OPEN_NEXT = true;
                Intent intent = new Intent(PatternGalleryActivity.this, GraffitiActivity.class);
                // The tapped item's stored path, such as "patterns/pic_7.png", is what the caller
                // receives.
                intent.putExtra(ASSET_VALUE_PATTERN, items.get(position).getPath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Wrapper.getInstance(this).onCreate(this, savedInstanceState);
    }

    // loads pattern thumbnails; stops at the first asset that cannot be opened
    public void addDataToGrid() {
        InputStream ims = null;
        int i = 1;
        try {
            // Tries at most 25 files, i = 1 to 25, named without zero padding:
            // "patterns/pic_1.png" up to "patterns/pic_25.png".
            while (i < 26) {
              String strName = "patterns/pic_" + Integer.toString(i) + ".png";
              ims = getAssets().open(strName);

              BitmapFactory.Options ops = new BitmapFactory.Options();
              // Always decodes at half of each dimension, whatever the screen width, so a 512 px
              // pattern becomes 256 px.
              ops.inSampleSize = 2;
              ops.inJustDecodeBounds = false;
              Bitmap bitmap = BitmapFactory.decodeStream(ims,null,ops);
              ims.close();
              items.add(new GridItem(bitmap, strName));

              i++;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so only a later pick or back press suppresses the music
        // commands.
        OPEN_NEXT = false;
        startService(new Intent(this, BackMusicService.class).putExtra("music", 1));
        Wrapper.getInstance(this).onResume(this);
    }

    @Override
    protected void onPause() {
        Wrapper.getInstance(this).onPause(this);
        if (!OPEN_NEXT) {
            startService(new Intent(this, BackMusicService.class).putExtra("music", 2));
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Wrapper.getInstance(this).onStop(this);
        if (!OPEN_NEXT) {
            startService(new Intent(this, BackMusicService.class).putExtra("music", 3));
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Wrapper.getInstance(this).onBackPressed(this);
        // Set before super so the pause and stop caused by finishing skip the music commands.
        OPEN_NEXT = true;
        super.onBackPressed();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Wrapper.getInstance(this).onStart(this);
    }

    @Override
    protected void onDestroy() {
        Wrapper.getInstance(this).onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Wrapper.getInstance(this).onConfigurationChanged(this, newConfig);
    }
}
