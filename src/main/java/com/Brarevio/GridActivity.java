/*
 * Shows the images of the pack folder that the caller passes under
 * GraffitiActivity.PACK_FOLDER_KEY in a grid backed by ImageAdapter, and returns the tapped
 * image's path under IMAGE_PATH_KEY with RESULT_OK. With no folder extra it shows a toast and
 * finishes without building the grid or calling Wrapper.onCreate. OPEN_NEXT is set on a tap or
 * back press and cleared on resume. While it is false, pause and stop send music commands 2 and 3
 * to BackMusicService, and resume sends 1.
 */
package com.Brarevio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.Brarevio.Util.BackMusicService;
import com.Brarevio.adapters.ImageAdapter;
import com.am.wrapper.Wrapper;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

public class GridActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Marks that the screen is leaving through a pick or back press, so pause and stop leave the
     * music alone.
     */
    boolean OPEN_NEXT = false;
    private GridView gridView;
    private ImageAdapter imagesAdapter;
    /**
     * This resolves to "com.Brarevio.imagePath", the same string as MainActivity.IMAGE_PATH_KEY.
     */
    public static final String IMAGE_PATH_KEY = GridActivity.class.getPackage().getName() + ".imagePath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window settings are applied before setContentView, because the title feature must
        // be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_grid);

        String packFolder = getIntent().getStringExtra(GraffitiActivity.PACK_FOLDER_KEY);

        // A missing extra means there is nothing to list, so the screen closes right after the
        // toast.
        if (packFolder == null) {
            Toast.makeText(GridActivity.this, R.string.something_went_wrong_sorry_message, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initGridView(packFolder);
            Wrapper.getInstance(this).onCreate(this, savedInstanceState);
        }
    }

    private void initGridView(String packFolder) {
        gridView = (GridView) findViewById(R.id.grid_images_view);

        imagesAdapter = new ImageAdapter(this, packFolder);

        gridView.setAdapter(imagesAdapter);

        gridView.setOnItemClickListener(this);

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        OPEN_NEXT = true;
        // The cast relies on ImageAdapter.getItem returning the image path as a String.
        String selectedImagePath = (String) imagesAdapter.getItem(position);
        Intent intent = new Intent(GridActivity.this, GraffitiActivity.class);
        Log.d("SCL", selectedImagePath);
        // replaceAll removes every "Icon" in the path, so "pack/starIcon.png" becomes
        // "pack/star.png". The pattern has no regex metacharacters, so it matches literally.
        intent.putExtra(IMAGE_PATH_KEY, selectedImagePath.replaceAll("Icon", ""));

        // The result goes back to the caller; the GraffitiActivity component in the intent is not
        // launched.
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume, so a pause that is not a pick or back press sends the music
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
