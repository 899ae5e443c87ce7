/*
 * Shows a grid of background thumbnails decoded from the "backgrounds" asset folder and hands the
 * tapped image's asset path back to the calling activity under the "asset" extra with RESULT_OK.
 * onCreate fills items before building the adapter and grid, and a tap sets the result and
 * finishes. OPEN_NEXT is cleared on resume and set on a tap or back press. While it is false,
 * pause and stop send music commands 2 and 3 to BackMusicService, and resume always sends 1.
 * Lifecycle callbacks are also forwarded to the Wrapper singleton.
 */
package com.Brarevio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.Brarevio.Util.BackMusicService;
import com.Brarevio.Util.GalleryUtil;
import com.Brarevio.Util.GridItem;
import com.Brarevio.adapters.GridViewAdapter;
import com.am.wrapper.Wrapper;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Gallery activity for backgrounds
 */

public class BackgroundGalleryActivity extends Activity {

    private GridView gridView;
    private GridViewAdapter adapter;
    private ArrayList<GridItem> items = new ArrayList<GridItem>();
    private final String ASSET_VALUE = "asset";
    /**
     * True once the screen is leaving through a pick or back press, so onPause and onStop skip
     * their music commands.
     */
    boolean OPEN_NEXT = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid);

        Log.d("GREED", "here!");
        // Runs before the adapter is created, so the adapter is built over the already loaded
        // list.
        addDataToGrid();

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new GridViewAdapter(this, items);
        gridView.setAdapter(adapter);


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                OPEN_NEXT = true;
                Intent intent = new Intent(BackgroundGalleryActivity.this, GraffitiActivity.class);
                // The path stored for the tapped item, such as "backgrounds/pic03.jpg", becomes
                // the result extra.
                intent.putExtra(ASSET_VALUE, items.get(position).getPath());
                // The GraffitiActivity target only labels the result data; setResult plus finish
                // returns it to whoever started this screen for a result and launches nothing.
                setResult(RESULT_OK, intent);
                Log.d("DBG", "!!!");
                finish();
            }
        });

        Wrapper.getInstance(this).onCreate(this, savedInstanceState);

    }

    /**
     * Reses to dinamicly loading resources from ASSET folder to GridItem object
     */
    public void addDataToGrid() {

        InputStream ims = null;

        try {

            // The thumbnail count is the number of entries in the asset folder, and files are
            // assumed to be named pic01, pic02 and so on up to that count.
            int backAmt = getAssets().list("backgrounds").length;
            Log.d("MEM", "ext gallery");

            for (int i = 1; i <= backAmt; i++) {
                String strName = null;

                if (i < 11)
                    strName = "backgrounds/pic0" + Integer.toString(i) + ".jpg";
                // For i = 10 both checks match, and this one wins: "pic010" becomes "pic10". i = 5
                // gives "pic05" and i = 12 gives "pic12".
                if (i >= 10)
                    strName = "backgrounds/pic" + Integer.toString(i) + ".jpg";

                // A missing name throws IOException, which ends the loop and keeps the thumbnails
                // added so far.
                ims = getAssets().open(strName);

                BitmapFactory.Options ops = new BitmapFactory.Options();
                Log.d("SCR", "scrW" + GalleryUtil.getScreenW());
                // Narrow screens decode at a quarter of each dimension and wider ones at half. A
                // 1600 px wide image becomes 400 px or 800 px wide.
                if(GalleryUtil.getScreenW() <= 800)
                {
                    ops.inSampleSize = 4;
                    Log.d("SCR", "inSZ = 4");
                }
                else
                {
                    Log.d("SCR", "inSZ = 2");
                    ops.inSampleSize = 2;
                }
                ops.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeStream(ims, null, ops);
                ims.close();
                items.add(new GridItem(bitmap, strName));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every return to the foreground, so a later pause that is not a pick or back
        // press sends the music commands again.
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
        // Set before super so the pause and stop caused by finishing skip music commands 2 and 3.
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
