/*
 * Hosts the gallery's navigation drawer of downloaded, online, user, downloading and help lists,
 * and drives the action bar menu for whichever fragment is shown. Drawer navigation passes through
 * updateFilterables, which records the shown fragment in the static state as the target of the
 * type-filter and sort menus, and those menus read and write that target. Login events from
 * LoginHelper add or remove per-album drawer entries under My Items and toggle the logout item.
 * Search submissions reuse one search-results entry, and the QR item asks for camera permission
 * before starting the ZXing scanner, whose result comes back through onActivityResult.
 */
package com.zalreto.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zalreto.OnlineItemType;
import com.zalreto.OnlineItemsSortType;
import com.zalreto.PostQRScanHelper;
import com.zalreto.UserAlbumInfo;
import com.zalreto.WebApiAccessor;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.alpha.Function;
import com.zalreto.utils.android.DialogsHelper;
import com.zalreto.utils.android.FragmentNavigationDrawer;
import com.zalreto.utils.android.FragmentNavigationItem;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.CancellationToken;
import com.zalreto.utils.tasks.SimpleCancellable;
import com.zalreto360.android.R;

/**
 * Implements the login callbacks so LoginHelper can show its dialog here and report logins and
 * logouts, plus the drawer, search view and action bar navigation listeners.
 */
public class GalleryActivity extends AppCompatActivity
        implements LoginHelper.LoginUiProvider, LoginHelper.LoginListener, SearchView.OnQueryTextListener, ActionBar.OnNavigationListener, FragmentNavigationDrawer.NavigationListener {
    /**
     * Request code for camera permission requests; onRequestPermissionsResult acts only on this
     * code.
     */
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private final static String CAMERA_PERMISSION_NAME = android.Manifest.permission.CAMERA;
    private static final String LOG_TAG = GalleryActivity.class.getName();
    /**
     * Static, so it outlives any one activity instance; holds the fragment that the type and sort
     * menu items act on.
     */
    public static GlobalState state = new GlobalState();
    private FragmentNavigationDrawer dlDrawer;
    private FragmentNavigationItem navigationItemLocal;
    private FragmentNavigationItem navigationItemHelp;
    private FragmentNavigationItem navigationItemOnlineItems;
    private FragmentNavigationItem navigationItemMyItems;
    /**
     * Null until the first search is submitted; later searches reuse the same drawer entry.
     */
    private FragmentNavigationItem searchResultsNavItem;
    private ActionBar actionBar;
    private FragmentNavigationItem navigationItemDownloading;
    /**
     * Set when the QR item had to request camera permission, so a grant then opens the scanner;
     * cleared by startQRActivity.
     */
    private boolean _startQRActivityOnPermissionGrant;
    /**
     * Captured in onCreateOptionsMenu and used by onNewIntent and onQueryTextSubmit.
     */
    private SearchView searchView;
    String[] permissions = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA};
    /**
     * Time in milliseconds of the last back press that showed the exit prompt; zero at start.
     */
    long lastPress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener and the static UI hooks make this activity receive login events and host
        // the login dialog.
        LoginHelper.instance.addListener(this);
        LoginHelper.uiProvider = this;
        LoginHelper.currentActivity = this;
        setContentView(R.layout.gallery_activity);
        actionBar = getSupportActionBar();


        dlDrawer = (FragmentNavigationDrawer) findViewById(R.id.drawer_layout);
        dlDrawer.setNavigationListener(this);
        // Fragments of the drawer entries are placed into the flContent container.
        dlDrawer.setupDrawerConfiguration((ListView) findViewById(R.id.lvDrawer), R.id.flContent);
        // Drawer indexes follow this order: downloaded 0, online 1, my items 2, downloading 3,
        // help 4.
        navigationItemLocal = dlDrawer.addItem(getString(R.string.tab_downloaded), FragmentLocal.class);
        navigationItemOnlineItems = dlDrawer.addItem(getString(R.string.tab_online), FragmentOnline.class);
        navigationItemMyItems = dlDrawer.addItem(getString(R.string.tab_my), FragmentMyItems.class);
        navigationItemDownloading = dlDrawer.addItem(getString(R.string.tab_downloading), FragmentDownloading.class);
        navigationItemHelp = dlDrawer.addItem(getString(R.string.tab_help), FragmentHelp.class);

        // Each onClicked hook hands its check back to the drawer: true when the entry may open
        // now, false after an error dialog or while a login is still needed.
        navigationItemMyItems.onClicked = new Function<Boolean>() {
            @Override
            public Boolean run(CancellationToken cancellationToken) throws Exception {
                return onMyItemsClicked();
            }
        };

        navigationItemLocal.onClicked = new Function<Boolean>() {
            @Override
            public Boolean run(CancellationToken cancellationToken) throws Exception {
                return onLocalItemsClicked();
            }
        };

        navigationItemDownloading.onClicked = new Function<Boolean>() {
            @Override
            public Boolean run(CancellationToken cancellationToken) throws Exception {
                return onDownloadingItemsClicked();
            }
        };


        // The initial entry is picked only on a fresh start. A notification's target_id opens the
        // downloading list, as in onNewIntent. Indexes follow the addItem order above: 0 is the
        // downloaded list and 1 the online list. With no local panoramas the online list opens.
        if (savedInstanceState == null) {
            if (getIntent().getIntExtra("target_id", -1) != -1) {
                dlDrawer.selectItem(navigationItemDownloading.index);
            } else if (LocalItemsManager.getInstance().getAllLocalPanoramas().length == 0) {
                dlDrawer.selectItem(1);
            } else {
                dlDrawer.selectItem(0);
            }
        }

        // If already logged in, albums load now. Otherwise stored credentials are tried while "my
        // items" shows its loading state, which is cleared whatever the result, and at once when
        // no attempt is pending, as after an earlier activity's attempt failed.
        if (LoginHelper.instance.isLoggedIn()) {
            onLogin();
        } else {
            try {
                navigationItemMyItems.isLoading = true;
                dlDrawer.notifyItemChanged(navigationItemMyItems);
                if (!LoginHelper.instance.tryLoginStored(new Action<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        navigationItemMyItems.isLoading = false;
                        dlDrawer.notifyItemChanged(navigationItemMyItems);
                    }
                })) {
                    navigationItemMyItems.isLoading = false;
                    dlDrawer.notifyItemChanged(navigationItemMyItems);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate; a recreated activity registers itself again.
        LoginHelper.instance.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume so login dialogs opened through LoginHelper attach to the activity
        // in front.
        LoginHelper.currentActivity = this;
    }


    /**
     * Refuses the downloading list with an error dialog while nothing is downloading.
     */
    private Boolean onDownloadingItemsClicked() {
        if (LocalItemsManager.getInstance().getDownloadingItems().size() == 0) {
            DialogsHelper.error(this, getString(R.string.no_downloading_items));
            return false;
        }
        return true;
    }

    /**
     * Refuses the downloaded list with an error dialog while no panorama is stored locally.
     */
    private Boolean onLocalItemsClicked() {
        if (LocalItemsManager.getInstance().getAllLocalPanoramas().length == 0) {
            DialogsHelper.error(this, getString(R.string.no_local_items));
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the camera request is handled. On a grant the scanner opens only if the QR item
        // asked for it; on a denial a centred toast says camera access is needed.
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                if (grantResults.length > 0) {
                    for (String permission : permissions) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            if (permission.equalsIgnoreCase(CAMERA_PERMISSION_NAME)) {
                                if (_startQRActivityOnPermissionGrant)
                                    startQRActivity();
                            }
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.camera_access_required), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when already logged in. Otherwise it starts a login and returns false, and
     * onSuccessLogin selects the entry once a login succeeds.
     */
    private Boolean onMyItemsClicked() {

        // Reselects My Items after either a stored login or a dialog login succeeds.
        final Runnable onSuccessLogin = new Runnable() {
            @Override
            public void run() {
                dlDrawer.selectItem(navigationItemMyItems.index);
            }
        };


        if (!LoginHelper.instance.isLoggedIn()) {
            // Set when the user cancels the progress dialog, so a late callback neither navigates
            // nor opens the login dialog.
            final SimpleCancellable simpleCancellable = new SimpleCancellable();
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setTitle(getString(R.string.logging_in));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    simpleCancellable.cancel();
                }
            });

            // A stored login was started, so the progress dialog shows until the callback. On
            // success the entry opens unless cancelled; on failure the progress dialog closes and
            // the login dialog follows unless cancelled.
            if (LoginHelper.instance.tryLoginStored(new Action<Boolean>() {
                @Override
                public void run(Boolean success) {
                    if (success) {
                        if (!simpleCancellable.cancelled) {
                            progressDialog.dismiss();
                            onSuccessLogin.run();
                        }
                    } else {
                        progressDialog.dismiss();
                        if (!simpleCancellable.cancelled)
                            login(onSuccessLogin);
                    }
                }
            })) {
                progressDialog.show();
            } else {
                // No stored login to try, so the login dialog opens at once and reselects the
                // entry on success.
                login(onSuccessLogin);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fetches the user's albums and inserts one drawer entry per album below My Items, each
     * opening FragmentMyItems with its albumId in a bundle. The My Items loading flag covers the
     * request and is cleared on success and on failure.
     */
    private void loadUserAlbums() {
        navigationItemMyItems.isLoading = true;
        dlDrawer.notifyItemChanged(navigationItemMyItems);
        new WebApiAccessor(getApplicationContext(), new AsyncContext()).getMyAlbums(new Action<UserAlbumInfo[]>() {
            @Override
            public void run(UserAlbumInfo[] result) {
                // Positions count up from just below My Items in result order: with My Items at
                // index 2 and albums A and B, A goes to 3 and B to 4.
                int albumCounter = navigationItemMyItems.index + 1;

                for (UserAlbumInfo albumInfo : result) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("albumId", albumInfo.albumId);


                    dlDrawer.insertItem(albumCounter,
                            albumInfo.albumName, albumInfo.albumName,
                            FragmentMyItems.class, true, bundle
                    );


                    albumCounter++;
                }

                navigationItemMyItems.isLoading = false;
                dlDrawer.notifyItemChanged(navigationItemMyItems);
            }
        }, new Action<Exception>() {
            @Override
            public void run(Exception exception) {
                Log.e(LOG_TAG, "", exception);
                navigationItemMyItems.isLoading = false;
                dlDrawer.notifyItemChanged(navigationItemMyItems);
                ToastNotifier.showMessage(GalleryActivity.this.getApplicationContext(), GalleryActivity.this.getString(R.string.albums_load_fail));
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer state after restored state is applied, then binds
        // the menus to the fragment shown at start.
        dlDrawer.getDrawerToggle().syncState();
        updateFilterables();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes too; a fragment showing a grid then recomputes
        // its column count for the new size.
        dlDrawer.getDrawerToggle().onConfigurationChanged(newConfig);

        if (dlDrawer.getCurrentFragment() instanceof IChangeableNumColumns) {
            ((IChangeableNumColumns) dlDrawer.getCurrentFragment()).setProperNumColumns();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.getIntExtra("target_id", -1) != -1){
            dlDrawer.selectItem(navigationItemDownloading.index);
        }


        // A search intent delivered to the running activity is replayed into the search view;
        // passing true submits it, which reaches onQueryTextSubmit.
        String query = intent.getStringExtra(SearchManager.QUERY);
        searchView.setQuery(query, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        dlDrawer.isDrawerOpen();
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Rebuilt on each invalidate, so the visibility and titles here follow the selected drawer
     * entry, the static state and the login state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.library_actions, menu);

        MenuItem pinMenuItem = menu.findItem(R.id.action_pin);
        // Pin shows only on the online list.
        if (dlDrawer.getSelectedItemIndex() == navigationItemOnlineItems.index) {
            pinMenuItem.setVisible(true);
        } else {
            pinMenuItem.setVisible(false);
        }

        MenuItem qrMenuItem = menu.findItem(R.id.action_QRScanner);
        boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // The scanner item needs a camera and is hidden on the help and downloading lists.
        boolean shouldBeHidden = dlDrawer.getSelectedItemIndex() == navigationItemHelp.index || dlDrawer.getSelectedItemIndex() == navigationItemDownloading.index;
        qrMenuItem.setVisible(hasCamera && !shouldBeHidden);

        MenuItem search = menu.findItem(R.id.action_search);
        if (dlDrawer.getSelectedItemIndex() == navigationItemHelp.index) {
            search.setVisible(false);
        } else {
            search.setVisible(true);
        }
        MenuItem typeMenuItem = menu.findItem(R.id.action_type_filter);
        // Type and sort items appear only when the shown fragment implements IFilterable or
        // ISortable, as recorded by updateFilterables.
        typeMenuItem.setVisible(GalleryActivity.state.currentFilterTarget != null);

        MenuItem sortMenuItem = menu.findItem(R.id.action_sort);
        sortMenuItem.setVisible(GalleryActivity.state.currentSortableTarget != null);


        if (GalleryActivity.state.currentSortableTarget != null) {
            // Titles name the current order; Default and Featured share the featured title.
            switch (GalleryActivity.state.currentSortableTarget.getSortOrder()) {
                case Date:
                    sortMenuItem.setTitle(R.string.sort_recent);
                    break;
                case Default:
                    sortMenuItem.setTitle(R.string.sort_featured);
                    break;
                case Discussed:
                    sortMenuItem.setTitle(R.string.sort_discussed);
                    break;
                case Featured:
                    sortMenuItem.setTitle(R.string.sort_featured);
                    break;
                case Rate:
                    sortMenuItem.setTitle(R.string.sort_rating);
                    break;
                case Viewed:
                    sortMenuItem.setTitle(R.string.sort_viewed);
                    break;
            }
        }

        if (GalleryActivity.state.currentFilterTarget != null) {
            // Unknown stands for all types.
            switch (GalleryActivity.state.currentFilterTarget.getFilter()) {
                case Image:
                    typeMenuItem.setTitle(R.string.type_image);
                    break;
                case Object:
                    typeMenuItem.setTitle(R.string.type_3d_objects);
                    break;
                case Panorama:
                    typeMenuItem.setTitle(R.string.type_panorama);
                    break;
                case Unknown:
                    typeMenuItem.setTitle(R.string.type_all);
                    break;
            }
        }


        menu.findItem(R.id.action_logout).setVisible(LoginHelper.instance.isLoggedIn());
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search view is taken from the inflated item each time the menu is built and linked
        // to the searchable configuration, with this activity handling its queries.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the framework to deliver ActionBar icon events to the drawer toggle.
        if (dlDrawer.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        boolean retValue = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_logout:
                logout();
                break;
            case R.id.action_pin:
                PinDialog pinDialog = new PinDialog();
                pinDialog.newInstance(this);
                pinDialog.show(getSupportFragmentManager(), null);
                break;
            case R.id.action_sort:



                // The list order must match the index mapping below: 0 featured, 1 rating, 2
                // viewed, 3 discussed, 4 recent.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.select_items_to_show)
                        .setCancelable(true)
                        .setItems(new CharSequence[]
                                        {getString(R.string.sort_featured), getString(R.string.sort_rating), getString(R.string.sort_viewed),
                                                getString(R.string.sort_discussed), getString(R.string.sort_recent)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Default is the fallback for any other index; choosing
                                        // the second entry gives which 1 and so Rate.
                                        OnlineItemsSortType selectedSort = OnlineItemsSortType.Default;

                                        if (which == 0) selectedSort = OnlineItemsSortType.Featured;
                                        if (which == 1) selectedSort = OnlineItemsSortType.Rate;
                                        if (which == 2) selectedSort = OnlineItemsSortType.Viewed;
                                        if (which == 3) selectedSort = OnlineItemsSortType.Discussed;
                                        if (which == 4) selectedSort = OnlineItemsSortType.Date;


                                        // The new order goes to the fragment recorded in the
                                        // static state, and the menu is rebuilt so the sort title
                                        // updates.
                                        state.currentSortableTarget.setSortOrder(selectedSort);
                                        supportInvalidateOptionsMenu();
                                    }
                                });
                builder.create().show();
                break;
            case R.id.action_type_filter:
                // Indexes map to 0 panorama, 1 image, 2 3D objects; index 3, all types, keeps
                // Unknown.
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.select_items_to_show)
                        .setCancelable(true)
                        .setItems(new CharSequence[]
                                        {getString(R.string.type_panorama), getString(R.string.type_image), getString(R.string.type_3d_objects), getString(R.string.type_all)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        OnlineItemType selectedFilter = OnlineItemType.Unknown;

                                        if (which == 0) selectedFilter = OnlineItemType.Panorama;
                                        if (which == 1) selectedFilter = OnlineItemType.Image;
                                        if (which == 2) selectedFilter = OnlineItemType.Object;

                                        state.currentFilterTarget.setFilter(selectedFilter);
                                        supportInvalidateOptionsMenu();
                                    }
                                });
                builder2.create().show();
                retValue = true;
                break;
            case R.id.action_QRScanner:
                // Without camera permission the request is sent and the flag set, so a grant opens
                // the scanner later; with permission the scanner opens now.
                if (ContextCompat.checkSelfPermission(GalleryActivity.this, CAMERA_PERMISSION_NAME)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(GalleryActivity.this, new String[]{CAMERA_PERMISSION_NAME}, REQUEST_ID_MULTIPLE_PERMISSIONS);
                    _startQRActivityOnPermissionGrant = true;
                } else {
                    startQRActivity();
                }

                break;
            // The search item works through its action view, so the click is consumed here.
            case R.id.action_search:
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }


        return retValue;
    }

    public void startQRActivity() {
        // Launches the ZXing scan screen with rotation allowed and no beep; the result returns
        // through onActivityResult. Clearing the flag stops a later camera grant from opening it
        // again.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
        _startQRActivityOnPermissionGrant = false;
    }

    // Handle log out item
    private void logout() {
        // Only tells LoginHelper; drawer and menu changes follow in onLogout.
        LoginHelper.instance.logOut();
    }

    public void onButtonGoToOnlineClick(View v) {
        // Index 1 is the online list.
        dlDrawer.selectItem(1);
    }

    @Override
    public void login(Runnable runAfterLogin) {
        LoginDialog loginDialog = new LoginDialog();
        loginDialog.newInstance(runAfterLogin);
        // Uses the fragment manager of LoginHelper.currentActivity, set in onCreate and onResume,
        // so the dialog shows on the activity in front.
        loginDialog.show(LoginHelper.currentActivity.getSupportFragmentManager(), null);
    }

    @Override
    public void onLogin() {
        loadUserAlbums();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onLogout() {
        // Moves off an album entry or My Items to the online list before album entries are
        // removed, so the selection does not stay on a removed entry.
        if (dlDrawer.isIndentedItemSelected() || dlDrawer.getSelectedItemIndex() == navigationItemMyItems.index) {
            dlDrawer.selectItem(navigationItemOnlineItems.index);
        }
        dlDrawer.removeIndentedItems();
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false lets the search view run its default handling, such as suggestions, on
        // each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // One search-results entry is added on the first search and then reused, with only its
        // window title changed to name the new query.
        boolean newFragmentInserted = searchResultsNavItem == null;
        String searchTitle = getString(R.string.title_search_results, query);
        if (newFragmentInserted) {
            String searchTabName = getString(R.string.tab_search_results);
            searchResultsNavItem = dlDrawer.addItem(
                    searchTabName,
                    searchTitle,
                    FragmentOnline.class
            );

        } else {
            dlDrawer.setWindowTitle(searchResultsNavItem.index, searchTitle);
        }

        // After selection the current fragment is that entry's FragmentOnline, which receives the
        // query text.
        dlDrawer.selectItem(searchResultsNavItem.index);
        ((FragmentOnline) dlDrawer.getCurrentFragment()).setSearchText(query);


        // The query is saved as a recent suggestion, and focus then leaves the search field.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);

        searchView.clearFocus();

        return true;
    }


    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Action bar list navigation is consumed with no other effect.
        return true;
    }

    @Override
    public void onNavigated(int position) {
        // Each drawer navigation rebinds the type and sort targets.
        updateFilterables();
    }

    /**
     * Records the shown fragment as filter and sort target, or null when it lacks the interface.
     * The menu is rebuilt only when a target appears or disappears: moving from online to help
     * clears both and rebuilds, while moving between two sortable lists only swaps the target.
     */
    private void updateFilterables() {
        Fragment currentFragment = dlDrawer.getCurrentFragment();
        boolean changedFilter = false;
        boolean changedSort = false;


        // Compared before reassignment, because afterwards presence and target would always agree.
        if ((currentFragment instanceof IFilterable) != (state.currentFilterTarget != null)) {
            changedFilter = true;
        }

        if (currentFragment instanceof IFilterable) {
            state.currentFilterTarget = (IFilterable) currentFragment;
        } else {
            state.currentFilterTarget = null;
        }

        if (changedFilter)
            supportInvalidateOptionsMenu();


        if ((currentFragment instanceof ISortable) != (state.currentSortableTarget != null)) {
            changedSort = true;
        }

        if (currentFragment instanceof ISortable) {
            state.currentSortableTarget = (ISortable) currentFragment;
        } else {
            state.currentSortableTarget = null;
        }

        if (changedSort)
            supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back exits only within 4000 ms of the last prompt; lastPress starts at zero, so the
        // first press prompts. A press 5000 ms after a prompt prompts again and restarts the
        // window.
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastPress > 4000) {
            Toast.makeText(getBaseContext(), getString(R.string.exit_confirmation), Toast.LENGTH_LONG).show();
            lastPress = currentTime;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results not from the scanner; null contents mean
        // the scan gave nothing, and the result is then ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                PostQRScanHelper postQRScanHelper = new PostQRScanHelper(this);
                postQRScanHelper.processQRResult(scanResult.getContents());
            }
      } else {
            // This is important, otherwise the result will not be passed to the fragment
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * Fields are set only by updateFilterables and read by the menu code and its dialogs.
     */
    private static class GlobalState {
        public IFilterable currentFilterTarget;
        public ISortable currentSortableTarget;
    }
}
