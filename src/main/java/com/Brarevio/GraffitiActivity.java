/*
 * Runs the graffiti editor screen: a GraffitiView canvas under a ViewFlipper of four button panels
 * (main, sticker categories, confirmation, spray/brush choice) that onClick and onBackPressed
 * switch between. Settings reach the canvas in two ways. Dialogs handle brush size, colour and
 * text. Child activities started for a result supply stickers, patterns and backgrounds, and
 * onActivityResult routes each answer into the canvas by its request code. Stickers and the eraser
 * use the confirmation panel, where confirm or cancel ends the step, and lastMode remembers
 * whether to return to spray or brush. OPEN_NEXT is set before leaving for a child screen or
 * finishing, so that onPause and onStop skip the extras they otherwise send to BackMusicService.
 */
package com.Brarevio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.Brarevio.Util.BackMusicService;
import com.Brarevio.Util.ExtStorage;
import com.Brarevio.Util.GalleryUtil;
import com.Brarevio.Util.GraffitiView;
import com.am.wrapper.Wrapper;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GraffitiActivity extends Activity implements OnClickListener {

    /**
     * Mode IDs passed to drawerMode. Each one sets all three canvas mode flags so that only the
     * chosen one is on.
     */
    private static final int BRUSH_MODE = 3;
    private static final int SPRAY_MODE = 2;
    private static final int ERASER_MODE = 0;
    /**
     * Panel IDs are child indexes of editor_viewflipper, so they must follow the order of its
     * children in the layout. onBackPressed decides what Back does from the index showing.
     */
    private static final int SPRAYorBRUSH_PANEL_ID = 3;
    private static final int MAIN_PANEL_ID = 0;
    private static final int CATEGORY_BTNS_PANEL_ID = 1;
    private static final int CONFIRMATION_PANEL_ID = 2;

    /**
     * Asset folder whose subfolder names also serve as drawable names for the category buttons.
     * The pressed look is looked up under the same name plus BUTTONS_PRESSED_SUFFIX.
     */
    private static final String IMAGE_PACKS_DIR = "imagesIcon";
    private static final String BUTTONS_PRESSED_SUFFIX = "_press";

    private static final String TAG = GraffitiActivity.class.getSimpleName();
    /**
     * Built from the class name so the extra key cannot clash with other keys, e.g.
     * "com.Brarevio.GraffitiActivity.packFolderKey".
     */
    static final String PACK_FOLDER_KEY = GraffitiActivity.class.getName() + ".packFolderKey";

    /**
     * Request codes let onActivityResult tell which child screen answered, so each child started
     * for a result has its own code.
     */
    private static final int STICKER_FROM_ASSETS_REQUEST_CODE = 0;
    private static final int USER_IMG_FROM_STORAGE_CODE = 1;
    private static final int PATTERN_FROM_ASSETS_REQUEST_CODE = 2;
    private static final int BACKGRND_FROM_ASSETS_REQUEST_CODE = 3;

    /**
     * The same format goes to ExtStorage.getOutputPictureFile and to GraffitiView.saveImage for
     * both save and share.
     */
    private static final Bitmap.CompressFormat formatToSave = Bitmap.CompressFormat.JPEG;

    protected String textMessage;
    private final String SAVED_NUMBER_LEVEL = "saved_number";
    private SharedPreferences sPref;
    private Activity link;
    /**
     * Raw slider values. The canvas gets them with offsets (+2 step, +20 radius) at start-up and on
     * dialog OK.
     */
    private int thickness = 40, dispersibility = 4;
    private ViewFlipper viewflipper;
    private ImageButton eraserBtn, sprayOrBrushBtn, selectPatternBtn, saveBtn, shareBtn, textBtn, getBackImgFromBtn,
            pickerBtn, sprayBtnOpt, brushBtnOpt, showStickersCategoryBtn,
            confirmBtn, cancelBtn;
    private GraffitiView graffitiView;
    private Context context;
    private MediaPlayer musicPlayer;
    private int numberOfLevel = 0;
    /**
     * launchBackground holds the asset name from the launching intent until the first onResume
     * applies it and sets it to null. selectedImagePath keeps the file path of the last gallery
     * pick.
     */
    private String launchBackground, selectedImagePath = "";
    private int screenHeight;

    private final String ASSET_VALUE = "asset", ASSET_VALUE_PATTERN = "asset_pattern";
    /**
     * Last drawing mode other than the eraser, used when leaving eraser mode. The start value 1
     * matches no mode in drawerMode, but onCreate switches to spray (2) before any eraser use.
     */
    private int lastMode = 1;
    private Uri lastSavedImageMediaUri = null;
    private Dialog quitConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);
        context = this;
        // Restores the saved counter into numberOfLevel, 0 when nothing was stored.
        loadInfo();
        LinearLayout layout = (LinearLayout) findViewById(R.id.bannerPlaceholder);

        // banner placeholder keeps a 320x50 aspect ratio across the screen width
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // With integer arithmetic a screen 1080 px wide gives 1080 * 50 / 320 = 168 px, truncated
        // before Math.round sees it.
        int screenHeight = Math.round(dm.widthPixels * 50 / 320);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        layout.setLayoutParams(params);

        viewflipper = (ViewFlipper) findViewById(R.id.editor_viewflipper);
        // Panels slide in from the left and out to the right on every setDisplayedChild.
        viewflipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        viewflipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));

        selectPatternBtn = (ImageButton) findViewById(R.id.btnSelectPattern);
        selectPatternBtn.setOnClickListener(this);

        sprayOrBrushBtn = (ImageButton) findViewById(R.id.btnSprayOrBrush);
        sprayOrBrushBtn.setOnClickListener(this);

        sprayBtnOpt = (ImageButton) findViewById(R.id.btnSprayOpt);
        sprayBtnOpt.setOnClickListener(this);

        brushBtnOpt = (ImageButton) findViewById(R.id.btnBrushOpt);
        brushBtnOpt.setOnClickListener(this);

        eraserBtn = (ImageButton) findViewById(R.id.btnEraser);
        eraserBtn.setOnClickListener(this);

        getBackImgFromBtn = (ImageButton) findViewById(R.id.btnSelectBackImgFrom);
        getBackImgFromBtn.setOnClickListener(this);

        showStickersCategoryBtn = (ImageButton) findViewById(R.id.btnSelectSticker);
        showStickersCategoryBtn.setOnClickListener(this);

        textBtn = (ImageButton) findViewById(R.id.btnAddText);
        textBtn.setOnClickListener(this);

        saveBtn = (ImageButton) findViewById(R.id.btnSaveToGallery);
        saveBtn.setOnClickListener(this);

        shareBtn = (ImageButton) findViewById(R.id.btnShare);
        shareBtn.setOnClickListener(this);

        confirmBtn = (ImageButton) findViewById(R.id.btnConfirm);
        confirmBtn.setOnClickListener(this);

        cancelBtn = (ImageButton) findViewById(R.id.btnCancel);
        cancelBtn.setOnClickListener(this);

        // The canvas must be looked up before loadFromGallery and drawerMode, which both call into
        // it.
        graffitiView = (GraffitiView) findViewById(R.id.drawView);
        graffitiView.setAllForLevel();
        // The screenHeight used here is the local banner height computed above, e.g. 168 for a
        // 1080-pixel-wide screen.
        graffitiView.setScreenHeight(screenHeight);
        // Initial values go in with the same offsets as the dialog's OK: step 6, radius 60.
        graffitiView.setDrawStepAndRadius(dispersibility + 2, thickness + 20);

        loadFromGallery();
        addCategoryButtons();
        // Starting in spray mode also sets lastMode to SPRAY_MODE and shows the main panel. This
        // needs cancelBtn and viewflipper to be found first.
        drawerMode(SPRAY_MODE);
        // onCreate and onResume both send music extra 1 to the service. onPause and onStop send 2
        // and 3 unless OPEN_NEXT is set.
        startService(new Intent(this, BackMusicService.class).putExtra("music", 1));
        // Each lifecycle callback of this activity is also forwarded to the Wrapper singleton.
        Wrapper.getInstance(this).onCreate(this, savedInstanceState);
    }

    /**
     * Reads the asset background passed by the launching screen. When the extra is absent,
     * launchBackground stays null and the canvas keeps its default.
     */
    public void loadFromGallery() {
        Intent intent = getIntent();
        launchBackground = "";
        Log.v("MEM", "ext gall");
        try {
            // getStringExtra returns null when the key is absent, replacing the empty default.
            // onResume applies the same name again on the first resume and then clears it.
            launchBackground = intent.getStringExtra(ASSET_VALUE);
            if (launchBackground != null) {
                graffitiView.setBackgroundImageAssets(launchBackground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The annotation covers setBackground, which runs only on Jelly Bean and later. Older versions
     * take the setBackgroundDrawable branch.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addCategoryButtons() {
        LinearLayout addImageButtonsLayout = (LinearLayout) findViewById(R.id.add_image_layout);

        Resources resources = getResources();
        try {
            // Each name under imagesIcon can become one button. An IOException while listing
            // leaves the category panel without added buttons.
            String[] imagePacks = getAssets().list(IMAGE_PACKS_DIR);
            // One square LayoutParams of menu_panel_btn_size is shared by every added button.
            LayoutParams layoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.menu_panel_btn_size),
                    (int) getResources().getDimension(R.dimen.menu_panel_btn_size));

            for (int i = 0; i < imagePacks.length; i++) {
                // A StateListDrawable matches states in the order they are added. The pressed
                // state therefore goes in before WILD_CARD, which matches every state.
                StateListDrawable buttonDrawable = new StateListDrawable();
                final String packName = imagePacks[i];

                // getIdentifier returns 0 when no drawable has that name. For a pack named stars,
                // this looks up stars_press and then stars.
                int drawablePressedID = resources.getIdentifier(packName + BUTTONS_PRESSED_SUFFIX, "drawable", getPackageName());

                // A missing pressed drawable only drops the pressed look; the button is still
                // created if the normal drawable exists.
                if (drawablePressedID == 0) {
                    Log.d(TAG, packName + BUTTONS_PRESSED_SUFFIX + " drawable not found");
                } else {
                    Drawable drawablePressed = resources.getDrawable(drawablePressedID);
                    buttonDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
                }

                int drawableNormalID = resources.getIdentifier(packName, "drawable", getPackageName());

                // Without the normal drawable, no button is created for that pack at all.
                if (drawableNormalID == 0) {
                    Log.d(TAG, packName + " drawable not found");
                } else {
                    Drawable drawableNormal = resources.getDrawable(drawableNormalID);
                    buttonDrawable.addState(StateSet.WILD_CARD, drawableNormal);

                    Button addImageButton = new Button(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        addImageButton.setBackground(buttonDrawable);
                    } else {
                        addImageButton.setBackgroundDrawable(buttonDrawable);
                    }
                    addImageButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Set before starting the grid so that the pause and stop it causes
                            // skip the music extras.
                            OPEN_NEXT = true;
                            Intent intent = new Intent(GraffitiActivity.this, GridActivity.class);
                            // The grid receives the pack's asset path, e.g. imagesIcon/stars. It
                            // answers with IMAGE_PATH_KEY under STICKER_FROM_ASSETS_REQUEST_CODE.
                            intent.putExtra(PACK_FOLDER_KEY, IMAGE_PACKS_DIR + File.separator + packName);
                            startActivityForResult(intent, STICKER_FROM_ASSETS_REQUEST_CODE);
                        }
                    });

                    addImageButtonsLayout.addView(addImageButton, layoutParams);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private float getConvertedValue(int intVal) {
        return 0.5f * intVal;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("URI", "reqCode:" + requestCode + " resCode:" + resultCode);
        // Only RESULT_OK answers are handled. A cancelled child screen leaves the canvas and
        // panels as they were.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case STICKER_FROM_ASSETS_REQUEST_CODE:
                    // The sticker is added while the confirmation panel shows. There, btnConfirm
                    // calls graffitiView.confirm, and btnCancel or Back call graffitiView.cancel.
                    viewflipper.setDisplayedChild(CONFIRMATION_PANEL_ID);
                    graffitiView.addLayerFromAsset(data.getStringExtra(GridActivity.IMAGE_PATH_KEY));
                    break;
                case USER_IMG_FROM_STORAGE_CODE:
                    Uri selectedImageURI = data.getData();
                    // The content Uri from the picker is turned into a file path, which is kept in
                    // selectedImagePath and given to the canvas.
                    selectedImagePath = GalleryUtil.getPathFromImageMedia(getContentResolver(), selectedImageURI);
                    graffitiView.setBackgroundImageGallery(selectedImagePath);
                    break;
                case PATTERN_FROM_ASSETS_REQUEST_CODE:
                    String answer = data.getStringExtra(ASSET_VALUE_PATTERN);
                    // An empty pattern name leaves the current pattern and the pattern flag
                    // untouched.
                    if (!answer.equals("")) {
                        Log.d("URI", " pattern selected");
                        graffitiView.setNewPattern(answer);
                        // The flag is cleared only after a non-empty pattern name has been passed
                        // in.
                        graffitiView.setWithoutPattern(false);
                    }
                    break;
                case BACKGRND_FROM_ASSETS_REQUEST_CODE:
                    String newBack = data.getStringExtra(ASSET_VALUE);
                    Log.d("URI", " background selected");
                    graffitiView.setBackgroundImageAssets(newBack);
                    break;
                default:
                    break;
            }
        }
    }

    private void openGallery() {
        Log.d("URI", "external gallery!");
        // ACTION_PICK on the external images collection returns the chosen item's content Uri in
        // the result data, read under USER_IMG_FROM_STORAGE_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, USER_IMG_FROM_STORAGE_CODE);
    }

    private void openWalls() {
        Intent intent = new Intent(this, BackgroundGalleryActivity.class);
        startActivityForResult(intent, BACKGRND_FROM_ASSETS_REQUEST_CODE);
    }

    /**
     * Offers two sources for the background: the device gallery or the app's own wallpaper screen.
     * Each button sets OPEN_NEXT before starting its child activity and then closes the dialog.
     */
    private void openGalleryOrWalls() {
        final Dialog galleryDialog = new Dialog(this);
        galleryDialog.setTitle("Gallery");
        galleryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the inflated layout's own drawing show.
        galleryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.gallery, (ViewGroup) findViewById(R.id.rlayGallery));
        galleryDialog.setContentView(layout);
        ImageButton startGallery = (ImageButton) layout.findViewById(R.id.buttonGallery);
        ImageButton startWalls = (ImageButton) layout.findViewById(R.id.buttonWalls);

        startGallery.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                OPEN_NEXT = true;
                openGallery();
                galleryDialog.dismiss();
            }
        });

        startWalls.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                OPEN_NEXT = true;
                openWalls();
                galleryDialog.dismiss();
            }
        });
        galleryDialog.show();
    }

    /**
     * Saves the canvas to a new file and shares it only after the media scan reports a content
     * Uri, because the share intent carries that Uri rather than a file path. When saveImage
     * returns false, the new file is deleted. Any exception shows the same apology toast.
     */
    private void shareImage() {
        try {
            final File file = ExtStorage.getOutputPictureFile(getString(R.string.app_name), formatToSave);
            boolean saved = graffitiView.saveImage(file, formatToSave);
            if (saved) {
                GalleryUtil.addPic(GraffitiActivity.this, file,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                lastSavedImageMediaUri = uri;
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/*");
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(Intent.createChooser(share, "Share image"));
                            }
                        });
            } else {
                Toast.makeText(this, R.string.something_went_wrong_sorry_message, Toast.LENGTH_SHORT).show();
                file.delete();
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.something_went_wrong_sorry_message, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same save path as shareImage, but shows its toast right away instead of waiting
     * for the scan. The toast names only the parent folder and the file, e.g. folder/name.jpg.
     * Exceptions show no_file_created_message instead of the apology.
     */
    private void saveImage() {
        try {
            final File file = ExtStorage.getOutputPictureFile(getString(R.string.app_name), formatToSave);
            boolean saved = graffitiView.saveImage(file, formatToSave);
            if (saved) {
                GalleryUtil.addPic(GraffitiActivity.this, file,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                lastSavedImageMediaUri = uri;
                            }
                        });
                Toast.makeText(this, getString(R.string.image_was_saved_message,
                        file.getParentFile().getName() + File.separator + file.getName()), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.something_went_wrong_sorry_message, Toast.LENGTH_SHORT).show();
                file.delete();
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.no_file_created_message, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    /**
     * Asks for text in a dialog. OK passes a non-blank, trimmed text to the canvas and clears its
     * no-text flag, while blank input or Cancel leave the canvas as it was.
     */
    public void setText() {
        final Dialog TextDialog = new Dialog(this);
        TextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.add_text, (ViewGroup) findViewById(R.id.layAddText));

        TextDialog.setContentView(layout);

        TextView view = (TextView) layout.findViewById(R.id.yourTextTtl);
        final EditText ed = (EditText) layout.findViewById(R.id.editText1);
        Button dialogButtonOK = (Button) layout.findViewById(R.id.buttonSaveThickness);
        Button dialogButtonCancel = (Button) layout.findViewById(R.id.buttonCancelThickness);

        dialogButtonOK.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String tmp = ed.getText().toString();
                // Trimming comes before the blank check and the padding, so input "  Hi " becomes
                // "Hi" and then "Hi  ".
                tmp = tmp.trim();
                // & evaluates both sides. Text made only of spaces trims to "" and is ignored.
                if ((ed.getText() != null) & !(tmp.equals(""))) {
                    textMessage = tmp;
                    // text is padded to at least four characters
                    while (textMessage.length() < 4) {
                        textMessage += " ";
                    }
                    graffitiView.setUpTextParam(textMessage);
                    graffitiView.setWithoutTextSet(false);
                }
                TextDialog.dismiss();
            }
        });
        dialogButtonCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TextDialog.dismiss();
            }
        });
        TextDialog.show();

    }

    /**
     * Opens the brush settings dialog shared by the spray and brush options. isSpray only decides
     * which mode OK switches to.
     */
    public void setDrawerParam(final boolean isSpray) {
        final Dialog DrawerDialog = new Dialog(this);
        DrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DrawerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Kept in a field so the colour listeners below can move the selection mark inside this
        // dialog.
        drawerDialogLayout = inflater.inflate(R.layout.thickness, (ViewGroup) findViewById(R.id.layAddText));
        DrawerDialog.setContentView(drawerDialogLayout);

        // Shows the mark of the last chosen colour. lastColorTag outlives each dialog, so
        // reopening shows the previous pick.
        setCurrentColorMark(drawerDialogLayout);
        Button dialogButtonOK = (Button) drawerDialogLayout.findViewById(R.id.buttonSaveThickness);
        Button dialogButtonCancel = (Button) drawerDialogLayout.findViewById(R.id.buttonCancelThickness);
        // The dispersion row is hidden, so dispersibility keeps its current value (4 at start) and
        // only thickness is changed in this dialog.
        drawerDialogLayout.findViewById(R.id.dispers_ttl).setVisibility(View.GONE);
        drawerDialogLayout.findViewById(R.id.seekbarDispersibility).setVisibility(View.GONE);

        SeekBar dialogSeekBarThickness = (SeekBar) drawerDialogLayout.findViewById(R.id.seekbarThickness);
        // Progress is set before the listeners are attached, so these calls do not write back into
        // the fields. Thickness runs 0 to 100, so the radius sent on OK runs 20 to 120.
        dialogSeekBarThickness.setMax(100);
        dialogSeekBarThickness.setProgress(thickness);

        SeekBar dialogSeekBarDispersibility = (SeekBar) drawerDialogLayout.findViewById(R.id.seekbarDispersibility);
        // Dispersion runs 0 to 10, giving a step of 2 to 12 on OK.
        dialogSeekBarDispersibility.setMax(10);
        dialogSeekBarDispersibility.setProgress(dispersibility);


        dialogButtonOK.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Both values are sent with their offsets, e.g. thickness 40 and dispersibility 4
                // give step 6 and radius 60.
                graffitiView.setDrawStepAndRadius(dispersibility + 2, thickness + 20);
                drawerMode(isSpray ? SPRAY_MODE : BRUSH_MODE);
                viewflipper.setDisplayedChild(MAIN_PANEL_ID);
                DrawerDialog.dismiss();
            }
        });
        // Cancel only closes the dialog. Slider moves already stored in the fields reach the
        // canvas with the next OK.
        dialogButtonCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DrawerDialog.dismiss();
            }
        });
        dialogSeekBarThickness.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The field follows the slider as it moves; the canvas sees the value only on OK.
                thickness = progress;
            }
        });
        dialogSeekBarDispersibility.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dispersibility = progress;
            }
        });
        ImageButton red = (ImageButton) drawerDialogLayout.findViewById(R.id.buttonRed);
        ImageButton blue = (ImageButton) drawerDialogLayout.findViewById(R.id.buttonBlue);
        ImageButton yellow = (ImageButton) drawerDialogLayout.findViewById(R.id.buttonYellow);
        ImageButton white = (ImageButton) drawerDialogLayout.findViewById(R.id.buttonWhite);
        ImageButton black = (ImageButton) drawerDialogLayout.findViewById(R.id.buttonBlack);
        ImageButton purple = (ImageButton) drawerDialogLayout.findViewById(R.id.buttonPurple);
        ImageButton green = (ImageButton) drawerDialogLayout.findViewById(R.id.buttonGreen);
        ImageButton cyan = (ImageButton) drawerDialogLayout.findViewById(R.id.buttonCyan);
        // Each colour button sets the canvas colour at once, even if the dialog is then cancelled,
        // and moves the mark to that button's tag.
        red.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                graffitiView.setColor(Color.RED);
                changeColor(drawerDialogLayout, v);
            }
        });
        blue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                graffitiView.setColor(Color.BLUE);
                changeColor(drawerDialogLayout, v);
            }
        });
        yellow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                graffitiView.setColor(Color.YELLOW);
                changeColor(drawerDialogLayout, v);
            }
        });
        white.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                graffitiView.setColor(Color.WHITE);
                changeColor(drawerDialogLayout, v);
            }
        });
        black.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                graffitiView.setColor(Color.BLACK);
                changeColor(drawerDialogLayout, v);
            }
        });
        purple.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The purple button sets Color.MAGENTA.
                graffitiView.setColor(Color.MAGENTA);
                changeColor(drawerDialogLayout, v);
            }
        });
        green.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                graffitiView.setColor(Color.GREEN);
                changeColor(drawerDialogLayout, v);
            }
        });
        cyan.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                graffitiView.setColor(Color.CYAN);
                changeColor(drawerDialogLayout, v);
            }
        });
        DrawerDialog.show();
    }

    /**
     * Layout of the most recent settings dialog, read by the colour listeners when they are
     * clicked.
     */
    View drawerDialogLayout;
    /**
     * Tag of the last chosen colour button. Its mark view carries the same text plus "Mark", e.g.
     * "red" and "redMark".
     */
    private String lastColorTag = "red";

    /**
     * Hides the red mark first, then shows the last colour's mark. With lastColorTag "blue" only
     * blueMark is visible; with "red" it is hidden and shown again.
     */
    private void setCurrentColorMark(View dialogLayout) {
        dialogLayout.findViewWithTag("redMark").setVisibility(View.GONE);
        dialogLayout.findViewWithTag(lastColorTag + "Mark").setVisibility(View.VISIBLE);
    }

    /**
     * The old mark is hidden before the new tag is read, because lastColorTag still names the old
     * colour at that point. Each colour button's tag needs a matching "<tag>Mark" view in the
     * dialog.
     */
    private void changeColor(View dialogLayout, View colorButton) {
        dialogLayout.findViewWithTag(lastColorTag + "Mark").setVisibility(View.GONE);
        lastColorTag = colorButton.getTag().toString();
        dialogLayout.findViewWithTag(lastColorTag + "Mark").setVisibility(View.VISIBLE);
    }

    /**
     * Increments the counter and stores it in this activity's own preferences. commit writes the
     * value before returning.
     */
    private void saveInfo() {
        sPref = GraffitiActivity.this.getPreferences(MODE_PRIVATE);
        Editor ed = sPref.edit();
        numberOfLevel++;
        ed.putInt(SAVED_NUMBER_LEVEL, numberOfLevel);
        ed.commit();
    }

    /**
     * Reads the counter back from the same per-activity preferences, 0 if nothing has been saved.
     */
    private void loadInfo() {
        sPref = GraffitiActivity.this.getPreferences(MODE_PRIVATE);
        numberOfLevel = sPref.getInt(SAVED_NUMBER_LEVEL, 0);
    }

    private void copyImagesFromAssetsToSD() {
        AssetManager assetManager = getAssets();
        String sdPath = Environment.getExternalStorageDirectory().toString() + "/graffiti/";
        File folder = new File(sdPath);
        folder.mkdirs();
        boolean wasError = false;
        for (int i = 1; i <= 11; i++) {
            try {
                String filename = "pic" + Integer.toString(i) + ".jpg";
                InputStream in = assetManager.open("backgrounds/" + filename);
                OutputStream out = new FileOutputStream(sdPath + filename);
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (Exception e) {
                wasError = true;
                e.printStackTrace();
            }
        }
        if (!wasError) {
            saveInfo();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the bytes read each time so a
     * short last chunk adds nothing extra. The caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void openPatterns() {
        Intent intent = new Intent(this, PatternGalleryActivity.class);
        startActivityForResult(intent, PATTERN_FROM_ASSETS_REQUEST_CODE);
    }

    /**
     * Also chooses the panel and whether Cancel shows. The eraser is not stored in lastMode, so
     * Confirm or Back can return to spray or brush. It also hides Cancel, so only Confirm or Back
     * leave it. An ID with no case, such as the initial lastMode 1, changes nothing.
     */
    private void drawerMode(int modeID) {
        switch (modeID) {
            case ERASER_MODE:
                graffitiView.setEraserMode(true);
                graffitiView.setSprayMode(false);
                graffitiView.setBrushMode(false);
                cancelBtn.setVisibility(View.GONE);
                viewflipper.setDisplayedChild(CONFIRMATION_PANEL_ID);
                break;
            case SPRAY_MODE:
                lastMode = modeID;
                graffitiView.setEraserMode(false);
                graffitiView.setSprayMode(true);
                graffitiView.setBrushMode(false);
                cancelBtn.setVisibility(View.VISIBLE);
                viewflipper.setDisplayedChild(MAIN_PANEL_ID);
                break;
            case BRUSH_MODE:
                lastMode = modeID;
                graffitiView.setEraserMode(false);
                graffitiView.setSprayMode(false);
                graffitiView.setBrushMode(true);
                cancelBtn.setVisibility(View.VISIBLE);
                viewflipper.setDisplayedChild(MAIN_PANEL_ID);
                break;
            default:
                break;
        }
    }

    private void manageMusic() {
        musicPlayer = new MediaPlayer();
        if (musicPlayer.isPlaying()) {
            if (musicPlayer != null)
                musicPlayer.stop();
        }

        try {
            musicPlayer.reset();
            AssetFileDescriptor afd = getAssets().openFd("mfx/graffiti-creator-music.ogg");
            musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            musicPlayer.prepare();
            musicPlayer.start();
            musicPlayer.setLooping(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True while leaving for a child screen or finishing, so that onPause and onStop skip service
     * extras 2 and 3. onResume resets it, so each setting covers one departure.
     */
    boolean OPEN_NEXT = false;

    @Override
    protected void onResume() {
        super.onResume();
        OPEN_NEXT = false;
        // The launch background is applied on the first resume only, so a background picked later
        // stays.
        if (launchBackground != null) {
            graffitiView.setBackgroundImageAssets(launchBackground);
            launchBackground = null;
        }
        // From here sPref points at the UDATA preferences file rather than the activity's own file
        // read in loadInfo.
        sPref = getSharedPreferences("UDATA", MODE_PRIVATE);
        startService(new Intent(this, BackMusicService.class).putExtra("music", 1));
        Wrapper.getInstance(this).onResume(this);
    }

    protected void onPause() {
        // Wrapper is told before super.onPause here, and before super.onStop in onStop.
        Wrapper.getInstance(this).onPause(this);
        super.onPause();
        Log.d("BACK", "on Pause: OPEN_NEXT= " + OPEN_NEXT + " - " + !OPEN_NEXT);
        // When a child screen was opened or finishing was confirmed, OPEN_NEXT is true and no
        // extra is sent.
        if (!OPEN_NEXT)
            startService(new Intent(this, BackMusicService.class).putExtra("music", 2));
    }

    protected void onStop() {
        Wrapper.getInstance(this).onStop(this);
        if (!OPEN_NEXT)
            startService(new Intent(this, BackMusicService.class).putExtra("music", 3));
        super.onStop();
    }

    private void soundStateCheck() {
        manageMusic();
        if (!sPref.getBoolean("soundOn", true))
            musicPlayer.stop();
    }

    private void prepareQuitConfirmationDialog() {
        quitConfirmation = new Dialog(GraffitiActivity.this);
        quitConfirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        quitConfirmation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        quitConfirmation.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.quit_confirm_dialog, (ViewGroup) findViewById(R.id.quit_dialog));
        quitConfirmation.setContentView(layout);
        layout.findViewById(R.id.confirmYes).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                quitConfirmation.dismiss();
                GraffitiActivity.super.onBackPressed();
            }
        });
        layout.findViewById(R.id.confirmNo).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                quitConfirmation.dismiss();
            }
        });
    }

    /**
     * Yes sets OPEN_NEXT and finishes through the base onBackPressed, bypassing this class's
     * override. No only cancels the dialog.
     */
    private void showConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        OPEN_NEXT = true;
                        GraffitiActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Wrapper sees every Back press before the panel logic runs.
        Wrapper.getInstance(this).onBackPressed(this);
        Log.d("BACK", "on Back: OPEN_NEXT= " + OPEN_NEXT);
        // Back goes one level up. From a sub-panel it returns to the main panel, and only on the
        // main panel does it ask before finishing.
        switch (viewflipper.getDisplayedChild()) {
            case MAIN_PANEL_ID:
                // OPEN_NEXT is set only when the user confirms, so the pause and stop after
                // finishing skip the music extras.
                showConfirmationDialog();
                break;
            case CATEGORY_BTNS_PANEL_ID:
                viewflipper.setDisplayedChild(MAIN_PANEL_ID);
                break;
            case CONFIRMATION_PANEL_ID:
                // Back on the confirmation panel discards like Cancel does. When the eraser was
                // active, it also restores the last spray or brush mode.
                graffitiView.cancel();
                viewflipper.setDisplayedChild(MAIN_PANEL_ID);
                if (graffitiView.getEraserModeStatus())
                    drawerMode(lastMode);
                break;
            case SPRAYorBRUSH_PANEL_ID:
                viewflipper.setDisplayedChild(MAIN_PANEL_ID);
                break;
            default:
                // Any other displayed index finishes without asking, with OPEN_NEXT set first.
                OPEN_NEXT = true;
                super.onBackPressed();
                break;
        }
        Log.d("BACK", "on Back: OPEN_NEXT= " + OPEN_NEXT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSprayOrBrush:
                viewflipper.setDisplayedChild(SPRAYorBRUSH_PANEL_ID);
                break;
            case R.id.btnEraser:
                drawerMode(ERASER_MODE);
                break;
            case R.id.btnSelectPattern:
                // Set before starting the pattern gallery so the pause it causes skips the music
                // extras.
                OPEN_NEXT = true;
                openPatterns();
                break;
            case R.id.btnSelectSticker:
                viewflipper.setDisplayedChild(CATEGORY_BTNS_PANEL_ID);
                break;
            case R.id.btnSelectBackImgFrom:
                openGalleryOrWalls();
                break;
            case R.id.btnSaveToGallery:
                saveImage();
                break;
            case R.id.btnAddText:
                setText();
                break;
            case R.id.btnShare:
                shareImage();
                break;
            case R.id.btnConfirm:
                // In eraser mode Confirm only returns to lastMode and does not call
                // graffitiView.confirm. Otherwise it commits and shows the main panel.
                if (graffitiView.getEraserModeStatus()) {
                    drawerMode(lastMode);
                } else {
                    graffitiView.confirm();
                    viewflipper.setDisplayedChild(MAIN_PANEL_ID);
                }
                break;
            case R.id.btnCancel:
                // Cancel drops the added sticker and reopens the category panel so that another
                // pack can be picked.
                graffitiView.cancel();
                viewflipper.setDisplayedChild(CATEGORY_BTNS_PANEL_ID);
                break;
            case R.id.btnSprayOpt:
                setDrawerParam(true);
                break;
            case R.id.btnBrushOpt:
                setDrawerParam(false);
                break;
        }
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
