/*
 * Shows a panorama in an OpenGL view and lets the user switch variations, blend day and night
 * layers, steer the camera by touch or sensor, and like, save or inspect the item. Long-lived
 * state is kept in a retained StateFragment: the descriptor, loader, camera input, async context,
 * loaded panorama and texture manager. onCreate builds that state only when no fragment exists
 * yet, and on every creation binds the fresh views to it. The loader reads a local file when a
 * path is given or the item is already downloaded, and fetches online otherwise. loadVariation
 * passes that loader to PanoramaLoadHelper, whose success callback hands the panorama to the
 * renderer.
 */
package com.zalreto.panorama;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.zalreto.LikesHelper;
import com.zalreto.WebApiAccessor;
import com.zalreto.controls.OnlineItemInfoDialog;
import com.zalreto.controls.VariationsListControl;
import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.downloads.DownloadStartInfo;
import com.zalreto.downloads.LocalItemDescriptor;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.gl.GLSurfaceViewActionDispatcher;
import com.zalreto.gl.TexturesManager;
import com.zalreto.gl.math.Float3;
import com.zalreto.panorama.loader.CouldNotParseXmlException;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.panorama.loader.PanoramaDescriptor;
import com.zalreto.panorama.loader.PanoramaLoadHelper;
import com.zalreto.panorama.loader.PanoramaLoader;
import com.zalreto.panorama.loader.PanoramaVariationDescriptor;
import com.zalreto.panorama.loader.UnexpectedFileUuidException;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.input.CameraInput;
import com.zalreto.utils.io.TempFilesContext;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PanoramaActivity
        extends FragmentActivity
        implements CameraInput.CameraInputListener, GlRenderer.LoadingListener {
    private static final String LOG_TAG = PanoramaActivity.class.getName();
    /**
     * Fraction of the screen width given to the variations panel; a 1080 px wide screen gives a
     * 216 px panel.
     */
    private static final double VARIATION_BAR_WIDTH_MULTIPLIER = 0.2;

    /**
     * Every slider change passes the raw progress value to the renderer as the day layer's
     * opacity, then asks for a new frame.
     */
    private SeekBar.OnSeekBarChangeListener onDayNightProgressChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            renderer.setDayOpacity(progress);
            renderer.requestRender();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private VariationsListControl variationsControl;

    /**
     * A variation is reloaded only when its index differs from the stored selection, so tapping
     * the current one does nothing.
     */
    private AdapterView.OnItemClickListener onVariationClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
            PanoramaVariationDescriptor descriptor = (PanoramaVariationDescriptor) parent.getItemAtPosition(position);
            if (descriptor.getIndex() != state.selectedVariation) {
                state.selectedVariation = descriptor.getIndex();
                loadVariation(state.selectedVariation);
            }
        }
    };

    private GLSurfaceView glSurfaceView;
    private View progressIndicatorSmall;
    private GlRenderer renderer;
    private StateFragment state;
    private ImageButton likeButton;
    private View buttonSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginHelper.currentActivity = this;

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                                     | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN
                                     | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.panorama_activity);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.glView);
        renderer = new GlRenderer(glSurfaceView);
        renderer.setLoadingListener(this);
        glSurfaceView.setRenderer(renderer);

        progressIndicatorSmall = findViewById(R.id.progressIndicatorSmall);
        likeButton = (ImageButton) findViewById(R.id.buttonLike);

        // Both control groups start hidden until the descriptor and the panorama show whether they
        // apply.
        showVariationsControls(false);
        showDayNightControls(false);

        FragmentManager manager = getSupportFragmentManager();
        // The retained fragment outlives configuration changes; a null result means first
        // creation, so only then are the intent extras read and loading started.
        state = (StateFragment) manager.findFragmentByTag("state");

        if (state == null) {
            state = new StateFragment();
            manager.beginTransaction().add(state, "state").commit();

            Intent intent = getIntent();
            TempFilesContext previouslyCreatedFiles = (TempFilesContext) intent.getSerializableExtra("files");
            state.descriptor = intent.getParcelableExtra("descriptor");
            state.password = intent.getStringExtra("password");
            state.path = intent.getStringExtra("path");
            state.itemInfo = intent.getParcelableExtra("item_info");
            state.previewLink = intent.getStringExtra("previewLink");
            state.liked = intent.getBooleanExtra("liked", false);

            state.cameraInput = new CameraInput(this);
            state.webApiAsyncContext = new AsyncContext();

            // With no path passed in, a downloaded copy of the item is preferred over the network;
            // itemInfo must be present in the intent here.
            if (state.path == null && LocalItemsManager.getInstance().isItemDownloaded(state.itemInfo.id)) {
                LocalItemDescriptor item = LocalItemsManager.getInstance().getLocalItem(state.itemInfo.id);
                state.path = item.getPath();
            }

            if (state.path != null) {
                // A file that cannot be read is logged, and the viewer closes with a message.
                try {
                    LocalPanoramaLoader localLoader = new LocalPanoramaLoader(state.path);
                    state.loader = localLoader;
                    state.descriptor = localLoader.getDescriptor();
                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, "", e);
                } catch (UnexpectedFileUuidException e) {
                    Log.e(LOG_TAG, "", e);
                } catch (CouldNotParseXmlException e) {
                    Log.e(LOG_TAG, "", e);
                }
                // The loader stays null only if one of the exceptions above was caught; finish and
                // return skip the rest of setup.
                if (state.loader == null) {
                    ToastNotifier.showMessage(getApplicationContext(), getString(R.string.variation_load_fail));
                    finish();
                    return;
                }
            } else {
                // The online loader reuses the temp files the preloader already created, passed in
                // the "files" extra.
                WebApiAccessor accessor = new WebApiAccessor(getApplicationContext(), state.webApiAsyncContext);
                state.loader = new OnlinePanoramaLoader(state.itemInfo.id,
                                                        state.password,
                                                        state.descriptor,
                                                        accessor,
                                                        previouslyCreatedFiles);
            }
            // The variations toggle appears only when there are at least two variations; the first
            // one is loaded straight away.
            showVariationsControls(state.descriptor.getVariations().length > 1);
            loadVariation(0);
        }
        // The camera input outlives the activity, so its listener, touch view and display rotation
        // are rebound to the new activity and view each time.
        state.cameraInput.setListener(this);
        state.cameraInput.setTouchView(glSurfaceView);
        state.cameraInput.setOrientation(getWindowManager().getDefaultDisplay().getRotation());
        renderer.setZoom(state.cameraInput.getZoom());

        // The sensor toggle is hidden on devices whose camera input reports no usable sensor.
        if (!state.cameraInput.isSensorAvailable()) {
            findViewById(R.id.checkBoxSensor).setVisibility(View.GONE);
        } else {
            findViewById(R.id.checkBoxSensor).setVisibility(View.VISIBLE);
        }

        SeekBar dayNightSeekBar = (SeekBar) findViewById(R.id.seekBar);
        dayNightSeekBar.setOnSeekBarChangeListener(onDayNightProgressChangeListener);

        variationsControl = (VariationsListControl) findViewById(R.id.variationsControl);
        configureVariationBarWidth();

        // Items with an id of zero or less get no like button at all.
        if (state.itemInfo.id <= 0) {
            likeButton.setVisibility(View.GONE);
        } else if (state.liked) {
            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.liked));
        }

        variationsControl.setOnItemClickListener(onVariationClickedListener);

        buttonSave = findViewById(R.id.buttonSave);
        // Save is offered only when the item is neither downloaded nor being downloaded.
        if (LocalItemsManager.getInstance().isItemDownloadedOrDownloading(state.itemInfo.id)) {
            buttonSave.setVisibility(View.GONE);
        } else {
            buttonSave.setVisibility(View.VISIBLE);
        }

        // The list view is new on each creation, so it is refilled from the retained descriptor
        // every time.
        variationsControl.setLoader(state.loader);
        for (PanoramaVariationDescriptor variation : state.descriptor.getVariations()) {
            variationsControl.addItem(variation);
        }

        // After recreation, an already loaded panorama is shown again without reloading it.
        if (state.panorama != null) {
            renderer.setPanorama(state.panorama);
            showDayNightControls(state.panorama.NightCube != null);
        }
        // The texture manager was bound to the old view's dispatcher; rebinding sends its GL work
        // to the current view.
        if (state.textureManager != null) {
            state.textureManager.setGlThreadDispatcher(new GLSurfaceViewActionDispatcher(glSurfaceView));
        }
    }

    /**
     * Sets the variations panel width to the multiplier times the display width in pixels.
     */
    private void configureVariationBarWidth() {
        FrameLayout.LayoutParams barLayoutParams = (FrameLayout.LayoutParams) findViewById(R.id.variationsPanel)
                .getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        barLayoutParams.width = (int) (VARIATION_BAR_WIDTH_MULTIPLIER * screenWidth);
        findViewById(R.id.variationsPanel).setLayoutParams(barLayoutParams);
    }

    /**
     * Cancels pending work on the shared async context, drops the current textures and starts
     * loading the given variation. The spinner shown here is hidden when the renderer reports 100
     * percent or when the load fails.
     */
    private void loadVariation(final int index) {
        state.webApiAsyncContext.cancel();
        progressIndicatorSmall.setVisibility(View.VISIBLE);

        renderer.unloadTextures();
        state.textureManager = PanoramaLoadHelper.load(
                state.webApiAsyncContext,
                new GLSurfaceViewActionDispatcher(glSurfaceView),
                state.loader,
                index,
                state.descriptor,
                new Action<Panorama>() {
                    @Override
                    public void run(Panorama argument) {
                        // Kept in the fragment so a recreated activity can show it without
                        // reloading. It is shown by the activity that holds the fragment now,
                        // which after a rotation is not the one that started the load.
                        state.panorama = argument;
                        PanoramaActivity activity = state.getActivity() != null ? (PanoramaActivity) state.getActivity() : PanoramaActivity.this;
                        activity.renderer.setPanorama(argument);
                        activity.showDayNightControls(argument.NightCube != null);
                    }
                },
                new Action<Exception>() {
                    @Override
                    public void run(Exception argument) {
                        // The error callback logs the variation index, hides the spinner and tells
                        // the user the variation could not load.
                        Log.e(LOG_TAG, "Error during variation loading: " + index, argument);
                        progressIndicatorSmall.setVisibility(View.GONE);
                        ToastNotifier.showMessage(getApplicationContext(), getString(R.string.variation_load_fail));
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GLSurfaceView must be told about resume and pause so it can restart or stop its render
        // thread.
        glSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        glSurfaceView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Textures are released when the activity is destroyed.
        renderer.unloadTextures();
    }

    @Override
    public void onCameraMove(final Float3 rotation, final float angleOfView) {
        // Renderer state is changed on the GL thread through queueEvent, so it is not changed
        // while a frame is being drawn.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setOrientation(rotation);
                renderer.setZoom(angleOfView);
                renderer.requestRender();
            }
        });
    }

    public void onCheckBoxDayNightClick(View checkBox) {
        showDayNightSlider(((CheckBox) checkBox).isChecked());
    }

    /**
     * Each call unchecks the toggle and closes the slider, so a newly loaded panorama starts with
     * the slider hidden. INVISIBLE keeps the toggle's layout space.
     */
    private void showDayNightControls(boolean visible) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxDayNight);

        checkBox.setChecked(false);
        showDayNightSlider(false);
        if (visible) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same reset as the day/night controls, but GONE frees the toggle's layout space when it is
     * not needed.
     */
    private void showVariationsControls(boolean visible) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxVariations);

        checkBox.setChecked(false);
        showVariationsPanel(false);
        if (visible) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    private void showDayNightSlider(boolean visible) {
        ViewGroup sliderGroup = (ViewGroup) findViewById(R.id.dayNight);

        if (visible) {
            sliderGroup.setVisibility(View.VISIBLE);
        } else {
            sliderGroup.setVisibility(View.INVISIBLE);
        }
        // Raises the slider group to the top of its parent's drawing order so it draws above its
        // siblings.
        sliderGroup.bringToFront();
        sliderGroup.invalidate();
    }

    public void onCheckBoxVariationsClick(View checkBox) {
        showVariationsPanel(((CheckBox) checkBox).isChecked());
    }

    private void showVariationsPanel(boolean visible) {
        View panel = findViewById(R.id.variationsPanel);

        if (visible) {
            panel.setVisibility(View.VISIBLE);
        } else {
            panel.setVisibility(View.INVISIBLE);
        }
    }

    public void onCheckBoxSensorClick(View view) {
        CheckBox checkBox = (CheckBox) view;
        state.cameraInput.useSensor(checkBox.isChecked());
    }

    public void onButtonInfoClick(View view) {
        Zalreto360ItemInfo info = Zalreto360ItemInfo.fromPanoramaDescriptor(state.descriptor, state.itemInfo.id);

        FragmentManager manager = getSupportFragmentManager();
        OnlineItemInfoDialog dialog = new OnlineItemInfoDialog();

        dialog.setInfo(info);
        dialog.show(manager, null);
    }

    public void onButtonLikeClick(View view) {
        // The like is sent only once requireLogin runs the callback. It posts the like, records it
        // in LikesHelper and switches the icon to the liked drawable.
        LoginHelper.instance.requireLogin(new Runnable() {
            @Override
            public void run() {
                WebApiAccessor accessor = new WebApiAccessor(PanoramaActivity.this, new AsyncContext());
                accessor.likeItem(state.itemInfo.id);
                LikesHelper.instance.setLike(state.itemInfo.id);
                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.liked));
            }
        });
    }

    /**
     * Save is hidden before the download starts, so a second tap cannot start it twice.
     */
    public void onButtonSaveClick(View view) {

        buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setVisibility(View.GONE);

        try {
            Zalreto360ItemInfo info = Zalreto360ItemInfo.fromPanoramaDescriptor(state.descriptor, state.itemInfo.id);
            DownloadStartInfo startInfo = new DownloadStartInfo(info, state.password, state.previewLink);

            LocalItemsManager manager = LocalItemsManager.getInstance();
            manager.startDownloading(startInfo);
        } catch (IOException e) {
            Log.e(LOG_TAG, "", e);
            // Nothing started, so save is offered again.
            buttonSave.setVisibility(View.VISIBLE);
            ToastNotifier.showMessage(getApplicationContext(), getString(R.string.network_error));
        }
    }

    /**
     * The renderer may call this off the UI thread, so the view change is posted to it. Values
     * below 100 show the spinner; 100 or more hide it.
     */
    @Override
    public void onLoadingProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (percent < 100) {
                    progressIndicatorSmall.setVisibility(View.VISIBLE);
                } else {
                    progressIndicatorSmall.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fragment with no UI that holds everything that must survive the activity being recreated.
     */
    public static class StateFragment extends Fragment {
        public PanoramaDescriptor descriptor;
        public PanoramaLoader loader;
        public String password;
        public String path;
        public Zalreto360ItemInfo itemInfo;
        /**
         * -1 means no variation has been picked from the list yet.
         */
        private int selectedVariation = -1;
        public Panorama panorama;
        public TexturesManager textureManager;
        public CameraInput cameraInput;
        public AsyncContext webApiAsyncContext;
        public String previewLink;
        public boolean liked;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps these fields across configuration changes instead of
            // recreating the fragment.
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Runs only when the fragment is finally destroyed, not on rotation, and cancels
            // pending web work.
            webApiAsyncContext.cancel();
        }
    }
}
