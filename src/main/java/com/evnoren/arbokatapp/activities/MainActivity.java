/*
 * Runs the app's main screen: a map with tree and area graphics, a navigation drawer of actions, a
 * sliding panel ("smartbar") with register tabs for the selected object, and full-screen fragments
 * stacked on the fragment back stack. onCreate either shows the privacy fragment until an
 * agreement is stored, or calls initActivity, which builds the layout and, if the local database
 * exists, starts LoadData; that task fills the singleton tables and only then creates
 * graphicsOverlay, whose null state many methods check. Map taps reach handleSingleMapClick and
 * handleMapLongClick, which select graphics and call setRegisters to fill the panel from
 * CSelectedBaum. Fragment callbacks write edits into CSelectedBaum, the database and the overlay,
 * then re-check required fields and close the fragment. The last extent, scale, label switches and
 * filter survive restarts in the "UserSettings" preferences.
 */
package com.evnoren.arbokatapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.adapter.FragmentAdapter;
import com.evnoren.arbokatapp.adapter.PhysiologyCountsAdapter;
import com.evnoren.arbokatapp.control.ArbokatCamera;
import com.evnoren.arbokatapp.control.ArbokatGraphicsOverlay;
import com.evnoren.arbokatapp.control.ArbokatLog;
import com.evnoren.arbokatapp.control.ArbokatPermissionRequest;
import com.evnoren.arbokatapp.control.CArbokatCalcTimeInterval;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.ExportDataController;
import com.evnoren.arbokatapp.control.FileController;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.MapController;
import com.evnoren.arbokatapp.control.Network;
import com.evnoren.arbokatapp.control.NotifyUser;
import com.evnoren.arbokatapp.control.Progress;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.SecurityManager;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.control.asynctasks.BitmapWorkerTask;
import com.evnoren.arbokatapp.control.asynctasks.OpenPictureTask;
import com.evnoren.arbokatapp.control.igService;
import com.evnoren.arbokatapp.listener.BackgroundTasks;
import com.evnoren.arbokatapp.listener.FragmentListeners;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.listener.IdentifyGraphicsOverlayTouchListener;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.Drawable;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.Metadata;
import com.evnoren.arbokatapp.model.RequiredField;
import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;
import com.evnoren.arbokatapp.model.item.Art;
import com.evnoren.arbokatapp.model.item.BaumIndexItem;
import com.evnoren.arbokatapp.model.item.BaumPropertyItem;
import com.evnoren.arbokatapp.model.item.KVSItem;
import com.evnoren.arbokatapp.model.item.MapItem;
import com.evnoren.arbokatapp.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;
import com.evnoren.arbokatapp.model.item.StatisticDetailItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;
import com.evnoren.arbokatapp.model.tables.ControlKatastereinstellungen;
import com.evnoren.arbokatapp.model.tables.ControlKontrollintervall;
import com.evnoren.arbokatapp.model.tables.ControlTables;
import com.evnoren.arbokatapp.model.tables.TblGeometrien;
import com.evnoren.arbokatapp.view.ArbokatEditText;
import com.evnoren.arbokatapp.view.CutTreeDialog;
import com.evnoren.arbokatapp.view.MyProgressDialog;
import com.evnoren.arbokatapp.view.fragments.AddGraphicFragment;
import com.evnoren.arbokatapp.view.fragments.AuswahlBaumwerteFragment;
import com.evnoren.arbokatapp.view.fragments.AuswahlFragment;
import com.evnoren.arbokatapp.view.fragments.AuswahlSymptomeFragment;
import com.evnoren.arbokatapp.view.fragments.BaumartFragment;
import com.evnoren.arbokatapp.view.fragments.CheckListViewFragment;
import com.evnoren.arbokatapp.view.fragments.ChooseMapFragment;
import com.evnoren.arbokatapp.view.fragments.DatenschutzFragment;
import com.evnoren.arbokatapp.view.fragments.EditNummerFragment;
import com.evnoren.arbokatapp.view.fragments.EditOrDeleteGraphicFragment;
import com.evnoren.arbokatapp.view.fragments.InformationFragment;
import com.evnoren.arbokatapp.view.fragments.KontrolleFragment;
import com.evnoren.arbokatapp.view.fragments.MassnahmeExecuteFragment;
import com.evnoren.arbokatapp.view.fragments.MassnahmeFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterAllgemeinFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterBewertungFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterFotoFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterHistorieFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterKontrolleFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterSymptomeFragment;
import com.evnoren.arbokatapp.view.fragments.SearchListViewFragment;
import com.evnoren.arbokatapp.view.fragments.SonstigesFragment;
import com.evnoren.arbokatapp.view.fragments.StatisticChartsFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Diese Klasse ist die zentrale Steuerung der Anwendung und stellt die {@link MapView} dar.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, BackgroundTasks, FragmentListenersMA, FragmentListeners {

    /**
     * Request code for SettingsActivity. onActivityResult matches it to recolor the graphics with
     * the active filter when the settings report a change.
     */
    private final int SETTINGS_REQUEST = 5;
    /**
     * Request code for FotoActivity. The result carries a photo name, comment and date that are
     * copied back into the matching entry of fotoItems.
     */
    private final int FOTO_ACTIVITY = 7;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Menu menu;

    /**
     * Created in setLayoutComponents, so it is null before initActivity has run. This is why
     * onResume and onPause check it before resuming or pausing the map.
     */
    public MapView mMapView;
    /**
     * Last device position, already projected to Web Mercator by the location listener in
     * positionLocator. It stays null until the first fix, and the add-location button and
     * setCreating read it as a start point.
     */
    public Point mLocation = null;
    /**
     * Map scale restored from preferences. setClickTolerance uses it once and then resets it to 0,
     * so the first tolerance comes from the saved scale before the map has reported its own. While
     * it is non-zero, checkScaleForLabel also prefers it.
     */
    private double mapScale = 0;
    /**
     * The four corners of the last known extent. Null means nothing is stored, and getLastExtent
     * then falls back to the bounds of the tree table. They are set from preferences and
     * handleMapZoom, and cleared in removeData.
     */
    private Double lastXMin = null;
    private Double lastYMin = null;
    private Double lastXMax = null;
    private Double lastYMax = null;

    /**
     * Stays null until LoadData finishes without error. Null also means "no data loaded": onStop
     * then finishes the activity, and onCreate only shows the privacy screen in that state.
     */
    public ArbokatGraphicsOverlay graphicsOverlay = null;

    private ToggleButton toggleButton_locate;
    /**
     * Original Y of the locate button, captured once in setLocateButton. changeButtonPostiton
     * moves the button relative to this value, and 0 means it has not been captured yet.
     */
    private float toggleButtonLocateY;
    /**
     * Landscape base position of the locate button, derived in setLocateButton from its X position
     * minus half the toolbar height.
     */
    private float toggleButtonLocateY_Landscape;
    /**
     * Original Y of the new-feature button, captured together with toggleButtonLocateY.
     */
    private float buttonNewFeatureY;
    /**
     * Landscape base position of the new-feature button. It keeps the same vertical gap to the
     * locate button as in portrait.
     */
    private float buttonNewFeatureY_Landscape;
    /**
     * Starts as portrait and changes only in onConfigurationChanged. It selects which base
     * positions the slide listener and changeButtonPostiton use.
     */
    private boolean isPortrait = true;
    /**
     * How far the drag view has moved from its start position during the last panel slide. The map
     * buttons are lifted by this amount.
     */
    private float difference;
    private LinearLayout dragView;
    /**
     * Start Y of the drag view, the portrait reference for measuring how far the panel has been
     * pulled up.
     */
    private float dragViewY;
    /**
     * Landscape reference for the panel slide: the drag view width minus half the toolbar height.
     */
    private float dragViewX;
    private Button button_newFeature;

    /**
     * True while the selected object misses required fields. While set, the panel cannot be
     * collapsed by back, by a tap or by touch, and a hint dialog appears instead.
     */
    private boolean lockSmartbar = false;
    /**
     * Tracks whether the panel is expanded. Set in onPanelStateChanged.
     */
    private boolean expanded = false;
    /**
     * Set when a graphic has been added or saved. The next time the panel reaches EXPANDED,
     * checkRequiredFields runs once and the flag is cleared.
     */
    private boolean isNewGraphic = false;
    /**
     * Set by setRegisters for each new selection. The photo tab loads photos only on its first
     * visit after a selection, then clears the flag.
     */
    private boolean newBaumSelected = true;

    private TextView berechtigung;
    private TextView kontrollgebiet;
    private TextView kataster;
    private TextView vorfilterName;

    /**
     * True after the move action has been confirmed in the edit fragment. The next single tap
     * moves the selected tree or measure to the tapped point instead of selecting something, and
     * then resets the flag.
     */
    private boolean relocate = false;
    /**
     * Last long-press event. setCreating takes it as the first vertex when creation did not start
     * from the new-feature button.
     */
    private MotionEvent motionEvent;

    private RelativeLayout smartbarLayout;
    private Button button_Verkehrssicher;
    private Button button_Massnahme;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private CutTreeDialog cutTreeDialog;
    private Button buttonNextFeature;
    private Button buttonPreviousFeature;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FragmentAdapter fragmentAdapter;
    private MassnahmeFragment massnahmenFragment;
    private RegisterAllgemeinFragment registerAllgemein;
    private RegisterSymptomeFragment registerSymptome;
    private RegisterBewertungFragment registerBewertung;
    private RegisterKontrolleFragment registerKontrolle;
    private RegisterHistorieFragment registerHistorie;
    /**
     * Photos of the selected object shown in the photo tab. setRegisters replaces the list,
     * loadFotos clears it, and photos are added on the UI thread.
     */
    public ArrayList<Drawable> fotoItems = new ArrayList<>();
    private RegisterFotoFragment registerFotos;
    /**
     * Maps a scale bucket to a tap tolerance. Filled in setZoomlevels and read in
     * setClickTolerance.
     */
    private final Map<Double, Integer> zoomlevels = new HashMap<>();


    /**
     * Tolerance derived from the map scale. handleSingleMapClick only identifies graphics while it
     * is below 500, and every value assigned here in the shown code (10, 20, 5 or 1) is below
     * that.
     */
    private int tolerance = 10;
    /**
     * Set by prepareEditOrDeleteFragment. It tells the relocation tap whether a measure or a tree
     * is being moved, and it is reset when the edit fragment is left with back.
     */
    private boolean isMassnahmeSelected = false;
    /**
     * Registered with the location display only once. The null check in positionLocator keeps
     * repeated toggles from adding duplicate listeners.
     */
    private LocationDisplay.LocationChangedListener locationChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The license is set before setContentView, before any MapView exists.
        ArcGISRuntimeEnvironment.setLicense("YOUR_ARCGIS_RUNTIME_LICENSE_KEY");

        setContentView(R.layout.activity_main);
        // Registers this activity as the shared context. Dialogs elsewhere in this class are built
        // from CContext.getContext().
        CContext.setContext(this, true);

        // After process recreation, the customer number, cloud id and editor name come back from
        // the saved state. This must happen before agreedDatenschutz, because that method builds
        // its preference file name from the editor name and the cloud id.
        if(savedInstanceState != null) {
            CProperties.KUNDENNR = savedInstanceState.getString("kunden_nr");
            CProperties.CLOUDID = savedInstanceState.getString("cloud_id");
            CurrentUser.getInstance().setBearbeiter(savedInstanceState.getString("name"));
        }
        CurrentUser.getInstance().init();
        // Without a stored privacy agreement and without loaded data, only the privacy fragment is
        // shown, with its send option. Its callback oAS_DatenschutzFragment calls initActivity
        // later, so the map is not built before the user agrees.
        if(!agreedDatenschutz() && graphicsOverlay == null) {
            // Closes any progress dialog that is still showing, so the privacy fragment is
            // visible.
            Progress.hideDialog();
            Bundle args = new Bundle();
            args.putBoolean("showSend", true);
            showFragment("datenschutz_tag", new DatenschutzFragment(), args);
        } else {
            initActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mMapView != null) {
            // Resumes map rendering only when the map exists, since it is created later in
            // initActivity.
            mMapView.resume();
        }
        // Reloads stored values each time the screen returns, for example the photo path and the
        // inspection item after SettingsActivity.
        loadSavedPreferences();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mMapView != null) {
            // Pauses map rendering while the activity is in the background.
            mMapView.pause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the extent, scale, selected maps, label switches and filter before the
        // credential cache is cleared.
        saveSettings();
        // Clears the credentials cached by the ArcGIS authentication manager whenever the screen
        // stops.
        AuthenticationManager.CredentialCache.clear();
        // Without loaded data the activity finishes when stopped, so returning to the app starts
        // again at its entry point.
        if(graphicsOverlay == null) {
            super.finish();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These three values are also kept in the instance state, and onCreate restores them
        // before CurrentUser.init.
        outState.putString("kunden_nr", CProperties.KUNDENNR);
        outState.putString("cloud_id", CProperties.CLOUDID);
        outState.putString("name", CurrentUser.getInstance().getBearbeiter());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientations other than landscape and portrait leave isPortrait unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }
        // A cut-tree dialog that is still open redraws for the new orientation. cutGraphic sets
        // the field back to null.
        if(cutTreeDialog != null) {
            cutTreeDialog.updateDialog();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Settings result: with data loaded and the extra "value" true, the map is recolored
            // with the filter already active. The three branches pass the current filter through
            // unchanged, and NO_FILTER is skipped. A missing extra ends in the catch block and is
            // logged.
            if(requestCode == SETTINGS_REQUEST) {
                if (graphicsOverlay != null && data != null && (boolean) data.getExtras().get("value")) {
                    if (ArbokatGraphicsOverlay.SELECTED_FILTER != ArbokatGraphicsOverlay.FILTER.NO_FILTER) {
                        if(ArbokatGraphicsOverlay.SELECTED_FILTER == ArbokatGraphicsOverlay.FILTER.KONTROLLDATUM) {
                            colorGraphics(ArbokatGraphicsOverlay.FILTER.KONTROLLDATUM);
                        } else if (ArbokatGraphicsOverlay.SELECTED_FILTER == ArbokatGraphicsOverlay.FILTER.KVS) {
                            colorGraphics(ArbokatGraphicsOverlay.FILTER.KVS);
                        } else {
                            colorGraphics(ArbokatGraphicsOverlay.FILTER.MASSNAHME);
                        }
                    }
                }
            } else if(requestCode == FOTO_ACTIVITY) {
                // Photo viewer result: the first photo whose name matches takes the edited comment
                // and date, and the grid is redrawn. If no name matches, only the grid refresh
                // happens.
                if(resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("name");
                    String kommentar = data.getStringExtra("kommentar");
                    for(Drawable drawable: fotoItems) {
                        if(drawable.getFoto_name().equals(name)) {
                            drawable.setKommentar(kommentar);
                            drawable.setDatum_aufnahme(data.getStringExtra("date"));
                            break;
                        }
                    }
                    if(registerFotos != null)
                        registerFotos.refreshGrid();
                }
            } else if(requestCode == ArbokatCamera.REQUEST_TAKE_PHOTO) {
                // Camera result: checkFotoTakenFromCamera keeps the file and asks for a comment,
                // or deletes the file on cancel.
                checkFotoTakenFromCamera(resultCode);
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
        // super is called after the own handling, even when that handling failed and was logged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Location granted: locating starts right away. Denied: the toggle goes back to
            // unchecked, so the UI does not show locating as active.
            case ArbokatPermissionRequest.PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    positionLocator(true);
                } else {
                    toggleButton_locate.setChecked(false);
                }
                break;
            // Camera granted: the take-picture flow runs again, as if the user had tapped it a
            // second time. A denial is ignored.
            case ArbokatCamera.REQUEST_USE_CAM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    oAS_RegisterFotos(FieldNames.take_picture, null);
        }
    }


    @Override
    public void onBackPressed() {
        // Back is resolved in this order: open drawer, privacy fragment, add fragment, visible
        // edit fragment, then the panel and the back stack.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        try{
            // The drawer is unlocked unless the panel is fully expanded, since an expanded panel
            // keeps the drawer locked.
            if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                lockSideMenu(false);
            }
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (getSupportFragmentManager().findFragmentByTag("datenschutz_tag") != null) {
                // The privacy fragment only closes once an agreement is stored, so back cannot
                // bypass it.
                if (agreedDatenschutz()) {
                    closeFragment();
                }
            } else if (getSupportFragmentManager().findFragmentByTag("add_graphic") != null) {
                handleBackClickAddFragment();
            } else if (getSupportFragmentManager().findFragmentByTag("editordelete") != null && getSupportFragmentManager().findFragmentByTag("editordelete").isVisible()) {
                handleBackClickEditFragment();
            } else if (slidingUpPanelLayout != null) {
                // An open fragment is popped first. Otherwise: EXPANDED goes to COLLAPSED (unless
                // locked by missing required fields), COLLAPSED goes to HIDDEN and the selection
                // is cleared, and with no panel shown the task moves to the background instead of
                // finishing.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    // While required fields are missing, the panel stays expanded and a hint
                    // dialog explains why.
                    if(lockSmartbar) {
                        new AlertDialog.Builder(CContext.getContext())
                                .setTitle(RP.string(R.string.hinweis))
                                .setMessage(RP.string(R.string.hinweis_10))
                                .setNegativeButton(RP.string(R.string.ok), null)
                                .setCancelable(false)
                                .show();
                    } else {
                        setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                } else if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    clearSelection();
                } else {
                    clearSelection();
                    moveTaskToBack(true);
                }
                // A measure still selected next to a selected graphic is cleared after any of the
                // panel steps.
                if(graphicsOverlay != null && graphicsOverlay.getSelectedGraphic() != null && graphicsOverlay.getSelectedMassnahme() != null) {
                    clearSelection();
                }
            } else if (getSupportFragmentManager().findFragmentByTag("datenschutz_tag") != null) {
                if (agreedDatenschutz()) {
                    closeFragment();
                }
            } else if (getSupportFragmentManager().findFragmentByTag("add_graphic") != null) {
                handleBackClickAddFragment();
            } else if (getSupportFragmentManager().findFragmentByTag("editordelete") != null && getSupportFragmentManager().findFragmentByTag("editordelete").isVisible()) {
                handleBackClickEditFragment();
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }catch (Exception ex){
            ExceptionController.logException(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that showDirections can show or hide the route item once a selection
        // exists.
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem directionsItem = menu.findItem(R.id.directions);
        MenuItem searchItem = menu.findItem(R.id.search);

        final SearchView search = (SearchView) searchItem.getActionView();
        // The search follows the cadastre setting: numeric input for tree numbers, free text for
        // plaques. The submit handler below uses the same flag.
        final boolean showBaumnr = ControlKatastereinstellungen.getInstance().showBaumnummer();

        if (search != null) {
            // Keeps the keyboard from switching to full-screen extract mode in landscape.
            search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            String queryHint;
            if(showBaumnr) {  // Nur Zahlen eingeben
                queryHint = RP.string(R.string.hinweis_11);
                search.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                queryHint = RP.string(R.string.hinweis_12);
                search.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            search.setQueryHint(queryHint);
            // Searchable metadata is only attached when the search service exists.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
                search.setSearchableInfo(info);
            }
            // Search event handler is invoked when the Enter key is tapped.
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Searching is ignored until LoadData has created the overlay.
                    if (graphicsOverlay != null) {
                        try {
                            String guid_baum;
                            if(showBaumnr) {
                                // Input that is not a number, or one too large for an int, throws
                                // NumberFormatException. It is caught below and logged without
                                // showing a dialog.
                                int nummer = Integer.parseInt(s);
                                guid_baum = graphicsOverlay.getGUID_BaumByNummer(nummer);
                            } else {
                                guid_baum = graphicsOverlay.getGUID_BaumByPlakette(s);
                            }
                            // An empty GUID means no matching tree. The selection is cleared, and
                            // the dialog names either the tree number or the plaque, depending on
                            // the search mode.
                            if (TextUtils.isEmpty(guid_baum)) {
                                clearSelection();
                                String title = RP.string(R.string.title_plakette);
                                if(showBaumnr) {
                                    title = RP.string(R.string.hinweis_13);
                                }
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(RP.string(R.string.hinweis))
                                        .setMessage(title + ": " + RP.string(R.string.hinweis_14))
                                        .setNegativeButton(RP.string(R.string.ok), null)
                                        .setCancelable(false)
                                        .show();
                            } else {
                                // A hit collapses the search, selects the tree, fills the
                                // registers, opens the first tab and shows the panel collapsed.
                                search.clearFocus();
                                search.onActionViewCollapsed();
                                graphicsOverlay.selectGraphic(graphicsOverlay.getGraphicByGUID_Baum(guid_baum));
                                setRegisters();
                                viewPager.setCurrentItem(0);
                                setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            }
                        } catch (NumberFormatException exp) {
                            ExceptionController.logException(exp);
                        }
                    }
                    // Returning false lets the SearchView still run its default submit handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });
        }
        // The route item opens navigation to the selected object. It is hidden until setRegisters
        // calls showDirections(true).
        directionsItem.setOnMenuItemClickListener(item -> showRouteInGoogleMaps());
        return true;
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Refreshes the field from the layout, so the filter branches below work on the current
        // menu.
        navigationView = findViewById(R.id.nav_view);
        // Saving to the cloud uses upload action 1. Demo users only get a hint, for this action
        // and for pause.
        if (id == R.id.nav_save_in_cloud) {
            if(CurrentUser.getInstance().isDemoUser()){
                new AlertDialog.Builder(this)
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage(RP.string(R.string.hinweis_15))
                        .setNegativeButton(RP.string(R.string.ok), null)
                        .setCancelable(false)
                        .show();
            } else {
                uploadKV(1);
            }

        } else if (id == R.id.nav_pause_in_cloud) {
            if(CurrentUser.getInstance().isDemoUser()){
                new AlertDialog.Builder(this)
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage(RP.string(R.string.hinweis_15))
                        .setNegativeButton(RP.string(R.string.ok), null)
                        .setCancelable(false)
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(RP.string(R.string.hinweis_16))
                        .setMessage(RP.string(R.string.hinweis_17))
                        .setPositiveButton(RP.string(R.string.ok), (dialogInterface, i) -> uploadKV(3))
                        .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                        .setCancelable(false)
                        .show();
            }

        } else if (id == R.id.nav_kontrollvorgang_abschließen) {
            if(CurrentUser.getInstance().isDemoUser()){
                new AlertDialog.Builder(this)
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage(RP.string(R.string.hinweis_18))
                        .setPositiveButton(RP.string(R.string.ok), (dialogInterface, i) -> {
                            removeData();
                            startActivityLogin();
                        })
                        .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                        .setCancelable(false)
                        .show();
            }else {
                new AlertDialog.Builder(this)
                        .setTitle(RP.string(R.string.hinweis_19))
                        .setMessage(RP.string(R.string.hinweis_20))
                        .setPositiveButton(RP.string(R.string.ok), (dialogInterface, i) -> uploadKV(2))
                        .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                        .setCancelable(false)
                        .show();

            }
        }else if (id == R.id.menu_item_image_download) {
            // Photo download needs a non-demo user, a connection, where the check throws with a
            // message shown in the catch block, and enabled photo sync. It starts directly on
            // Wi-Fi only and asks first on other connections.
            try {
                if(CurrentUser.getInstance().isDemoUser()){
                    NotifyUser.showMessage(RP.string(R.string.hinweis_15));
                    // The early returns skip the drawer close at the end, so the drawer stays open
                    // next to the message.
                    return false;
                } else {
                    Network.checkInternetAccessAndConnection();
                    if(!igService.isFotoSyncEnabled()) {
                        NotifyUser.showMessage(RP.string(R.string.hinweis_21));
                        return false;
                    }
                    if(Network.getNetworkConnectionInfo().hasOnlyWifiConnection()) {
                        startFotoDownload();
                        return true;
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(RP.string(R.string.hinweis))
                                .setMessage(RP.string(R.string.hinweis_22))
                                .setPositiveButton(RP.string(R.string.ja), (dialog, which) -> startFotoDownload())
                                .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                                .show();
                    }
                }
            } catch (Exception ex) {
                NotifyUser.showMessage(ex.getMessage());
            }
        } else if(id == R.id.show_baumnummer) {
            // Toggling the switch in the item's action view calls its change listener, which shows
            // or hides the labels.
            checkBaumNrLabels();
            drawer.closeDrawer(GravityCompat.START);
        } else if(id == R.id.show_kronendurchmesser) {
            item.setChecked(false); // immer "false", da SwitchCompat List Items nicht automatisch "checken"
            checkKronenDM();
            drawer.closeDrawer(GravityCompat.START);
        } else if(id == R.id.filter_nKontrolleDatum) {
            if(LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                if(ArbokatGraphicsOverlay.SELECTED_FILTER == ArbokatGraphicsOverlay.FILTER.KONTROLLDATUM) {
                    item.setChecked(false);
                    colorGraphics(ArbokatGraphicsOverlay.FILTER.NO_FILTER);
                    drawer.closeDrawer(GravityCompat.START);
                    return false;
                }
                item.setChecked(true);
                navigationView.getMenu().findItem(R.id.filter_kvs).setChecked(false);
                navigationView.getMenu().findItem(R.id.filter_massnahmen).setChecked(false);
                navigationView.setCheckedItem(R.id.filter_nKontrolleDatum);
                colorGraphics(ArbokatGraphicsOverlay.FILTER.KONTROLLDATUM);
            }

        } else if(id == R.id.filter_kvs) {
            if(LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                if(ArbokatGraphicsOverlay.SELECTED_FILTER == ArbokatGraphicsOverlay.FILTER.KVS) {
                    item.setChecked(false);
                    colorGraphics(ArbokatGraphicsOverlay.FILTER.NO_FILTER);
                    drawer.closeDrawer(GravityCompat.START);
                    return false;
                }
                item.setChecked(true);
                navigationView.getMenu().findItem(R.id.filter_nKontrolleDatum).setChecked(false);
                navigationView.getMenu().findItem(R.id.filter_massnahmen).setChecked(false);
                navigationView.setCheckedItem(R.id.filter_kvs);
                colorGraphics(ArbokatGraphicsOverlay.FILTER.KVS);
            }
        } else if(id == R.id.filter_massnahmen) {
            if(LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                if(ArbokatGraphicsOverlay.SELECTED_FILTER == ArbokatGraphicsOverlay.FILTER.MASSNAHME) {
                    item.setChecked(false);
                    colorGraphics(ArbokatGraphicsOverlay.FILTER.NO_FILTER);
                    drawer.closeDrawer(GravityCompat.START);
                    return false;
                }
                item.setChecked(true);
                navigationView.getMenu().findItem(R.id.filter_nKontrolleDatum).setChecked(false);
                navigationView.getMenu().findItem(R.id.filter_kvs).setChecked(false);
                navigationView.setCheckedItem(R.id.filter_massnahmen);
                colorGraphics(ArbokatGraphicsOverlay.FILTER.MASSNAHME);
            }
        } else if(id == R.id.menu_item_online_layer) {
            // The online basemap list needs a connection. Without one, the exception message is
            // shown and the drawer closes.
            try {
                Network.checkInternetAccessAndConnection();
                showBasemapProgress(R.id.menu_item_online_layer);
            } catch (Exception ex) {
                drawer.closeDrawer(GravityCompat.START);
                NotifyUser.showMessage(ex.getMessage());
                return false;
            }
            drawer.closeDrawer(GravityCompat.START);
        } else if(id == R.id.menu_item_offline_layer) {
            // Offline basemaps are read from the device, so no connection check is made.
            showBasemapProgress(R.id.menu_item_offline_layer);
            drawer.closeDrawer(GravityCompat.START);
        } else if(id == R.id.menu_item_statistics) {
            prepareStatisticFragment();
        } else if (id == R.id.menu_item_settings) {
            // The result comes back under SETTINGS_REQUEST and may recolor the graphics.
            startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST);
        } else if (id == R.id.arbokat_hilfe) {
            // The information fragment receives its content type through the "type" argument.
            prepareInformationFragment("hilfe");
        } else if (id == R.id.arbokat_about) {
            prepareInformationFragment("ueber");
        } else if (id == R.id.arbokat_datenschutz) {
            showFragment("datenschutz_tag", new DatenschutzFragment(), null);
        } else if (id == R.id.impressum) {
            prepareInformationFragment("impressum");
        } else if(id == R.id.arbokat_copyright_label) {
            return false;
        }
        // Every other item closes the drawer and is marked as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void startActivityLogin() {
        // Posted to the UI thread because it is also reached from upload dialogs. finish keeps
        // back from returning to the emptied map.
        runOnUiThread(() -> {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            this.finish();
        });
    }


    /*
     *
     *      !!!!!!!  Methoden, die bei onCreate aufgerufen werden. !!!!!!!
     *
     *
     */

    /**
     * Initialisiert Layoutelemente und die Karte
     */
    private void initActivity() {
        // Runs on the UI thread because it is also reached from the privacy callback. The order
        // matters: preferences load the editor name used in the drawer header, zoom levels must
        // exist before any tolerance is computed, and the map view created in setLayoutComponents
        // must exist before MapController.init and LoadData.
        runOnUiThread(() -> {
            // Toolbar ersetzt die Actionbar und wird in das Layout eingebaut
            toolbar = findViewById(R.id.toolbar_main);
            setSupportActionBar(toolbar);
            // NavigationView befüllt das NavigationMenu
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            loadSavedPreferences();
            setZoomlevels();
            setLayoutComponents();
            setUserPermissions();
            FileController.createArbokatFolders(this);

            MapController.getInstance().init(mMapView);
            // Data is loaded only once per activity, and only if a local database exists.
            // Otherwise the map stays empty and the data menu items stay disabled.
            if (graphicsOverlay == null &&LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                loadDataFromDB();
            }
            // Write permission is requested only when external storage is writable and the
            // permission is missing.
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (CUtil.isExternalStorageWriteable() && permission != PackageManager.PERMISSION_GRANTED) {
                ArbokatPermissionRequest.requestPermission(MainActivity.this, ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
            }
        });
    }

    /**
     * Initialisiert unter anderem die GUI Elemente.
     */
    private void setLayoutComponents() {
        String version = RP.string(R.string.version) + ": " + CUtil.getVersionName();
        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar); //Toolbar ersetzt die Actionbar und wird in das Layout eingebaut
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);

        dragView = findViewById(R.id.dragView);

        navigationView = findViewById(R.id.nav_view); //NavigationView befüllt das NavigationMenu
        navigationView.setNavigationItemSelectedListener(this);

        Menu menu = navigationView.getMenu();

        TextView version_number =  (TextView) navigationView.getMenu().findItem(R.id.arbokat_copyright_label).getActionView();
        String copyright = getResources().getString(R.string.menu_icon_evnoren) + " - " + version;
        version_number.setText(copyright);
        toggleButton_locate = findViewById(R.id.toggleButton);

        // The drawer header shows editor, permission, cadastre, inspection area and pre-filter.
        // The last four are kept in fields for later updates.
        RelativeLayout header = (RelativeLayout) navigationView.getHeaderView(0);
        TextView bearbeiter = header.findViewById(R.id.nav_header_bearbeiter);
        berechtigung = header.findViewById(R.id.nav_header_berechtigung);
        kataster = header.findViewById(R.id.nav_header_kataster);
        kontrollgebiet = header.findViewById(R.id.nav_header_kontrollbereich);
        vorfilterName = header.findViewById(R.id.nav_header_vorfilter_name);

        bearbeiter.setText(CurrentUser.getInstance().getBearbeiter());

        // The map view is created in code and placed into the container. The touch listener and
        // the north button need it, so both are attached right after.
        mMapView = new MapView(this);
        FrameLayout mapContainer = findViewById(R.id.map_container);
        mapContainer.addView(mMapView); // Anhängen der Map
        setMapOnTouchListener();
        setNorthButton();

        // With plaques instead of numbers, the label item is renamed. LoadData.onPostExecute
        // repeats this once the cadastre settings are loaded.
        MenuItem menuItem = menu.findItem(R.id.show_baumnummer);
        if (!ControlKatastereinstellungen.getInstance().showBaumnummer()) {
            menuItem.setTitle(RP.string(R.string.plaketten));   // Plakette anzeigen
        }

        LinearLayout actionView = (LinearLayout) menuItem.getActionView();
        SwitchCompat switch_item = (SwitchCompat) actionView.getChildAt(0);

        // Label and crown switches close the drawer and apply their state to the overlay. Before
        // LoadData has created the overlay, showLabel and showKronenDM do nothing.
        switch_item.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            showLabel(isChecked);
        });

        MenuItem menuItemKronendurchmesser = menu.findItem(R.id.show_kronendurchmesser);
        LinearLayout actionViewKronendurchmesser = (LinearLayout) menuItemKronendurchmesser.getActionView();
        SwitchCompat switch_item_kronendurchmesser = (SwitchCompat) actionViewKronendurchmesser.getChildAt(0);
        switch_item_kronendurchmesser.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            showKronenDM(isChecked);
        });

        // Restores the filter saved by saveSettings. The flags are checked in the order date, KVS,
        // measures, and the first true one wins.
        SharedPreferences settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);

        // Settings für die Themen Anzeigen, Kronendurchmesser und Filter
        boolean navFilterNKontrolleDatumBool = settings.getBoolean("d_n_kontrolle", false);
        boolean navFilterKVSBool = settings.getBoolean("d_kvs", false);
        boolean navFilterMassnahmenBool = settings.getBoolean("d_massnahmen", false);

        if (navFilterNKontrolleDatumBool) {
            ArbokatGraphicsOverlay.SELECTED_FILTER = ArbokatGraphicsOverlay.FILTER.KONTROLLDATUM;
            menu.findItem(R.id.filter_nKontrolleDatum).setChecked(true);
        } else if(navFilterKVSBool) {
            ArbokatGraphicsOverlay.SELECTED_FILTER = ArbokatGraphicsOverlay.FILTER.KVS;
            menu.findItem(R.id.filter_kvs).setChecked(true);
        } else if(navFilterMassnahmenBool) {
            ArbokatGraphicsOverlay.SELECTED_FILTER = ArbokatGraphicsOverlay.FILTER.MASSNAHME;
            menu.findItem(R.id.filter_massnahmen).setChecked(true);
        }

        // Setting the switch fires its listener, which does nothing while the overlay is null.
        // LoadData.onPostExecute applies these static flags again once the graphics exist.
        ArbokatGraphicsOverlay.SHOWNUMMERN = settings.getBoolean("d_baumnr_labels", false);
        if (ArbokatGraphicsOverlay.SHOWNUMMERN){
            switch_item.setChecked(true);
        }

        ArbokatGraphicsOverlay.SHOWKRONENDM = settings.getBoolean("d_kronendm", false);
        if (ArbokatGraphicsOverlay.SHOWKRONENDM){
            switch_item_kronendurchmesser.setChecked(true);
        }

        // The panel views are looked up here. Their listeners and adapter are set later in
        // initSmartBar, after the data has loaded.
        smartbarLayout = findViewById(R.id.smartbarLayout);
        slidingUpPanelLayout = findViewById(R.id.sliding_layout);
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(RP.color(R.color.colorAccent));
        tabLayout.setTabTextColors(ResourcesCompat.getColorStateList(CContext.getContext().getResources(), R.color.color_states, CContext.getContext().getTheme()));
        button_Massnahme = findViewById(R.id.button_warning);
        button_Verkehrssicher = findViewById(R.id.button_check);
        button_newFeature = findViewById(R.id.button_newFeature);
        // Syncs the drawer toggle icon with the current drawer state.
        toggle.syncState();
    }

    /**
     * Übergibt die aktuelle Bearbeiterberechtigung und setzt sie im UI der Anwendung.
     */
    public void setUserPermissions(){
        // Shows the permission text of the current user in the drawer header. It is public so the
        // permission can be refreshed from outside as well.
        berechtigung.setText(CurrentUser.getInstance().getUserPermissionString());
    }

    /**
     * Lädt gespeicherte Einstellungen aus den Preferences.
     */
    private void loadSavedPreferences() {
        // All values share one try block, so a malformed stored number stops the remaining reads
        // and is only logged.
        SharedPreferences settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        try {
            if(settings.contains("katastername")) {
                igService.KATASTERNAME = settings.getString("katastername", "");
            }
            Gson gson = new Gson();
            if(settings.contains("kv_item")) {
                // The inspection item is stored as JSON and turned back into a
                // KontrollvorgangItem.
                igService.KONTROLLVORGANGITEM = gson.fromJson(settings.getString("kv_item", ""), KontrollvorgangItem.class);
            }
            // Read without a contains check, so a missing key sets the value to null.
            CProperties.KUNDENNR = settings.getString("kunden_nr", null);
            CProperties.CLOUDID = settings.getString("cloud_id", null);
            CurrentUser.getInstance().setBearbeiter(settings.getString("name", null));
            // Default photo folder: the offline photo directory under external storage.
            ArbokatCamera.chosenFotoPath = settings.getString("choosenFotoPath", new File(CUtil.getExternalStorageDirectory(), getResources().getString(R.string.offline_dir_fotos)).getAbsolutePath());
            if(settings.contains("map_scale")) {
                // Numbers are stored as strings. Each value is read only when its key exists, so
                // absent keys leave the fields as they were.
                mapScale = Double.parseDouble(settings.getString("map_scale", "0"));
            }
            if(settings.contains("x0")) {
                lastXMin = Double.parseDouble(settings.getString("x0", "0"));
            }
            if(settings.contains("y0")) {
                lastYMin = Double.parseDouble(settings.getString("y0", "0"));
            }
            if(settings.contains("x2")) {
                lastXMax = Double.parseDouble(settings.getString("x2", "0"));
            }
            if(settings.contains("y2")) {
                lastYMax = Double.parseDouble(settings.getString("y2", "0"));
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }

    /**
     * Führt das LoadData Task aus.
     */
    public void loadDataFromDB() {
        // The one-element array only fills the varargs. doInBackground ignores its arguments.
        new LoadData().execute(new Object[1]);
    }

    @Override
    public void lockSideMenu(boolean isFragment) {
        // With isFragment true, an unlocked drawer is locked closed, except while the panel is
        // expanded. With false, a locked drawer is unlocked. Each branch changes the mode only
        // from the opposite state.
        if(drawerLayout != null) {
            if(!isFragment) {
                if(drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            } else {
                if(drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    if(slidingUpPanelLayout != null) {
                        if(slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                    } else {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }

                }
            }
        }
    }

    /**
     * Sobald ein Einzelbaum oder eine -fläche ausgewählt ist, wird der "Weg" Button angezeigt
     */
    private void showDirections(boolean visible) {
        // The menu is null until onCreateOptionsMenu has run, so early calls are ignored.
        if(menu != null) {
            menu.findItem(R.id.directions).setVisible(visible);
        }
    }

    /**
     * Zeigt ein Dialog mit den Neuerungen der Version an.
     * Wird pro neuer Versionsnummer angezeigt.
     */
    private void checkShowWhatsNewDialog() {
        // Compares the app's version code with the last one stored. For example, stored 0 on a
        // first install against code 12 shows the dialog and stores 12, so the next start skips
        // it.
        SharedPreferences settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        int appVersionNumber = CUtil.getVersionCode();
        int currentVersionNumber = settings.getInt("version_number", 0);
        if (appVersionNumber <= currentVersionNumber) {
            return;
        }

        runOnUiThread(() -> {
            View layoutDialog = LayoutInflater.from(this).inflate(R.layout.dialog_whats_new, null);
            ((TextView) layoutDialog.findViewById(R.id.title_version)).setText(RP.string(R.string.version) + " " + CUtil.getVersionName());
            ((TextView) layoutDialog.findViewById(R.id.text_whats_new)).setText(CUtil.getWhatsNewText());
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setView(layoutDialog);
            builder.setPositiveButton(RP.string(R.string.ok), null);
            AlertDialog changeLogDialog = builder.create();
            changeLogDialog.show();
        });

        // The version is stored right away, regardless of how the dialog is closed.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("version_number", appVersionNumber);
        editor.apply();
    }

    /**
     * Aktiviert oder deaktiviert die Menüpunkte zum Speichern, Pausieren und Abschließen des Kontrollvorgangs.
     */
    public void checkMenuItems(){
        // Posted to the UI thread because LoadData calls it from its background thread. Save,
        // pause and finish require a database. Without one, the header texts are cleared. The
        // offline layer item requires offline maps.
        runOnUiThread(() -> {
            try {
                Menu navigationMenu = navigationView.getMenu();
                boolean createOption = LocalDBHandler.getInstance().checkIfDatabaseExist();
                navigationMenu.findItem(R.id.nav_save_in_cloud).setEnabled(createOption);
                navigationMenu.findItem(R.id.nav_pause_in_cloud).setEnabled(createOption);
                navigationMenu.findItem(R.id.nav_kontrollvorgang_abschließen).setEnabled(createOption);
                setKatasterText(!createOption);
                navigationMenu.findItem(R.id.menu_item_offline_layer).setEnabled(MapController.getInstance().hasOfflineMaps());
            } catch (Exception ex)  {
                ExceptionController.logException(ex);
            }
        });
    }

    /**
     * Aktiviert oder deaktiviert Menüelemente wie Baumnummer, Kronendurchmesser, Filter und Statistik.
     * @param editable Boolean, true deaktiviert die Elemente
     */
    private void setDisplayMenuItemsEditable(boolean editable) {
        // activate = !editable && the overlay has trees. With editable true (after removeData), or
        // with no trees, the label, crown, filter and statistics items are all disabled.
        runOnUiThread(() -> {
            try {
                Menu navigationMenu = navigationView.getMenu();
                LinearLayout actionViewNr = (LinearLayout) navigationMenu.findItem(R.id.show_baumnummer).getActionView();
                SwitchCompat switchItem = (SwitchCompat) actionViewNr.getChildAt(0);
                LinearLayout actionViewKronendurchmesser = (LinearLayout) navigationMenu.findItem(R.id.show_kronendurchmesser).getActionView();
                SwitchCompat switchItemKronendurchmesser = (SwitchCompat) actionViewKronendurchmesser.getChildAt(0);
                boolean hasBaeume = graphicsOverlay != null && graphicsOverlay.hasBaeume();
                boolean activate = !editable && (graphicsOverlay == null || graphicsOverlay.hasBaeume());
                activate = hasBaeume && activate;
                navigationMenu.findItem(R.id.show_baumnummer).setEnabled(activate);
                switchItem.setEnabled(activate);
                navigationMenu.findItem(R.id.show_kronendurchmesser).setEnabled(activate);
                switchItemKronendurchmesser.setEnabled(activate);
                navigationMenu.findItem(R.id.filter_nKontrolleDatum).setEnabled(activate);
                navigationMenu.findItem(R.id.filter_kvs).setEnabled(activate);
                navigationMenu.findItem(R.id.filter_massnahmen).setEnabled(activate);
                // Statistik wird freigegeben, wenn hasBaeume
                navigationMenu.findItem(R.id.menu_item_statistics).setEnabled(activate);
                // When enabled, the label switches are checked again against the map scale and may
                // be disabled right after.
                if(activate) {
                    checkScaleForLabel();
                }
            } catch (Exception ex)  {
                ExceptionController.logException(ex);
            }
        });
    }

    /**
     * Setzt den Text für den Kataster, Kontrollvorgang und Gebiet im Menü.
     * @param mustReset boolean
     */
    private void setKatasterText(boolean mustReset) {
        // mustReset is true when no database exists. The cadastre, area and filter texts are then
        // blanked.
        if(mustReset) {
            kataster.setText("");
            kontrollgebiet.setText("");
            vorfilterName.setText("");
        } else {
            String filterQuery = CurrentUser.getInstance().getUserFilterAsQuery();
            kataster.setText(igService.KATASTERNAME);
            kontrollgebiet.setText(igService.KONTROLLVORGANGITEM.getName());
            if(filterQuery.isEmpty()) {
                vorfilterName.setText("");
            } else {
                // A non-empty user filter query shows a hint that a pre-filter is active.
                vorfilterName.setText(RP.string(R.string.hinweis_25));
            }
        }
    }

    /**
     * Zeigt die Baumnummer oder Plakette
     */
    private void checkBaumNrLabels(){
        // Flips the switch instead of applying labels directly, so the switch listener stays the
        // single place that applies them.
        LinearLayout actionView = (LinearLayout) navigationView.getMenu().findItem(R.id.show_baumnummer).getActionView();
        SwitchCompat switchItem = (SwitchCompat) actionView.getChildAt(0);
        switchItem.setChecked(!switchItem.isChecked());
    }

    /**
     * Zeigt den Kronendurchmesser
     */
    private void checkKronenDM() {
        // Same pattern as checkBaumNrLabels: flipping the switch runs its listener.
        LinearLayout actionView = (LinearLayout) navigationView.getMenu().findItem(R.id.show_kronendurchmesser).getActionView();
        SwitchCompat switchItem = (SwitchCompat) actionView.getChildAt(0);
        switchItem.setChecked(!switchItem.isChecked());
    }

    /**
     * Bestimmt das Verhalten der Button auf der Karte, bei gedrücktem Zurück-Button im Editier- und Einzeichenmodus.
     */
    private void handleBackClickEditFragment() {
        // Leaving the edit fragment cancels any pending move.
        isMassnahmeSelected = false;
        relocate = false;
        if(getSupportFragmentManager().getBackStackEntryCount() != 0) {
            // With two entries on the back stack, both are popped. Edit mode then ends without
            // saving, the selection is cleared, and the temporary graphic is removed.
            if(getSupportFragmentManager().getBackStackEntryCount() == 2) {
                getSupportFragmentManager().popBackStack();
            }
            getSupportFragmentManager().popBackStack();
            if(graphicsOverlay.isInEditMode()) {
                setEditing(false, false);
            }
            if(graphicsOverlay.getSelectedGraphic() != null) { // Graphic wurde bereits selektiert
                clearSelection();
            }
            graphicsOverlay.removeDisplayedGraphic();
        } else {
            // With an empty back stack, the edit fragment is removed directly by tag.
            Fragment editFragment = getSupportFragmentManager().findFragmentByTag("editordelete");
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(editFragment);
            fragmentTransaction.commit();
        }
        // The map buttons return to their base positions.
        changeButtonPostiton(false, 0);
    }

    /**
     * Bestimmt das Verhalten der Button auf der Karte, bei gedrücktem Zurück-Button im Einzeichenmodus.
     */
    private void handleBackClickAddFragment() {
        // While a shape is being drawn, creation stops without saving. Otherwise the selection,
        // the background highlight and the panel are cleared.
        if(graphicsOverlay.isInCreatingMode()) {
            setCreating(false, false);
        } else {
            clearSelection();
            graphicsOverlay.setGraphicBackground(null);
            setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
        closeFragment();
    }

    /**
     * Setzt den TouchListener auf die mapView.
     */
    private void setMapOnTouchListener() {
        // All taps on the map go through this listener, which calls back into handleSingleMapClick
        // and handleMapLongClick.
        mMapView.setOnTouchListener(new IdentifyGraphicsOverlayTouchListener(this, mMapView));
    }

    /**
     * Setzt den North Button auf der Karte. Bestimmt das Rotate sowie die Methode bei onClick.
     */
    private void setNorthButton() {
        final Button button = findViewById(R.id.button_north);
        mMapView.addMapRotationChangedListener(event -> {
            // The button turns against the map rotation, so it keeps pointing north, and it is
            // hidden at rotation 0.
            button.setRotation(-(float) event.getSource().getMapRotation());
            button.setVisibility((event.getSource().getMapRotation() == 0) ? View.INVISIBLE : View.VISIBLE);
        });
        button.setOnClickListener(v -> mMapView.setViewpointRotationAsync(0));
    }

    /**
     * Diese Methode wird beim Click auf der Karte aufgerufen.
     * Sie dient dazu um einen Baum auf der MapView Selektieren zu können.
     * @param screenPoint Android Point
     */
    public void handleSingleMapClick(android.graphics.Point screenPoint) {
        // Relocation mode: this tap gives the new position of the selected tree or measure instead
        // of selecting anything.
        if(relocate) {
            // Graphic soll in der Karte relokiert werden
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportFragmentManager().popBackStack();
            }
            // Moves the buttons back above the smartbar unless the panel is collapsed.
            if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                changeButtonPostiton(false, smartbarLayout.getHeight());
            }
            Point point = mMapView.screenToLocation(screenPoint);
            // Measure move: all overlays are identified at 10 px, with at most one graphic each.
            // The first hit with more than one attribute decides. If its tree GUID equals the
            // selected measure's, a copy of the measure with the tap coordinates goes through the
            // normal measure save. The loop stops after that first hit either way.
            if (isMassnahmeSelected) {
                ListenableFuture<List<IdentifyGraphicsOverlayResult>> identifyResults = mMapView.identifyGraphicsOverlaysAsync(screenPoint, 10.0, false, 1);
                identifyResults.addDoneListener(() -> {
                    try {
                        List<IdentifyGraphicsOverlayResult> result = identifyResults.get();
                        if(result.size() > 0) {
                            for(IdentifyGraphicsOverlayResult overlayResult: result) {
                                Graphic graphic = overlayResult.getGraphics().get(0);
                                if(graphic.getAttributes().size() > 1) {
                                    if(graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString().equals(graphicsOverlay.getSelectedMassnahme().getAttributes().get(RP.string(R.string.guid_baum)).toString())) {
                                        // The attributes are copied into a new map, so the old
                                        // item keeps the values from before the move.
                                        Map<String, Object> oldValues = new HashMap<>(graphicsOverlay.getSelectedMassnahme().getAttributes());
                                        MassnahmenItem oldItem = new MassnahmenItem(oldValues);
                                        oldItem.setHasKoordinates(true);
                                        MassnahmenItem newItem = new MassnahmenItem(oldItem);
                                        newItem.setX(point.getX());
                                        newItem.setY(point.getY());
                                        oAS_Massnahme_Fragment_SetMassnahme(newItem, oldItem, false);
                                        lockSideMenu(false);
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        ExceptionController.logException(e);
                    }
                    // The selection is cleared once identification is done, whether or not the
                    // measure moved.
                    clearSelection();
                });
            } else {
                // Tree move: the new point is stored in CSelectedBaum, the temporary marker is
                // removed, and the registers are refilled from the first tab.
                CSelectedBaum.getInstance().setNewPosition(point);
                graphicsOverlay.removeDisplayedGraphic();
                viewPager.setCurrentItem(0);
                setRegisters();
                setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            // Reset right away, before the asynchronous measure identification has finished.
            relocate = false;
        } else {
            clearSelection();
            if (tolerance < 500) {
                // All three queries start at once. checkBaumSelection then blocks on each result
                // in the order trees, measures, areas, so a tree wins over a measure, and a
                // measure wins over an area under the same tap.
                ListenableFuture<IdentifyGraphicsOverlayResult> baeume = mMapView.identifyGraphicsOverlayAsync(graphicsOverlay.getBaeume(), screenPoint, 10.0, false, 1);
                ListenableFuture<IdentifyGraphicsOverlayResult> flaechen = mMapView.identifyGraphicsOverlayAsync(graphicsOverlay.getFlaechen(), screenPoint, 10.0, false, 1);
                ListenableFuture<IdentifyGraphicsOverlayResult> massnahmen = mMapView.identifyGraphicsOverlayAsync(graphicsOverlay.getMassnahmen(), screenPoint, 10.0, false, 1);
                boolean matchingItemFound = checkBaumSelection(baeume, false);
                if(!matchingItemFound) matchingItemFound = checkBaumSelection(massnahmen, true);
                if(!matchingItemFound) matchingItemFound = checkBaumSelection(flaechen, false);
                // Tapping empty map hides the route item and the panel and drops the selection.
                if (!matchingItemFound) {
                    showDirections(false);
                    setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    clearSelection();
                }
            }
        }
    }

    /**
     * Prüft, ob ein Eintrag in der Datenbank für den GeoScreenpoint gefunden wird
     *
     * @param result ListenableFuture<IdentifyGraphicsOverlayResult>
     * @return boolean
     */
    private boolean checkBaumSelection(ListenableFuture<IdentifyGraphicsOverlayResult> result, boolean isMassnahme) {
        try {
            // get() waits on the calling thread until the identify call has finished.
            IdentifyGraphicsOverlayResult identifyBaeume = result.get();
            if (identifyBaeume.getGraphics().size() > 0) {
                Graphic identifiedGraphic = identifyBaeume.getGraphics().get(0);
                // A measure is selected on the overlay, the panel is hidden, and the measure
                // fragment opens with the measure's attributes as an existing measure.
                if(isMassnahme) {
                    graphicsOverlay.selectMassnahme(identifiedGraphic);
                    setRegisters();
                    setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    prepareMassnahmeFragment(new MassnahmenItem(identifiedGraphic.getAttributes()), false);
                } else {
                    // A tree or area is selected and shown from the first register tab.
                    graphicsOverlay.selectGraphic(identifiedGraphic);
                    viewPager.setCurrentItem(0);
                    setRegisters();
                }
                return true;
            }
        } catch (Exception ex) {
            // On failure the panel is hidden and false is returned, so the caller goes on to the
            // next overlay.
            setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            clearSelection();
            ExceptionController.logException(ex);
        }
        return false;
    }

    public void handleMapLongClick(MotionEvent motionEvent, final android.graphics.Point screenPoint) {
        // Unselecting the new-feature button makes setCreating take the long-press point instead
        // of the device location.
        button_newFeature.setSelected(false);
        this.motionEvent = motionEvent;
        if(!relocate) {
            if(graphicsOverlay != null) {
                final Point point = mMapView.screenToLocation(screenPoint);
                // Long press: the first graphic of each overlay at the point is checked in turn.
                // Quad graphics are skipped. A single tree opens edit/delete. An editor with a
                // selected single tree gets a marker at the point for an object that is not a
                // measure. A measure opens measure edit. Any other object is selected and opens
                // edit/delete.
                final ListenableFuture<List<IdentifyGraphicsOverlayResult>> identifyResults = mMapView.identifyGraphicsOverlaysAsync(screenPoint, 10.0, false, 1);
                identifyResults.addDoneListener(() -> {
                    try {
                        List<IdentifyGraphicsOverlayResult> identifiedBaeume = identifyResults.get();
                        if (identifiedBaeume.size() > 0) {
                            for (IdentifyGraphicsOverlayResult identifyGraphicsOverlayResult : identifiedBaeume) {
                                Graphic graphic = identifyGraphicsOverlayResult.getGraphics().get(0);
                                if(graphic.getAttributes().size() > 1) {
                                    if(graphic.getAttributes().containsKey(RP.string(R.string.id_baum_kategorie))) {
                                        if(graphic.getAttributes().get(RP.string(R.string.id_baum_kategorie)).equals(CSelectedBaum.Category.Quad.toString())) {
                                            continue;
                                        }
                                    }
                                    if(graphicsOverlay.isGraphicEinzelbaum(graphic.getAttributes())) {
                                        graphicsOverlay.selectGraphic(graphic);
                                        CSelectedBaum.getInstance().setGraphic(graphic);
                                        prepareEditOrDeleteFragment(false);
                                        return;
                                    } else if(CurrentUser.getInstance().isEditor() && graphicsOverlay.getSelectedGraphic() != null) {
                                        if(graphicsOverlay.isGraphicEinzelbaum(graphicsOverlay.getSelectedGraphic().getAttributes())
                                                && !graphic.getAttributes().containsKey(RP.string(R.string.id_massnahme))) {
                                            graphicsOverlay.showTappedLocation(point, graphicsOverlay.getSelectedGraphic().getAttributes());
                                            CSelectedBaum.getInstance().setGraphic(graphic);
                                            setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                            prepareEditOrDeleteFragment(false);
                                            return;
                                        }
                                    }
                                    if(graphic.getAttributes().containsKey(RP.string(R.string.id_massnahme))) {
                                        setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                        clearSelection();
                                        graphicsOverlay.selectMassnahme(graphic);
                                        prepareEditOrDeleteFragment(true);
                                        return;
                                    }
                                    graphicsOverlay.selectGraphic(graphic);
                                    CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
                                    if(!CSelectedBaum.getInstance().isEinzelbaum()) {
                                        graphicsOverlay.showTappedLocation(point, graphicsOverlay.getSelectedGraphic().getAttributes());
                                    }
                                    setRegisters();
                                    setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                    prepareEditOrDeleteFragment(false);
                                    return;
                                } else if(identifiedBaeume.size() == 1) {
                                    if (CurrentUser.getInstance().isEditor() && graphicsOverlay.getSelectedGraphic() != null
                                            && graphicsOverlay.isGraphicEinzelbaum(graphicsOverlay.getSelectedGraphic().getAttributes())) {
                                        graphicsOverlay.showTappedLocation(point, graphicsOverlay.getSelectedGraphic() != null ? graphicsOverlay.getSelectedGraphic().getAttributes() : null);
                                    } else {
                                        clearSelection();
                                        setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                        graphicsOverlay.showTappedLocation(point, null);
                                    }
                                    prepareAddGraphicFragment(false);
                                    return;
                                }
                            }
                        } else {
                            // Empty map: only editors can add. A selected single tree stays as the
                            // background and gives its attributes. Otherwise the previous
                            // attributes are passed on and the selection is cleared.
                            if (CurrentUser.getInstance().isEditor()) {
                                if (graphicsOverlay.getSelectedGraphic() != null && graphicsOverlay.isGraphicEinzelbaum(graphicsOverlay.getSelectedGraphic().getAttributes())) {
                                    graphicsOverlay.showTappedLocation(point, graphicsOverlay.getSelectedGraphic().getAttributes());
                                    graphicsOverlay.setGraphicBackground(graphicsOverlay.getSelectedGraphic());
                                } else {
                                    Map<String, Object> lastAttributes = graphicsOverlay.getSelectedGraphic() != null ? graphicsOverlay.getSelectedGraphic().getAttributes() : null;
                                    if(graphicsOverlay.getSelectedGraphic() != null) {
                                        graphicsOverlay.setGraphicBackground(graphicsOverlay.getSelectedGraphic());
                                    }
                                    clearSelection();
                                    setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                    graphicsOverlay.showTappedLocation(point, lastAttributes);
                                }
                                prepareAddGraphicFragment(false);
                            }
                        }
                    } catch (Exception ex) {
                        clearSelection();
                        ExceptionController.logException(ex);
                    }
                });
            }
        }
    }

    public void handleMapZoom() {
        // After zooming, the tap tolerance is recomputed and the extent of the tree layer (not the
        // visible area) is stored for getLastExtent.
        setClickTolerance();
        if(graphicsOverlay != null) {
            final Envelope envelope = graphicsOverlay.getBaeumeLayerExtent();
            if(envelope != null) {
                lastXMin = envelope.getXMin();
                lastYMin = envelope.getYMin();
                lastXMax = envelope.getXMax();
                lastYMax = envelope.getYMax();
            }
        }
        checkScaleForLabel();
    }

    /**
     * Lokaliert die Position des Benutzers wenn dies im Menü aktiviert wurde.
     */
    private void setLocateButton() {
        try {
            // The locate button becomes visible only after data has loaded. Each change of the
            // toggle runs positionLocator.
            toggleButton_locate.setVisibility(View.VISIBLE);
            toggleButton_locate.setOnCheckedChangeListener((buttonView, isChecked) -> positionLocator(isChecked));
            // Base positions are captured once, while toggleButtonLocateY is still 0. For example,
            // locate Y 800 and new-feature Y 650 give a gap of 150, so in landscape the
            // new-feature base is its X minus half the toolbar height minus 150.
            if(toggleButtonLocateY == 0) {
                toggleButtonLocateY = toggleButton_locate.getY();
                buttonNewFeatureY = button_newFeature.getY();
                toggleButtonLocateY_Landscape = toggleButton_locate.getX() - toolbar.getHeight() / 2;
                buttonNewFeatureY_Landscape = button_newFeature.getX() - toolbar.getHeight() / 2 - (toggleButtonLocateY - buttonNewFeatureY);
                dragViewY = dragView.getY();
                dragViewX = dragView.getWidth() - toolbar.getHeight() / 2;
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }

    /**
     * Setzt den Button, zum hinzufügen von Einträgen eines Einzelbaums oder einer Fläche
     */
    private void setAddLocationButton() {
        // Starts adding at the device position. This is refused with a message while a shape is
        // being drawn or edited.
        button_newFeature.setOnClickListener(UIEvents.addOnClickListener(view -> {
            if (!graphicsOverlay.isInCreatingMode() && !graphicsOverlay.isInEditMode()) {
                button_newFeature.setSelected(true);
                // Without a location fix or loaded data, the tap only marks the button as
                // selected.
                if (mLocation != null && graphicsOverlay != null) {
                    Map<String, Object> attributes = null;
                    if(graphicsOverlay.getSelectedGraphic() != null) {
                        attributes = graphicsOverlay.getSelectedGraphic().getAttributes();
                    }
                    // If the position lies inside an object and a graphic is selected, the marker
                    // goes to the position, the selection stays as the background, and the
                    // fragment opens for adding on that area.
                    boolean intersects = graphicsOverlay.intersects(mLocation);
                    if(graphicsOverlay.getSelectedGraphic() != null && intersects) {
                        Point point = (Point) GeometryEngine.project(mLocation, SpatialReferences.getWebMercator());
                        graphicsOverlay.showTappedLocation(point, attributes);
                        graphicsOverlay.setGraphicBackground(graphicsOverlay.getSelectedGraphic());
                        prepareAddGraphicFragment(true);
                    } else {
                        final Map<String, Object> finalAttributes = attributes;
                        // Otherwise the graphics at the position's screen point are identified. A
                        // hit selects that object and adds on it. A miss adds a free object, with
                        // any current selection as the background.
                        final ListenableFuture<List<IdentifyGraphicsOverlayResult>> identifyResults = mMapView.identifyGraphicsOverlaysAsync(mMapView.locationToScreen(mLocation), 10.0, false, 1);
                        identifyResults.addDoneListener(() -> {
                            try {
                                List<IdentifyGraphicsOverlayResult> identifiedBaeume = identifyResults.get();
                                Point point = (Point) GeometryEngine.project(mLocation, SpatialReferences.getWebMercator());
                                if (identifiedBaeume.size() > 0 && identifiedBaeume.get(0).getGraphics().size() > 0) {
                                    Graphic graphic = identifiedBaeume.get(0).getGraphics().get(0);
                                    graphicsOverlay.selectGraphic(graphic);
                                    viewPager.setCurrentItem(0);
                                    setRegisters();
                                    graphicsOverlay.showTappedLocation(point, finalAttributes);
                                    prepareAddGraphicFragment(true);
                                } else {
                                    graphicsOverlay.showTappedLocation(point, finalAttributes);
                                    if(graphicsOverlay.getSelectedGraphic() != null) {
                                        graphicsOverlay.setGraphicBackground(graphicsOverlay.getSelectedGraphic());
                                    }
                                    prepareAddGraphicFragment(false);
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                clearSelection();
                                ExceptionController.logException(e);
                                button_newFeature.setSelected(false);
                            }
                        });
                    }
                }
            } else {
                NotifyUser.showMessage(RP.string(R.string.hinweis_26));
            }
        }));
    }

    /**
     * Führt die onBaeumeLoaded-Funktion auf.
     * Zeigt den Button zum Zeichnen eines "neuen" Feature an, wenn Baeume dargestellt werden.
     */
    private void onBaeumeLoaded() {
        // The new-feature button only appears while locating is switched on.
        if (toggleButton_locate.isChecked()) {
            button_newFeature.setVisibility(View.VISIBLE);
        }
        initSmartBar();
    }

    /**
     * Führt die onLabelsLoaded-Funktion auf.
     */
    private void onLabelsLoaded() {
        checkScaleForLabel();
    }

    /**
     * Fügt die Zoomstufen mit der zugehörigen Klicktoleranz hinzu.
     */
    private void setZoomlevels() {
        try {
            // Hinzufügen von Zoomlevels
            zoomlevels.put(1000D, 20);
            zoomlevels.put(16000D, 5);
            zoomlevels.put(32000D, 1);
        } catch (Exception ex){
            ExceptionController.logException(ex);
        }
    }

    //
    //
    //  anderen Methoden
    //
    //

    /**
     * Setzt die Position des "Benutzers" auf der Karte.
     * @param locate boolean
     */
    private void positionLocator(boolean locate) {
        try {
            // Without the fine location permission it is requested instead, and the result comes
            // back through onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                boolean isGPSEnabled = false;
                LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    try {
                        isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                        ExceptionController.logException(ex);
                    }
                }
                final LocationDisplay locationDisplay = mMapView.getLocationDisplay();
                // RECENTER pans the map back to the device position when the position leaves the
                // view.
                locationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.RECENTER);
                if (locationChangedListener == null) {
                    // Each fix is projected to Web Mercator, stored in mLocation and brought into
                    // view if it is outside the visible area.
                    locationChangedListener = event -> {
                        if(event.getLocation().getPosition() != null) {
                            mLocation = (Point) GeometryEngine.project(event.getLocation().getPosition(), SpatialReferences.getWebMercator());
                            showGraphicInCurrentExtent(mLocation);
                        }
                    };
                    locationDisplay.addLocationChangedListener(locationChangedListener);
                }
                if (isGPSEnabled) {
                    if(locate) {
                        // The new-feature button is shown only with loaded data, and only to users
                        // who are neither isPflegeUser nor isReader.
                        if(button_newFeature != null && graphicsOverlay != null && !CurrentUser.getInstance().isPflegeUser() && !CurrentUser.getInstance().isReader()) {
                            button_newFeature.setVisibility(View.VISIBLE);
                        }
                        // startAsync runs only if the display has not started yet, so repeated
                        // toggles do not restart it.
                        if(!locationDisplay.isStarted())
                            locationDisplay.startAsync();
                    } else {
                        if(button_newFeature != null) {
                            button_newFeature.setVisibility(View.INVISIBLE);
                        }
                        if (locationDisplay.isStarted()) {
                            locationDisplay.stop();
                        }
                    }
                } else {
                    // With GPS off, the toggle is reset and the OK button opens the system
                    // location settings.
                    toggleButton_locate.setChecked(false);
                    new AlertDialog.Builder(this)
                            .setTitle(RP.string(R.string.hinweis))
                            .setMessage(RP.string(R.string.hinweis_27))
                            .setNegativeButton(RP.string(R.string.ok), (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                            .setCancelable(false)
                            .show();
                }
            } else {
                ArbokatPermissionRequest.requestPermission(this, ArbokatPermissionRequest.PERMISSION_REQUEST_ACCESS_FINE_LOCATION, toggleButton_locate);
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }

    /**
     * Setzt die Klicktoleranz abhängig vom Kartenmaßstab.
     */
    private void setClickTolerance() {
        double currentMapScale;
        // A saved scale is used once and then reset to 0. Traced: 500 gives 20, 2500 gives 5,
        // 40000 gives 1. A scale of exactly 1000 matches neither of the first two conditions and
        // also gives 1.
        if(mapScale != 0) {
            currentMapScale = mapScale;
            mapScale = 0;
        } else {
            currentMapScale = mMapView.getMapScale();
        }
        if (currentMapScale < 1000) {
            tolerance = zoomlevels.get(1000D);
        } else if (currentMapScale < 32000 && currentMapScale > 1000) {
            tolerance = zoomlevels.get(16000D);
        } else {
            tolerance = zoomlevels.get(32000D);
        }
    }

    /**
     * Zentriert die Karte auf die Geometrie, wenn diese außerhalb des sichtbaren Bereichs liegt.
     */
    public void showGraphicInCurrentExtent(Geometry geometry) {
        // A point counts as out of view when it lies outside the visible extent. A polygon counts
        // as out of view unless its whole extent fits inside. Any non-point geometry is treated as
        // a polygon.
        Envelope envelope = mMapView.getVisibleArea().getExtent();
        double xMin = envelope.getXMin();
        double yMin = envelope.getYMin();
        double xMax = envelope.getXMax();
        double yMax = envelope.getYMax();
        // A null geometry returns after the visible extent has been read, without moving the map.
        if(geometry == null)
            return;
        boolean outOfView = false;
        if(geometry instanceof Point) {
            Point point = (Point) geometry;
            double x = point.getX();
            double y = point.getY();
            if(!(x >= xMin && x <= xMax) || !(y >= yMin && y <= yMax)) {
                outOfView = true;
            }
        } else {
            Polygon polygon = (Polygon) geometry;
            Envelope extent = polygon.getExtent();
            double graphicXMin = extent.getXMin();
            double graphicYMin = extent.getYMin();
            double graphicXMax = extent.getXMax();
            double graphicYMax = extent.getYMax();
            if(!(graphicXMin >= xMin && graphicXMax <= xMax) || !(graphicYMin >= yMin && graphicYMax <= yMax)) {
                outOfView = true;
            }
        }
        if(outOfView) {
            // A point is centered at scale 1:1000. A polygon's extent is widened by 10 map units
            // on each side, so x 100..200 becomes 90..210.
            Envelope extent = geometry.getExtent();
            double envelopeXMax = extent.getXMax() + 10;
            double envelopeXMin = extent.getXMin() - 10;
            double envelopeYMax = extent.getYMax() + 10;
            double envelopeYMin = extent.getYMin() - 10;
            if(geometry instanceof Point) {
                mMapView.setViewpointAsync(new Viewpoint((Point) geometry, 1000));
            } else {
                Envelope newextent = new Envelope(envelopeXMin, envelopeYMin, envelopeXMax, envelopeYMax, SpatialReferences.getWebMercator());
                mMapView.setViewpointAsync(new Viewpoint(newextent));
            }
        }
    }

    /**
     * Gibt das letze Extent zurück, wenn eins vorhanden ist.
     * Ansonsten wird das Extent der Datenbank ausgelesen
     * @return Envelope
     */
    public Envelope getLastExtent() {
        Envelope resultEnvelope = null;
        // A stored extent needs all four corners. Only then is it used, and the tap tolerance is
        // recomputed for it.
        if (lastXMin != null && lastYMin != null && lastXMax != null && lastYMax != null) {
            resultEnvelope = new Envelope(lastXMin, lastYMin, lastXMax, lastYMax, SpatialReferences.getWebMercator());
        }
        if(resultEnvelope != null) {
            lastXMin = resultEnvelope.getXMin();
            lastYMin = resultEnvelope.getYMin();
            lastXMax = resultEnvelope.getXMax();
            lastYMax = resultEnvelope.getYMax();
            setClickTolerance();
        }
        // Without a stored extent, the bounds of all tree coordinates are widened by 100 units on
        // each side. If all four queries return 0, a fixed default envelope is used.
        if (resultEnvelope == null){
            double maxX = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MAX(X) FROM tbl_Baum;");
            double minX = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MIN(X) FROM tbl_Baum;");
            double maxY = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MAX(Y) FROM tbl_Baum;");
            double minY = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MIN(Y) FROM tbl_Baum;");

            if (maxX != 0 || minX != 0 || maxY != 0 || minY != 0){
                resultEnvelope = new Envelope(minX -100, minY - 100, maxX + 100, maxY +100, SpatialReferences.getWebMercator());
            } else {
                resultEnvelope = new Envelope(763141, 7368057, 1686009, 5977405, SpatialReferences.getWebMercator());
            }
        }
        return resultEnvelope;
    }

    /**
     * Übernimmt den neu angelegten Baum und öffnet das SlidingUpPanel.
     */
    @Override
    public void addGraphic() {
        // isNewGraphic makes the next EXPANDED state run checkRequiredFields again. The panel
        // opens fully so the new tree can be filled in at once.
        isNewGraphic = true;
        graphicsOverlay.addDisplayedBaum();
        viewPager.setCurrentItem(0);
        setRegisters();
        closeFragment();
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        checkRequiredFields();
        if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            changeButtonPostiton(false, smartbarLayout.getHeight());
        }
        // A new tree can be the first one, so label, filter and statistics items are enabled
        // again.
        setDisplayMenuItemsEditable(false);
    }

    /**
     * Zeigt ein Label je nach ausgewähltem Attribut an.
     */
    private void showLabel(boolean isChecked) {
        // Does nothing until LoadData has created the overlay.
        if(graphicsOverlay != null) {
            graphicsOverlay.showBaumnummerLabels(isChecked);
        }
    }

    /**
     * Färbt die Symbole abhängig vom gewählten Filter.
     */
    private void colorGraphics(ArbokatGraphicsOverlay.FILTER filter) {
        if(graphicsOverlay != null) {
            graphicsOverlay.colorGraphics(filter);
        }
    }

    /**
     * Aktiviert oder deaktiviert die Darstellung des Kronendurchmessers abhängig vom ausgewählten Attribut.
     */
    private void showKronenDM(boolean isChecked) {
        if(graphicsOverlay != null) {
            graphicsOverlay.showKronenDM(isChecked);
        }
    }

    private void checkScaleForLabel() {
        // Label and crown switches are enabled only at scale 1:5000 or closer: 1:4000 enables
        // them, 1:6000 disables them. A pending saved scale replaces the map's own value. Nothing
        // changes while there are no trees.
        runOnUiThread(() -> {
            if(graphicsOverlay != null && graphicsOverlay.hasBaeume()) {
                Menu menu = navigationView.getMenu();
                LinearLayout actionViewNr = (LinearLayout) menu.findItem(R.id.show_baumnummer).getActionView();
                SwitchCompat switchItem = (SwitchCompat) actionViewNr.getChildAt(0);
                LinearLayout actionViewKronendurchmesser = (LinearLayout) menu.findItem(R.id.show_kronendurchmesser).getActionView();
                SwitchCompat switchItemKronendurchmesser = (SwitchCompat) actionViewKronendurchmesser.getChildAt(0);
                boolean activate = mMapView.getMapScale() <= 5000D;
                if(mapScale != 0) {
                    activate = mapScale <= 5000D;
                }
                menu.findItem(R.id.show_baumnummer).setEnabled(activate);
                switchItem.setEnabled(activate);
                menu.findItem(R.id.show_kronendurchmesser).setEnabled(activate);
                switchItemKronendurchmesser.setEnabled(activate);
            }
        });
    }

    /**
     * Hebt die Selektion des Features auf.
     */
    @Override
    public void clearSelection() {
        // Safe to call before data is loaded, since it only acts when the overlay exists.
        if(graphicsOverlay != null) {
            graphicsOverlay.clearSelection();
        }
    }

    private void checkFotos() {
        // Runs on a worker thread: photo files are moved from the old folder layout first. A
        // download follows only with photo sync enabled, the start extra "startedWithoutData" set,
        // and a first count above 0 in the download info.
        new Thread(() -> {
            FileController.copyFilesFromOldToNewFilesystem(this, LocalDBHandler.getInstance().queryDokumenteNames(this));
            if(!igService.isFotoSyncEnabled()) return;
            if(getIntent() == null || getIntent().getExtras() == null) return;
            if(getIntent().getExtras().getBoolean("startedWithoutData", false)) {
                try {
                    if (igService.getCountAndSizeFromSyncInfos(true, igService.getDownloadInfo(this))[0] > 0) {
                        startFotoDownload();
                    }
                } catch (Exception e) {
                    ExceptionController.logException(e);
                }
            }
        }).start();
    }

    public void startFotoDownload() {
        // The download and the removal of deleted images run on their own thread. Failures are
        // only logged.
        new Thread(() -> {
            try {
                igService.checkDownloadImage(this, new ArrayList<>());
                igService.deleteImages(this);
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }).start();
    }

    /**
     * Löscht alle relevanten Daten aus der Datenbank
     */
    private void removeData() {
        // Runs on the UI thread. The panel, the selection and the overlay are cleared, the extent
        // and the stored inspection item are removed from preferences, and the database is deleted
        // in finally, so it is removed even when an earlier step fails.
        runOnUiThread(() -> {
            try {
                setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                clearSelection();
                if (graphicsOverlay != null) {
                    graphicsOverlay.clearGraphics();
                    // With the overlay null, the rest of the class treats the app as having no
                    // data loaded.
                    graphicsOverlay = null;
                    checkMenuItems();
                    setDisplayMenuItemsEditable(true);
                }
                lastXMin = null;
                lastXMax = null;
                lastYMin = null;
                lastYMax = null;
                SharedPreferences settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("x0");
                editor.remove("x2");
                editor.remove("y0");
                editor.remove("y2");
                editor.remove("kv_item");
                editor.apply();
                runOnUiThread(() -> button_newFeature.setVisibility(View.INVISIBLE));
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                LocalDBHandler.getInstance().deleteArbokatDatabase();
            }
        });
    }

    /**
     * Hebt die Selektion auf und entfernt die Graphics von der Karte.
     */
    @SuppressWarnings("unused")
    private void reloadData() {
        clearSelection();
        graphicsOverlay.clearGraphics();
    }

    /**
     * Initialisiert die SmartBar und trägt die Adapter und das Aussehen ein.
     */
    private void initSmartBar() {
        runOnUiThread(() -> {
            try {
                // Resets the selected-object holder. The adapter is rebuilt, and the first two
                // register fragments are taken from it directly. The other tabs are fetched when
                // they are first selected.
                CSelectedBaum.getInstance().init();
                fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
                viewPager.setAdapter(fragmentAdapter);
                registerAllgemein = (RegisterAllgemeinFragment) fragmentAdapter.getFragment(0);
                registerSymptome = (RegisterSymptomeFragment) fragmentAdapter.getFragment(1);
                setPageIndicatorListener();
                slidingUpPanelLayout.addPanelSlideListener(getPanelslidelistener());
                // Only the smartbar header acts as the drag handle, so the register content can
                // scroll.
                slidingUpPanelLayout.setDragView(smartbarLayout);
                smartbarLayout.setOnClickListener(getSmartbarClickListener());
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            }
        });
    }

    /**
     * Setzt die Inhalte der Register.
     */
    private void setRegisters() {
        // Runs on the UI thread because it is also called from identify callbacks.
        runOnUiThread(() -> {
            try {
                // Copies the overlay's selection into CSelectedBaum, which every register reads
                // from.
                CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
                if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN || slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                newBaumSelected = true;
                // The list position is found by indexOf with a new BaumIndexItem built from GUID,
                // number and plaque. If no item is equal, the index is -1.
                CSelectedBaum.getInstance().setCurrentIndex(graphicsOverlay.getBaumIndexItemList().indexOf(new BaumIndexItem(CSelectedBaum.getInstance().getGuid_Baum(), CSelectedBaum.getInstance().getNummer(), CSelectedBaum.getInstance().getPlakette())));
                setSmartBarsButtons();
                setSmartBarText();
                updateSmartBarsView();
                showGraphicInCurrentExtent(CSelectedBaum.getInstance().getGeometry());
                // Single trees use the symptoms tab, and areas use the species-and-symptoms tab
                // under the same position.
                if (CSelectedBaum.getInstance().isEinzelbaum()) { // Einzelbaum Symptome
                    tabLayout.getTabAt(1).setText(RP.string(R.string.symptome));
                } else { // Fläche spezielles Symptome Register
                    tabLayout.getTabAt(1).setText(RP.string(R.string.art_symptome));
                }
                registerAllgemein.loadData();
                registerSymptome.setTextSymptome();
                // Replaced with an empty list. The photo tab reloads because newBaumSelected is
                // now set.
                fotoItems = new ArrayList<>();
                showDirections(true);
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            }
        });
    }

    /**
     * Registriert OnClickListener für den Warning und Check Button.
     */
    private void setSmartBarsButtons() {
        // The warning button opens the panel at tab 3, which holds the measures.
        button_Massnahme.setOnClickListener(view -> {
            setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            viewPager.setCurrentItem(3);
        });

        // The check button opens the control fragment for a traffic safety check.
        button_Verkehrssicher.setOnClickListener(UIEvents.addOnClickListener(view -> showFragment("kontrolle_verkehrssicherheit", new KontrolleFragment(), null)));

        buttonNextFeature = findViewById(R.id.button_next_feature);
        buttonNextFeature.setOnClickListener(v -> {
            try {
                // The index is looked up again by GUID before each step, so edits made since
                // selection do not leave it stale. With 5 trees, index 4 is the last one and
                // "next" does nothing.
                CSelectedBaum.getInstance().setCurrentIndex(graphicsOverlay.searchBaumIndexByGUID_Baum(CSelectedBaum.getInstance().getGuid_Baum()));
                if(CSelectedBaum.getInstance().getCurrentIndex() < graphicsOverlay.getBaumIndexItemList().size() - 1) {
                    viewPager.setCurrentItem(0);
                    int index = CSelectedBaum.getInstance().getCurrentIndex() + 1;
                    graphicsOverlay.selectGraphic(graphicsOverlay.getGraphicByGUID_Baum(graphicsOverlay.getBaumIndexItemList().get(index).guid_baum));
                    setRegisters();
                }
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            }
        });

        buttonPreviousFeature = findViewById(R.id.button_previous_feature);
        buttonPreviousFeature.setOnClickListener(v -> {
            try {
                CSelectedBaum.getInstance().setCurrentIndex(graphicsOverlay.searchBaumIndexByGUID_Baum(CSelectedBaum.getInstance().getGuid_Baum()));
                // "Previous" steps back while the index is above 0. At index 0 it reselects the
                // first item, which refreshes its registers.
                if(CSelectedBaum.getInstance().getCurrentIndex() > 0) {
                    viewPager.setCurrentItem(0);
                    int index = CSelectedBaum.getInstance().getCurrentIndex() - 1;
                    graphicsOverlay.selectGraphic(graphicsOverlay.getGraphicByGUID_Baum(graphicsOverlay.getBaumIndexItemList().get(index).guid_baum));
                    setRegisters();
                } else if(CSelectedBaum.getInstance().getCurrentIndex() == 0) {
                    int index = CSelectedBaum.getInstance().getCurrentIndex();
                    graphicsOverlay.selectGraphic(graphicsOverlay.getGraphicByGUID_Baum(graphicsOverlay.getBaumIndexItemList().get(index).guid_baum));
                    setRegisters();
                }
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            }
        });
    }

    @Override
    public void checkRequiredFields() {
        try {
            // Only applies when required fields are configured and the user is an editor.
            // Otherwise the lock state stays as it was.
            if (ControlFelder.getInstance().hasRequiredFields() && CurrentUser.getInstance().isEditor()) {
                boolean registerAllgemeinComplete = CSelectedBaum.getInstance().checkRequiredFieldsOfRegisterAllgemein();
                boolean registerSymptomeComplete = CSelectedBaum.getInstance().checkRequiredFieldsOfRegisterSymptome();
                boolean registerBewertungComplete = CSelectedBaum.getInstance().checkRequiredFieldsOfRegisterBewertung();
                boolean registerKontrolleComplete = CSelectedBaum.getInstance().checkRequiredFieldsOfRegisterKontrolle();
                // The panel is unlocked only when all four registers are complete. Otherwise touch
                // and the next/previous buttons are disabled and the panel is forced open.
                boolean iconGreen = registerAllgemeinComplete && registerSymptomeComplete && registerBewertungComplete && registerKontrolleComplete;
                lockSmartbar = !iconGreen;
                slidingUpPanelLayout.setTouchEnabled(iconGreen);
                buttonNextFeature.setEnabled(iconGreen);
                buttonPreviousFeature.setEnabled(iconGreen);
                if (!iconGreen) {
                    setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }

    /**
     * Selektiert einen Baum, bei dem noch Pflichtfelder fehlen.
     */
    private void checkLockState() {
        try {
            // Looks for the first tree that still misses required fields and opens it, so an
            // editor cannot leave incomplete data behind.
            if (ControlFelder.getInstance().hasRequiredFields() && CurrentUser.getInstance().isEditor()) {
                StringBuilder stringBuilderEinzelbaum = new StringBuilder();
                StringBuilder stringBuilderFlaeche = new StringBuilder();
                // The query has the form WHERE (Einzelbaum AND (conditions)) OR (not Einzelbaum
                // AND (conditions)). For a number field F1 and a text field F2 the single-tree
                // part is "(tbl_Baum.F1 IS NULL) OR (tbl_Baum.F2 IS NULL OR tbl_Baum.F2 = '')".
                stringBuilderEinzelbaum.append("SELECT control_MobileOutputControl.GUID_Baum FROM control_MobileOutputControl LEFT JOIN tbl_Baum ON control_MobileOutputControl.GUID_Baum = tbl_Baum.GUID_Baum WHERE (");
                List<RequiredField> requiredFields = ControlFelder.getInstance().getRequiredFields();
                String kvsGUID = "";
                int lengthFl = 0;
                stringBuilderEinzelbaum.append("tbl_Baum.Baum_Kategorie = 'Einzelbaum' AND (");
                // length marks the end of the fixed prefix. " OR " is only added after a condition
                // has already been appended.
                int length = stringBuilderEinzelbaum.length();
                for (int i = 0; i < requiredFields.size(); i++) {
                    RequiredField requiredField = requiredFields.get(i);
                    if(requiredField.isRelevantForSingleBaum()) {
                        // A required KVS field is checked by its own query. A GUID found there is
                        // used directly, and no SQL is built or run.
                        if (requiredField.isKVS()) {
                            kvsGUID = LocalDBHandler.getInstance().queryGuidFromKVS();
                            if (!TextUtils.isEmpty(kvsGUID)) {
                                break;
                            }
                        } else {
                            if(requiredField.isTypeText()) {
                                if(i > 0 && stringBuilderEinzelbaum.length() > length) {
                                    stringBuilderEinzelbaum.append(" OR ");
                                }
                                stringBuilderEinzelbaum.append("(");
                                stringBuilderEinzelbaum.append("tbl_Baum.").append(requiredField.getFieldName()).append(" IS NULL");
                                stringBuilderEinzelbaum.append(" OR ");
                                stringBuilderEinzelbaum.append("tbl_Baum.").append(requiredField.getFieldName()).append(" = ''");
                                stringBuilderEinzelbaum.append(")");
                            } else {
                                if(i > 0 && stringBuilderEinzelbaum.length() > length) {
                                    stringBuilderEinzelbaum.append(" OR ");
                                }
                                stringBuilderEinzelbaum.append("(");
                                stringBuilderEinzelbaum.append("tbl_Baum.").append(requiredField.getFieldName()).append(" IS NULL");
                                stringBuilderEinzelbaum.append(")");
                            }
                        }
                    }
                }
                if(TextUtils.isEmpty(kvsGUID)) {
                    // With no single-tree conditions, "0" keeps the parentheses valid and makes
                    // that part false.
                    if(stringBuilderEinzelbaum.length() == length) {
                        stringBuilderEinzelbaum.append("0");
                    }
                    stringBuilderEinzelbaum.append(")) OR ");
                    stringBuilderFlaeche.append("(tbl_Baum.Baum_Kategorie <> 'Einzelbaum' AND (");
                    lengthFl = stringBuilderFlaeche.length();
                    for (int i = 0; i < requiredFields.size(); i++) {
                        RequiredField requiredField = requiredFields.get(i);
                        if(requiredField.isRelevantForGruppe()) {
                            if (requiredField.isKVS()) {
                                kvsGUID = LocalDBHandler.getInstance().queryGuidFromKVS();
                                if (!TextUtils.isEmpty(kvsGUID)) {
                                    break;
                                }
                            } else {
                                if(requiredField.isTypeText()) {
                                    if(i > 0 && stringBuilderFlaeche.length() > lengthFl) {
                                        stringBuilderFlaeche.append(" OR ");
                                    }
                                    stringBuilderFlaeche.append("(");
                                    stringBuilderFlaeche.append("tbl_Baum.").append(requiredField.getFieldName()).append(" IS NULL");
                                    stringBuilderFlaeche.append(" OR ");
                                    stringBuilderFlaeche.append("tbl_Baum.").append(requiredField.getFieldName()).append(" = ''");
                                    stringBuilderFlaeche.append(")");
                                } else {
                                    if(i > 0 && stringBuilderFlaeche.length() > lengthFl) {
                                        stringBuilderFlaeche.append(" OR ");
                                    }
                                    stringBuilderFlaeche.append("(").append("tbl_Baum.")
                                            .append(requiredField.getFieldName())
                                            .append(" IS NULL")
                                            .append(")");
                                }
                            }
                        }
                    }
                    // Same placeholder for the group part, so an empty list of group fields
                    // matches nothing.
                    if(stringBuilderFlaeche.length() == lengthFl) {
                        stringBuilderFlaeche.append("0");
                    }
                    stringBuilderEinzelbaum.append(stringBuilderFlaeche);
                    stringBuilderEinzelbaum.append("));");
                }
                // The built query is run only when the KVS check found no GUID.
                if(stringBuilderEinzelbaum.length() > length + lengthFl && TextUtils.isEmpty(kvsGUID)) {
                    kvsGUID = LocalDBHandler.getInstance().queryGUIDForRequiredField(stringBuilderEinzelbaum.toString());
                }
                // The found object is selected, its registers are filled, the lock is applied, and
                // the panel opens fully.
                if (!TextUtils.isEmpty(kvsGUID)) {
                    Graphic graphic = graphicsOverlay.getGraphicByGUID_Baum(kvsGUID);
                    if (graphic != null) {
                        graphicsOverlay.selectGraphic(graphic);
                        setRegisters();
                        checkRequiredFields();
                        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }

    /**
     * Setzt bzw. updated die Daten der SmartBar
     */
    private void setSmartBarText() {
        String baumnummer;
        // The smartbar title shows the tree number or the plaque, following the cadastre setting.
        if(ControlKatastereinstellungen.getInstance().showBaumnummer()) {
            baumnummer = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getNummer());
        } else {
            baumnummer = CSelectedBaum.getInstance().getPlakette();
        }
        // Single trees show their botanical species, and other categories show the category name.
        String baumart = CSelectedBaum.getInstance().isEinzelbaum() ? CSelectedBaum.getInstance().getpArt_botanisch() : CSelectedBaum.getInstance().getCategory().toString();
        TextView nameView = findViewById(R.id.name);
        TextView baumartView = findViewById(R.id.baumart);
        nameView.setText(baumnummer);
        baumartView.setText(baumart);
        try {
            // Creates the adapter if initSmartBar has not run yet.
            if (fragmentAdapter == null) {
                fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }


    private void updateSmartBarsView() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // The warning button is only visible when the object has measures.
            if(CSelectedBaum.getInstance().getListe_Massnahmen().isEmpty()) {
                button_Massnahme.setVisibility(View.INVISIBLE);
            } else {
                button_Massnahme.setVisibility(View.VISIBLE);
            }
            // Background color follows the safety rating: the first KVS code gives the primary
            // color, no rating gives grey, and any other rating gives orange, or light blue when
            // the "red_green" preference is on.
            if(CodeTables.getInstance().getFirstKVS().equals(CSelectedBaum.getInstance().getKontrolle_Bewertung())) {
                UIEvents.setBackgroundColor(smartbarLayout, R.color.colorPrimary);
            } else if(TextUtils.isEmpty(CSelectedBaum.getInstance().getKontrolle_Bewertung())) {
                UIEvents.setBackgroundColor(smartbarLayout, R.color.tree_grey);
            } else {
                if (settings.getBoolean("red_green", false)) {
                    UIEvents.setBackgroundColor(smartbarLayout, R.color.lightBlue);
                } else {
                    UIEvents.setBackgroundColor(smartbarLayout, R.color.orange);
                }
            }
            Calendar now = Calendar.getInstance();
            CArbokatCalcTimeInterval.getInstance().set(now.getTime());
            String kontrollIntervallText = CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText();
            String nKontrolle = CSelectedBaum.getInstance().getnKontrolle_Text();
            // The next control date is compared as text against the current and the next interval
            // text, so the order is the lexicographic order of those strings. Equal to the current
            // interval gives yellow. Greater gives green, or light green when equal to the next
            // interval. Smaller gives red, or blue with "red_green".
            int firstCompare = nKontrolle.compareTo(kontrollIntervallText);
            CArbokatCalcTimeInterval.getInstance().setNext(Calendar.getInstance().getTime());
            int secondCompare = nKontrolle.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());

            if (firstCompare == 0) {   //Farbe Gelb
                UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_yellow_144);
            } else {
                if (firstCompare > 0) { // Farbe Grün // Hellgrün
                    if (secondCompare == 0) {
                        UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_lightgreen_144);
                    } else {
                        UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_green_144);
                    }
                } else { // Farbe Rot or Blau
                    if (settings.getBoolean("red_green", false)) {
                        UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_blue);
                    } else {
                        UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_red_144);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }

    /**
     * Setzt den Ausklappstatus bzw. Anordnung des Slidinguppanels.
     * COLLAPSE: zugeklappt
     * Hidden: unsichtbar (Bsp.: Fragment öffnet sich so kann man die aufklappbare Smartbar ausblenden)
     * EXPANDED: Aufgeklappt
     */
    private void setPanelState(SlidingUpPanelLayout.PanelState panelState) {
        // Ignored before the layout is set up.
        if(slidingUpPanelLayout != null)
            slidingUpPanelLayout.setPanelState(panelState);
    }

    /**
     * Definition des PanelListener
     * Override-Methode, um bei Bewegung des Panels somit evtl. Änderungen auf ausgwählte Buttons oder Anderes zu prüfen und aktualisieren
     */
    private SlidingUpPanelLayout.PanelSlideListener getPanelslidelistener() {
        return new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Closes the keyboard as soon as the panel moves.
                UIEvents.closeKeyboard(panel);
                if(isPortrait) {
                    // difference is how far the drag view has moved up, for example start 1500 and
                    // now 1200 give 300. While the offset is at least -0.1, both map buttons are
                    // lifted by that amount.
                    difference = dragViewY - dragView.getY();
                    if(slideOffset >= -0.1) {
                        changeButtonPostiton(true, difference);
                    } else if(toggleButton_locate.getY() < toggleButtonLocateY) {
                        changeButtonPostiton(false, 0);
                    }
                } else {
                    // Landscape measures against dragViewX, the width-based reference stored in
                    // setLocateButton.
                    difference = dragViewX - dragView.getY();
                    if(slideOffset >= -0.1) {
                        changeButtonPostiton(true, difference);
                    } else if(toggleButton_locate.getY() < toggleButtonLocateY_Landscape) {
                        changeButtonPostiton(false, 0);
                    }
                }
                // The drawer is locked once the panel is more than half open.
                lockSideMenu(slideOffset > 0.5);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    expanded = false;
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    expanded = true;
                    // With missing required fields, touch is disabled on the expanded panel, so it
                    // cannot be dragged closed.
                    if(lockSmartbar) {
                        slidingUpPanelLayout.setTouchEnabled(false);
                    }
                    // The check after adding runs only once, on the first expansion.
                    if(isNewGraphic) {
                        checkRequiredFields();
                        isNewGraphic = false;
                    }
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if(expanded) {
                        expanded = false;
                    }
                }
            }
        };
    }

    private View.OnClickListener getSmartbarClickListener() {
        return view -> {
            // Tapping the smartbar toggles between COLLAPSED and EXPANDED. A locked, expanded
            // panel shows the hint instead.
            if(lockSmartbar && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                new AlertDialog.Builder(CContext.getContext())
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage(RP.string(R.string.hinweis_10))
                        .setNegativeButton(RP.string(R.string.ok), null)
                        .setCancelable(false)
                        .show();
            } else {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) { //bei Click auf die Smartbar
                    setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED); //öffnet sie bei Klick direkt vollständig also auf "Expanded"
                } else { // ansonsten auf Collapse setzen
                    setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        };
    }

    /**
     * Methode verändert die Position der Mylocation und Add-Button oberhalb des SmartBar Elements
     * @param above boolean Wahr für über der SmartBar Falsch für Unten
     * @param differenz Wieviel die Buttons über der Smartbar stehen sollen
     */
    private void changeButtonPostiton(boolean above, float differenz) {
        if (isPortrait) {
            if (above) {
                // Portrait: above lifts both buttons by differenz from their base Y, for example
                // base 800 and differenz 200 give Y 600. Otherwise they return to the base.
                toggleButton_locate.setY(toggleButtonLocateY - differenz);
                button_newFeature.setY(buttonNewFeatureY - differenz);
            } else {
                toggleButton_locate.setY(toggleButtonLocateY);
                button_newFeature.setY(buttonNewFeatureY);
            }
        } else {
            if(above) {
                // Landscape uses the landscape base values the same way.
                toggleButton_locate.setY(toggleButtonLocateY_Landscape - differenz);
                button_newFeature.setY(buttonNewFeatureY_Landscape - differenz);
            } else {
                toggleButton_locate.setY(toggleButtonLocateY_Landscape);
                button_newFeature.setY(buttonNewFeatureY_Landscape);
            }
        }
    }

    /**
     * Listener für den Indikator der Register
     * Ebenfalls das Herstellen der Inhalte und Anliegen der jeweiligen Felder aud die Obersflächen.
     */
    private void setPageIndicatorListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Tabs 2 to 5 are fetched from the adapter when they are first shown, and
                    // onResume is called by hand to refresh their content. getRegistersPosition
                    // only serves as a test that a fragment of that class exists.
                    if(position == 2) {
                        int registerPos = getRegistersPosition("bewertung");
                        if(registerPos > -1) {
                            registerBewertung = (RegisterBewertungFragment) fragmentAdapter.getFragment(position);
                            registerBewertung.onResume();
                        }
                    } else if(position == 3) {
                        int registerPos = getRegistersPosition("kontrolle");
                        if(registerPos > -1) {
                            registerKontrolle = (RegisterKontrolleFragment) fragmentAdapter.getFragment(position);
                            registerKontrolle.onResume();
                        }
                    } else if(position == 4) {
                        int registerPos = getRegistersPosition("historie");
                        if(registerPos > -1) {
                            registerHistorie = (RegisterHistorieFragment) fragmentAdapter.getFragment(position);
                            registerHistorie.onResume();
                        }
                    } else if(position == 5) {
                        int registerPos = getRegistersPosition("foto");
                        if(registerPos > -1) {
                            registerFotos = (RegisterFotoFragment) fragmentAdapter.getFragment(position);
                        }
                        // Photos load only on the first visit to the photo tab after a new
                        // selection.
                        if(newBaumSelected) {
                            loadFotos();
                            newBaumSelected = false;
                        }
                    }
                } catch (Exception ex) {
                    ExceptionController.logException(ex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Stellt die Position eines Registers aus der Gruppe der Register fest.
     * Uhrzeiger vorwärts: Allgemein, Symptome, Bewertung, Kontrolle, Historie, Fotos
     * @param registerName String
     * @return int
     */
    private int getRegistersPosition(String registerName) {
        // Returns the index in the fragment manager's list, not the tab index, or -1 when no
        // fragment of that class is attached.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(int i = 0; i < fragments.size(); i++) {
            if(registerName.equals("bewertung") && fragments.get(i) instanceof RegisterBewertungFragment) {
                return i;
            } else if(registerName.equals("kontrolle") && fragments.get(i) instanceof RegisterKontrolleFragment) {
                return i;
            } else if(registerName.equals("historie") && fragments.get(i) instanceof RegisterHistorieFragment) {
                return i;
            } else if(registerName.equals("foto") && fragments.get(i) instanceof RegisterFotoFragment) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prüft bzw. setzt die Anzahl der Maßnahmen und die Priorität des CSelectedBaumes und Speichert es in der Datenbank und den Overlay für die Symbolisierung
     */
    private void checkBaumProperties() {
        // A copy is sorted, so the order in CSelectedBaum stays as it is.
        List<MassnahmenItem> massnahmen = new ArrayList<>(CSelectedBaum.getInstance().getListe_Massnahmen());
        int anzahl = massnahmen.size();
        String typeMassnahme = null;
        if(anzahl > 0) {
            List<String> prios = CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);
            // Sorted by the position of each urgency in the code table. With the order [A, B, C],
            // measures rated B and A give A as the type. Urgencies missing from the table get -1
            // and sort first.
            Collections.sort(massnahmen, (item1, item2) -> Integer.compare(prios.indexOf(item1.getDringlichkeit()), prios.indexOf(item2.getDringlichkeit())));
            MassnahmenItem item = massnahmen.get(0);
            typeMassnahme = item.getDringlichkeit();
        }
        // No measures give count 0 and a null type. The result is written to the database and to
        // the overlay for the symbol.
        BaumPropertyItem itemProperties = new BaumPropertyItem(CSelectedBaum.getInstance().getGuid_Baum(), anzahl, typeMassnahme);
        LocalDBHandler.getInstance().setBaumProperties(itemProperties);
        graphicsOverlay.updateBaumPropertyItem(itemProperties);
    }

    /////////////////////
    //
    //  Fotos
    //
    /////////////////////

    private void loadFotos() {
        // Clears the list first, then starts BitmapWorkerTask with this activity.
        fotoItems.clear();
        if(CSelectedBaum.getInstance() != null) {
            new BitmapWorkerTask(this).execute();
        }
    }

    @Override
    public void getFotos() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Half the screen width in dp: 1080 px at density 3 is 360 dp, which gives 180.
        ArbokatCamera.width = Math.round(metrics.widthPixels / metrics.density) / 2;
        for(int i = 0; i < CSelectedBaum.getInstance().getFotos().size(); i++) {
            Drawable foto = ArbokatCamera.loadFotoFromLocale(this, CSelectedBaum.getInstance().getFotos().get(i));
            if(foto != null) {
                // Each photo is added on the UI thread, so the list and the grid are only changed
                // there.
                runOnUiThread(() -> {
                    fotoItems.add(foto);
                    if(registerFotos != null) {
                        registerFotos.refreshGrid();
                    }
                });
            }
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void addFoto(final File f, final String kommentar) {
        runOnUiThread(() -> {
            try {
                final String pathName = f.getName();
                // The database stores the photo with the camera's GUID and date and returns the
                // date string shown in the grid.
                final String date = LocalDBHandler.getInstance().insertFoto(ArbokatCamera.guid, pathName, ArbokatCamera.date, kommentar);
                CSelectedBaum.getInstance().setFoto(pathName, kommentar, false);
                if (registerFotos != null) {
                    registerFotos.addFoto(date, pathName, kommentar);
                }
                // A copy goes to the sync folder for the photo upload.
                FileController.copyNewFotoToSyncFolder(this, pathName);
                // Below Android Q, the photo is also registered in the gallery.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    FileController.galleryAddFile(this, pathName);
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
    }

    private void checkFotoTakenFromCamera(int result) {
        File f = new File(FileController.getPathFoto(this), ArbokatCamera.mCurrentFotoName);
        // A non-cancelled result keeps the photo. On Android Q and later the file's existence is
        // not checked. Cancelled or missing photos have their file deleted.
        if (result != Activity.RESULT_CANCELED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || f.exists())) {
            showFotoKommentarDialog(f);
        } else {
            f.delete();
        }
    }

    //////////////////////
    //
    //  BACKGROUND TASKS
    //
    //////////////////////

    @Override
    public void prepareAuswahlFragment(FieldNames field, String value) {
        // The field enum is passed as Serializable, and the current value preselects an entry.
        Bundle args = new Bundle();
        args.putSerializable("field_name", field);
        args.putString("value", value);
        showFragment("auswahl_list_view", new AuswahlFragment(), args);
    }

    @Override
    public void prepareAuswahlBaumdatenFragment(int[] baumwerte) {
        // The tree values travel as an int array.
        Bundle args = new Bundle();
        args.putIntArray("values", baumwerte);
        showFragment("auswahl_baumdaten_view", new AuswahlBaumwerteFragment(), args);
    }

    @Override
    public void prepareAuswahlMassnahmenFragment(FieldNames field, int id, String value) {
        // Reuses the list fragment's tag. The extra id argument marks a measure-related choice.
        Bundle args = new Bundle();
        args.putSerializable("field_name", field);
        args.putInt("id", id);
        args.putString("value", value);
        showFragment("auswahl_list_view", new AuswahlFragment(), args);
    }

    @Override
    public void prepareSearchBaumartFragment(FieldNames field, String value, Art art, int anzahl) {
        Bundle args = new Bundle();
        args.putSerializable("field_name", field);
        args.putString("value", value); // info
        // The species is passed as JSON. A null species is new, which isNew records.
        Gson gson = new Gson();
        args.putString("art", gson.toJson(art)); // Art
        args.putInt("anzahl", anzahl); //anzahl
        args.putBoolean("isNew", (art == null)); //isNew
        showFragment("search_baumart_tag", new BaumartFragment(), args);
    }

    @Override
    public void prepareSymptomeCheckFragment(FieldNames field) {
        Bundle args = new Bundle();
        args.putSerializable("field_name", field);
        showFragment("symptome_check_list", new AuswahlSymptomeFragment(), args);
    }

    @Override
    public void prepareCheckFragment(FieldNames field, String value) {
        Bundle args = new Bundle();
        args.putSerializable("field_name", field);
        args.putString("massnahme", value);
        showFragment("check_list", new CheckListViewFragment(), args);
    }

    private void prepareAddGraphicFragment(boolean isOnArea) {
        Bundle args = new Bundle();
        // is_on_area tells the fragment whether the new object lies on an existing area.
        args.putBoolean("is_on_area", isOnArea);
        showFragment("add_graphic", new AddGraphicFragment(), args);
    }

    private void prepareEditOrDeleteFragment(boolean isMassnahme) {
        // The drawer is locked before the fragment opens. The measure flag is kept for a later
        // move.
        lockSideMenu(true);
        isMassnahmeSelected = isMassnahme;
        Bundle args = new Bundle();
        args.putBoolean("isMassnahme", isMassnahme);
        showFragment("editordelete", new EditOrDeleteGraphicFragment(), args);
    }

    @Override
    public void prepareMassnahmeFragment(MassnahmenItem massnahmenItem, boolean isNewMassnahme) {
        // A null item is ignored. The fragment is kept in a field, so onItemSelected and
        // addMassnahmeArten can write into it.
        if(massnahmenItem != null) {
            try {
                Bundle args = new Bundle();
                args.putBoolean("isNewMassnahme", isNewMassnahme);
                Gson gson = new Gson();
                args.putString("massnahmeItem", gson.toJson(massnahmenItem));
                massnahmenFragment = new MassnahmeFragment();
                showFragment("massnahmen_fragment", massnahmenFragment, args);
            } catch (Exception ex){
                ExceptionController.logException(ex);
            }
        }
    }

    private void prepareInformationFragment(String tag) {
        Bundle args = new Bundle();
        args.putString("type", tag);
        showFragment("information", new InformationFragment(), args);
    }

    private void prepareStatisticFragment() {
        Bundle bundle = new Bundle();
        // Statistics are collected on a worker thread behind a progress dialog. The fragment is
        // then shown on the UI thread.
        Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.one_moment), RP.string(R.string.hinweis_28));
        new Thread(() -> {
            try {
                Calendar calendarFrom = Calendar.getInstance();
                Calendar calendarTill = Calendar.getInstance();
                // The range runs from midnight of the inspection's export date to the end of
                // today.
                calendarFrom.setTimeInMillis(igService.KONTROLLVORGANGITEM.getDate_export());

                calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
                calendarFrom.set(Calendar.MINUTE, 0);
                calendarFrom.set(Calendar.SECOND, 0);
                calendarFrom.set(Calendar.MILLISECOND, 0);
                String dateFrom = CUtil.getDateStringForMYSQL(calendarFrom.getTime());

                calendarTill.set(Calendar.HOUR_OF_DAY, 23);
                calendarTill.set(Calendar.MINUTE, 59);
                calendarTill.set(Calendar.SECOND, 59);
                calendarTill.set(Calendar.MILLISECOND, 99);
                String dateTill = CUtil.getDateStringForMYSQL(calendarTill.getTime());

                // The overlay returns eight counts. Their order maps to the bundle keys below.
                int[] treeStatistics = graphicsOverlay.getTreeStatistics();

                // gesamte Statistik
                bundle.putLong("date_from", calendarFrom.getTimeInMillis());
                bundle.putInt("all_trees", treeStatistics[0]);
                bundle.putInt("trees", treeStatistics[1]);
                bundle.putInt("areas", treeStatistics[2]);
                bundle.putInt("trees_area", treeStatistics[3]);
                bundle.putInt("controls_opened", treeStatistics[4]);
                bundle.putInt("measures_active", treeStatistics[5]);
                bundle.putInt("not_verkehrssicher", treeStatistics[6]);
                bundle.putInt("no_verkehrssicherheit", treeStatistics[7]);

                //Statistik für jeden Nutzer
                bundle.putSerializable("trees_new", LocalDBHandler.getInstance().queryCountTreesNewUser(dateFrom, dateTill));
                bundle.putSerializable("trees_cut", LocalDBHandler.getInstance().queryCountTreesCutUser(dateFrom, dateTill));
                bundle.putSerializable("trees_controlled", LocalDBHandler.getInstance().queryCountTreesControlledUser(dateFrom, dateTill));
                bundle.putInt("measures_closed", LocalDBHandler.getInstance().queryCountMeasuresExecutedUser(dateFrom, dateTill));
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
            Progress.hideDialog();
            runOnUiThread(() -> {
                StatisticChartsFragment statisticsFragment = new StatisticChartsFragment();
                showFragment("statistics", statisticsFragment, bundle);
            });
        }).start();
    }

    @Override
    public void prepareMassnahmeExecuteFragment(MassnahmeExecuteItem massnahmeExecuteItem) {
        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        // The item is passed to the fragment as JSON.
        bundle.putString("massnahmeExecuteItem", gson.toJson(massnahmeExecuteItem));
        showFragment("massnahmen_erledigt_fragment", new MassnahmeExecuteFragment(), bundle);
    }

    private void showChangeUserPasswordDialog() {
        View layout = getLayoutInflater().inflate(R.layout.dialog_change_user_password, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);

        EditText oldPasswordText = layout.findViewById(R.id.old_password);
        EditText newPasswordText = layout.findViewById(R.id.new_password);
        EditText newPasswordAgainText = layout.findViewById(R.id.new_password_again);

        Button savePassword = layout.findViewById(R.id.btn_save);
        savePassword.setOnClickListener(view -> {
            String oldPassword = oldPasswordText.getText().toString().trim();
            String newPassword = newPasswordText.getText().toString().trim();
            String newPasswordAgain = newPasswordAgainText.getText().toString().trim();

            // The old password is hashed with the editor name and compared with the stored hash.
            // The new one must be entered the same way twice. Then the hash is saved in
            // CProperties, the database and the "kennwort" preference.
            String hashedOldPassword = SecurityManager.getMD5HashCode(CurrentUser.getInstance().getBearbeiter(), oldPassword);
            String vergleichPW = ControlTables.getInstance().getPassword(CurrentUser.getInstance().getBearbeiter());

            if(vergleichPW != null && vergleichPW.equals(hashedOldPassword)) {
                if(newPassword.equals(newPasswordAgain)){
                    String newHashedPW = SecurityManager.getMD5HashCode(CurrentUser.getInstance().getBearbeiter() ,newPassword);
                    CProperties.USERPASSWORD = newHashedPW;
                    LocalDBHandler.getInstance().saveUserPassword(newHashedPW);
                    SharedPreferences settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("kennwort", newHashedPW);
                    editor.apply();
                    dialog.dismiss();
                } else {
                    runOnUiThread(() -> {
                        // On a mismatch the dialog stays open with error marks on the fields.
                        newPasswordText.setError("Passwörter stimmen nicht überein");
                        newPasswordAgainText.setError("Passwörter stimmen nicht überein");
                    });
                }
            } else {
                runOnUiThread(() -> oldPasswordText.setError("Altes Passwort ist falsch"));
            }
        });
        dialog.show();
    }

    @Override
    public void showFotoActivity(Drawable... drawables) {
        Intent intent = new Intent(this, FotoActivity.class);
        // Only the first photo is used. Its edits come back through onActivityResult with
        // FOTO_ACTIVITY.
        intent.putExtra("path", drawables[0].getFoto_path());
        intent.putExtra("name", drawables[0].getFoto_name());
        intent.putExtra("date", drawables[0].getDatum_aufnahme());
        intent.putExtra("date_string", drawables[0].getDatum_aufnahme_for_view());
        intent.putExtra("kommentar", drawables[0].getKommentar());
        startActivityForResult(intent, FOTO_ACTIVITY);
    }

    private void showFotoKommentarDialog(final File f) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(RP.string(R.string.title_kommentar));

        final ArbokatEditText edittext = new ArbokatEditText(this);
        edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        edittext.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edittext.setTypeface(null, Typeface.ITALIC);
        // Comments are capped at 255 characters.
        edittext.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(255)
        });
        builder.setView(edittext);

        builder.setPositiveButton(RP.string(R.string.btn_speichern_title),
                (dialog, which) -> {
                    final String kommentar = edittext.getText().toString();
                    addFoto(f, kommentar);
                });
        // Cancel still keeps the photo, just with an empty comment. The dialog is not cancelable,
        // so one of the two buttons always decides.
        builder.setNegativeButton(RP.string(R.string.btn_abbrechen), (dialog, which) -> {
            addFoto(f, "");
            dialog.cancel();
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void showPhysiologyCountsDialog(String name, List<StatisticDetailItem> statisticDetailItemList) {
        View layout = getLayoutInflater().inflate(R.layout.dialog_physiology_counts, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        TextView dialogName = layout.findViewById(R.id.physiology_counts_title);
        dialogName.setText(name);
        ListView listView = layout.findViewById(R.id.list_view_physiology_counts);
        // The list is display only: item clicks do nothing.
        listView.setOnItemClickListener(null);
        PhysiologyCountsAdapter adapter = new PhysiologyCountsAdapter(this, statisticDetailItemList);
        listView.setAdapter(adapter);
        dialog.show();
    }

    @Override
    public void showDateChooserDialog(long dateFrom, long dateTill) {
        View layout = getLayoutInflater().inflate(R.layout.choose_date_dialog, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        Calendar calendarFrom = Calendar.getInstance();
        Calendar calendarTill = Calendar.getInstance();
        calendarFrom.setTimeInMillis(dateFrom);
        calendarTill.setTimeInMillis(dateTill);

        TextView textViewFrom = layout.findViewById(R.id.statistics_user_from);
        TextView textViewTill = layout.findViewById(R.id.statistics_user_till);

        // Both dates are shown as text in the shared date format. The OK handler parses them back
        // from that text.
        textViewFrom.setText(CProperties.FORMAT_DATE.format(calendarFrom.getTime()));
        textViewTill.setText(CProperties.FORMAT_DATE.format(calendarTill.getTime()));

        textViewFrom.setOnClickListener(v -> {
            try {
                // Each field opens a date picker that starts at its current date. The earliest
                // date is the inspection's export date.
                showDatePickerDialog(textViewFrom,
                        CProperties.FORMAT_DATE.parse(textViewFrom.getText().toString()).getTime(),
                        igService.KONTROLLVORGANGITEM.getDate_export());
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
        textViewTill.setOnClickListener(v -> {
            try {
                showDatePickerDialog(textViewTill,
                        CProperties.FORMAT_DATE.parse(textViewTill.getText().toString()).getTime(),
                        igService.KONTROLLVORGANGITEM.getDate_export());
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });

        Button buttonOk = layout.findViewById(R.id.btn_okay);
        // OK parses both dates, sets the end date to the end of its day, queries the per-user
        // counts on a worker thread, and updates the statistics fragment found by its tag. The
        // dialog closes at once.
        buttonOk.setOnClickListener(v -> {
            Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.one_moment), RP.string(R.string.hinweis_28));
            new Thread(() -> {
                try {
                    Calendar chosenCalendarFrom = Calendar.getInstance();
                    long millisFrom = CProperties.FORMAT_DATE.parse(textViewFrom.getText().toString()).getTime();
                    chosenCalendarFrom.setTimeInMillis(millisFrom);
                    String chosenDateFrom = CUtil.getDateStringForMYSQL(chosenCalendarFrom.getTime());

                    Calendar chosenCalendarTill = Calendar.getInstance();
                    chosenCalendarTill.setTime(CProperties.FORMAT_DATE.parse(textViewTill.getText().toString()));
                    chosenCalendarTill.set(Calendar.HOUR_OF_DAY, 23);
                    chosenCalendarTill.set(Calendar.MINUTE, 59);
                    chosenCalendarTill.set(Calendar.SECOND, 59);
                    chosenCalendarTill.set(Calendar.MILLISECOND, 99);
                    long millisTill = chosenCalendarTill.getTimeInMillis();
                    String chosenDateTill = CUtil.getDateStringForMYSQL(chosenCalendarTill.getTime());
                    HashMap<String, Integer> treesNew = LocalDBHandler.getInstance().queryCountTreesNewUser(chosenDateFrom, chosenDateTill);
                    HashMap<String, Integer> treesCutted = LocalDBHandler.getInstance().queryCountTreesCutUser(chosenDateFrom, chosenDateTill);
                    HashMap<String, Integer> treesControlled = LocalDBHandler.getInstance().queryCountTreesControlledUser(chosenDateFrom, chosenDateTill);
                    int measuresClosed = LocalDBHandler.getInstance().queryCountMeasuresExecutedUser(chosenDateFrom, chosenDateTill);
                    runOnUiThread(() -> {
                        try {
                            StatisticChartsFragment statisticsFragment = (StatisticChartsFragment) getSupportFragmentManager().findFragmentByTag("statistics");
                            if (statisticsFragment != null) {
                                statisticsFragment.updateUserCharts(millisFrom, millisTill, treesNew, treesCutted, treesControlled, measuresClosed);
                            }
                            Progress.hideDialog();
                        } catch (Exception e) {
                            ExceptionController.logException(e);
                        }
                    });

                } catch (Exception e) {
                    ExceptionController.logException(e);
                }
            }).start();
            dialog.dismiss();
        });

        dialog.show();
    }

    private void showDatePickerDialog(final TextView view, long millis, long minDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        // The chosen date replaces the text of the field that opened the picker.
        DatePickerDialog.OnDateSetListener date = (v, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            String dateFormat = CProperties.FORMAT_DATE.format(calendar.getTime());
            view.setText(dateFormat);
        };

        Calendar calendarMax = Calendar.getInstance();
        calendarMax.set(Calendar.HOUR_OF_DAY, 23);
        calendarMax.set(Calendar.MINUTE, 59);
        calendarMax.set(Calendar.SECOND, 59);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.AppTheme, date,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Dates can be picked from the given minimum up to the end of today.
        datePickerDialog.getDatePicker().setMinDate(minDate);
        datePickerDialog.getDatePicker().setMaxDate(calendarMax.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Lädt den Kontrollvorgang in einem eigenen Thread über den igService hoch.
     */
    private void uploadKV(int action) {
        // Action 1 saves, 2 finishes and 3 pauses, matching the drawer items. The message changes
        // with the action.
        String message;
        if (action == 2) {
            message = RP.string(R.string.hinweis_29);
        } else if (action == 3) {
            message = RP.string(R.string.hinweis_30);
        } else {
            message = RP.string(R.string.hinweis_31);
        }
        // A horizontal progress dialog with maximum 3 and no number text.
        Progress.showDialog(MyProgressDialog.Style.horizontal, RP.string(R.string.one_moment), message);
        Progress.setIndeterminate(false);
        Progress.setProgress(0);
        Progress.setMax(3);
        Progress.showProgressNumber(false);

        new Thread(() -> {
            try {
                // If any id is missing in memory, all three are read again from preferences before
                // the upload.
                if (CProperties.CLOUDID == null || CurrentUser.getInstance().getBearbeiter() == null || CProperties.KUNDENNR == null) {
                    SharedPreferences settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
                    CProperties.CLOUDID = settings.getString("cloud_id", null);
                    CurrentUser.getInstance().setBearbeiter(settings.getString("name", null));
                    CProperties.KUNDENNR = settings.getString("kunden_nr", null);
                }
                // Throws when there is no connection, and the catch block shows its message.
                Network.checkInternetAccessAndConnection();
                // The privacy record is sent before the upload.
                igService.sendDatenschutz(CProperties.KUNDENNR, CProperties.CLOUDID, CurrentUser.getInstance().getBearbeiter());
                igService.uploadKV(action);
                runOnUiThread(() -> setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN));
                clearSelection();
                Progress.hideDialog();
                // After finishing or pausing, the local data is removed, and OK on the dialog
                // returns to login.
                if (action == 2) {
                    runOnUiThread(() -> {
                        removeData();
                        new AlertDialog.Builder(this)
                                .setTitle(RP.string(R.string.menu_icon_kv_abschließen))
                                .setMessage(RP.string(R.string.hinweis_32))
                                .setPositiveButton(RP.string(R.string.ok), (dialogInterface, i) -> startActivityLogin())
                                .setCancelable(false)
                                .show();
                    });
                } else if (action == 3) {
                    runOnUiThread(() -> {
                        removeData();
                        new AlertDialog.Builder(this)
                                .setTitle(RP.string(R.string.menu_icon_kv_pausieren))
                                .setMessage(RP.string(R.string.hinweis_33))
                                .setPositiveButton(RP.string(R.string.ok), (dialogInterface, i) -> startActivityLogin())
                                .setCancelable(false)
                                .show();
                    });
                } else {
                    NotifyUser.showMessage(RP.string(R.string.menu_icon_kv_aktualisieren), RP.string(R.string.hinweis_34));
                }
                // Photo upload follows every successful data upload. It returns right away when
                // photo sync is off.
                checkFotoUpload();
            } catch (Exception e) {
                NotifyUser.showMessage(e.getMessage());
                Progress.hideDialog();
                ExceptionController.logException(e);
                ArbokatLog.createOrWriteLogFile("MainActivity: kvAktualisieren: " + e.getMessage());
            }
        }).start();
    }

    private void checkFotoUpload() {
        if(!igService.isFotoSyncEnabled()) return;
        new Thread(() -> {
            try {
                // The upload info is requested for the encoded cadastre name on a separate thread.
                igService.checkUploadImage(this, igService.getUploadInfo(this, CUtil.encodeKatasternamen(igService.KATASTERNAME)));
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }).start();
    }

    /**
     * Öffnet ein ProgressDialog für die verschiedenen Basemaps
     * @param id int
     */
    public void showBasemapProgress(int id) {
        Progress.showDialog(MyProgressDialog.Style.circle,
                RP.string(R.string.one_moment),
                RP.string(R.string.hinweis_35));

        // Loading runs on a worker thread. The list fragment is built on the UI thread, with the
        // items as JSON.
        new Thread(() -> {
            if(id == R.id.menu_item_offline_layer) {
                MapController.getInstance().loadOfflineMaps();
            } else {
                MapController.getInstance().loadUserMapsFromLicenseService();
            }
            Progress.hideDialog();
            runOnUiThread(() -> {
                // Lets MapController add its empty layer item when needed, before the list is
                // read.
                MapController.getInstance().needsEmptyLayerItem();
                List<MapItem> mapItems = MapController.getInstance().getListMapItems(id);
                Gson gson = new Gson();
                Bundle args = new Bundle();
                args.putInt("id", id);
                args.putString("items", gson.toJson(mapItems));
                showFragment("map_fragment", ChooseMapFragment.newInstance(args.getInt("id"), args.getString("items")), args);
            });
        }).start();
    }


    /**
     * Setzt ein {@link Fragment} in die Mitte der App über den gesamten Bildschirm.
     * Deaktiviert das Menü und sperrt teilweise Buttons.
     * @param tag String
     * @param fragment Fragement
     * @param bundle Bundle
     */
    @Override
    public void showFragment(String tag, Fragment fragment, Bundle bundle) {
        try {
            // The add and edit fragments lift the buttons 50 px above the smartbar, but only while
            // locating is on. Otherwise the buttons return to their base, and the new-feature
            // button is only visible while locating.
            if (tag.equals("add_graphic") || tag.equals("editordelete")) {
                changeButtonPostiton(toggleButton_locate.isChecked(), smartbarLayout.getHeight() + 50);
                UIEvents.setViewVisible(button_newFeature, toggleButton_locate.isChecked());
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            // Replaces the content of main_layout and records the step on the back stack, so back
            // and closeFragment can pop it.
            ft.replace(R.id.main_layout, fragment, tag);
            ft.addToBackStack(null);
            ft.commit();
            // Every full-screen fragment locks the drawer and closes the keyboard.
            lockSideMenu(true);
            UIEvents.closeKeyboard(getCurrentFocus());
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }

    /**
     * Entfernt das Fragment und zeigt wieder die volle Funktion der App an.
     */
    @Override
    public void closeFragment() {
        // popBackStack runs asynchronously, so the count checked next still includes the entry
        // just popped. With one fragment open the count is still 1 there, and the drawer is
        // unlocked only while the panel is not expanded.
        if(getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        }
        if(getSupportFragmentManager().getBackStackEntryCount() != 0) {
            if(slidingUpPanelLayout != null) {
                if(slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                    lockSideMenu(false);
                }
            }
        } else {
            lockSideMenu(false);
        }
        // Before the layout is set up there are no buttons to move.
        if(smartbarLayout == null) return;
        changeButtonPostiton(false, smartbarLayout.getHeight());
        UIEvents.setViewVisible(button_newFeature, toggleButton_locate.isChecked());
    }

    @Override
    public void updateBaum(Graphic graphic, List<String> symptomeWurzel, List<String> symptomeStamm, List<String> symptomeKrone) {
        // The overlay stores the symptom lists, then the required fields are checked again.
        graphicsOverlay.updateBaum(graphic, symptomeWurzel, symptomeStamm, symptomeKrone);
        checkRequiredFields();
    }

    @Override
    public void updateArea(Graphic graphic, List<String> symptomeGruppe, List<Art> arten) {
        // The area is updated with its corner points, read from the geometry table by its GUID.
        graphicsOverlay.updateArea(graphic, TblGeometrien.getInstance().getPunkte(CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.guid_baum)))), symptomeGruppe, arten);
        checkRequiredFields();
    }

    @Override
    public void insertVSinDB(String guidBaum, KVSItem kvsItem) {
        // The control is written to the database first, then to the overlay.
        LocalDBHandler.getInstance().insertKontrolle(guidBaum, kvsItem);
        graphicsOverlay.insertKontrolle(guidBaum, kvsItem);
        checkRequiredFields();
    }

    /**
     * Markiert den Baum als gelöscht und trägt das Datum in der Datenbank ein.
     * @param cutDatum String
     */
    @Override
    public void cutGraphic(String cutDatum) {
        // Marks the selected object as cut with the given date. The panel and the fragment close,
        // and the dialog reference is dropped so configuration changes no longer redraw it.
        relocate = false;
        graphicsOverlay.cutGraphic(graphicsOverlay.getSelectedGraphic(), cutDatum);
        setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        if(getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        }
        changeButtonPostiton(false, smartbarLayout.getHeight());
        cutTreeDialog = null;
        lockSideMenu(false);
    }

    /**
     * Löscht das ausgewählte Graphic aus der Datenbank.
     */
    @Override
    public void deleteGraphic() {
        relocate = false;
        // Deletes the selected object, which was added locally, from the database. Menu items are
        // re-evaluated, since the last tree may be gone.
        graphicsOverlay.deleteAddedGraphicInDB(graphicsOverlay.getSelectedGraphic());
        setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        if(getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        }
        setDisplayMenuItemsEditable(false);
        changeButtonPostiton(false, smartbarLayout.getHeight());
        lockSideMenu(false);
    }

    /**
     * Startet das Einzeichnen an der Position des MotionEvents.
     * @param event MotionEvent
     */
    public void startCreating(MotionEvent event) {
        // The first vertex comes from the touch event.
        graphicsOverlay.create(CUtil.mapPointFrom(event));
    }

    /**
     * Die letzte Position wird mittels des Undo-Buttons entfernt.
     */
    @Override
    public void undo() {
        graphicsOverlay.undo();
    }

    /**
     * Startet oder beendet den Einzeichenmodus.
     * @param isCreating boolean
     * @param save boolean
     *  true: Graphic wird übernommen
     *  false: Graphic wird verworfen
     */
    @Override
    public void setCreating(boolean isCreating, boolean save) {
        // The overlay's mode changes first. When starting, the first vertex comes from the device
        // position if the new-feature button started it, otherwise from the long press. With
        // neither, no vertex is added.
        graphicsOverlay.setCreating(isCreating);
        if(isCreating) {
            if(motionEvent != null || button_newFeature.isSelected()) {
                graphicsOverlay.create(button_newFeature.isSelected() ? mLocation : CUtil.mapPointFrom(motionEvent));
            }
            clearSelection();
        } else {
            // When stopping, the overlay keeps or drops the shape. A saved shape is selected and
            // shown in a fully opened panel, so its required fields can be filled.
            graphicsOverlay.stopCreatingMode(save);
            if(save) {
                isNewGraphic = true;
                viewPager.setCurrentItem(0);
                setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                setRegisters();
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                checkRequiredFields();
                setDisplayMenuItemsEditable(false);
            }
        }
        ((IdentifyGraphicsOverlayTouchListener) mMapView.getOnTouchListener()).setInCreatingMode(isCreating);
    }

    /**
     * Startet oder beendet den Bearbeitungsmodus des Graphics.
     * @param isEditing boolean
     * @param save boolean
     *  true: Änderungen werden übernommen
     *  false: Änderungen werden verworfen
     */
    @Override
    public void setEditing(boolean isEditing, boolean save) {
        // Editing hides the panel and shows the polygon's vertices. The buttons move up and the
        // new-feature button is hidden.
        if(isEditing) {
            setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            graphicsOverlay.showEditingPolygon();
            changeButtonPostiton(true, smartbarLayout.getHeight() + 50);
            UIEvents.setViewVisible(button_newFeature, false);
        } else {
            // When leaving, a save refreshes the registers and checks the required fields. The
            // fragment closes in both cases.
            graphicsOverlay.stopEditMode(save);
            if(save) {
                isNewGraphic = true;
                viewPager.setCurrentItem(0);
                setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                setRegisters();
                checkRequiredFields();
                setDisplayMenuItemsEditable(false);
            }
            closeFragment();
        }
        ((IdentifyGraphicsOverlayTouchListener) mMapView.getOnTouchListener()).setInEditingMode(isEditing);
    }

    /**
     * Verschiebt den Eckpunkt an die Position des MotionEvents.
     * @param event MotionEvent
     */
    public void moveCornerPosition(MotionEvent event) {
        // Moves the active vertex of the edited polygon to the touch position.
        graphicsOverlay.moveCornerPosition(event);
    }

    /**
     * Aktiviert oder deaktiviert das Speichern im AddGraphicFragment.
     * @param saveable boolean
     */
    public void setSaveable(boolean saveable) {
        // Expects the add fragment to be attached under "add_graphic".
        AddGraphicFragment graphicFragment = (AddGraphicFragment) getSupportFragmentManager().findFragmentByTag("add_graphic");
        graphicFragment.setSaveable(saveable);
    }

    /**
     * Aktiviert oder deaktiviert Undo im AddGraphicFragment.
     * @param undoable boolean
     */
    public void setUndo(boolean undoable) {
        // Expects the add fragment to be attached under "add_graphic".
        AddGraphicFragment graphicFragment = (AddGraphicFragment) getSupportFragmentManager().findFragmentByTag("add_graphic");
        graphicFragment.setUndo(undoable);
    }

    /**
     * Aktiviert oder deaktiviert das Löschen eines Eckpunkts im EditOrDeleteGraphicFragment.
     * @param enabled boolean
     */
    public void setDeleteCorner(boolean enabled) {
        // Expects the edit fragment to be attached under "editordelete".
        EditOrDeleteGraphicFragment editGraphicFragment = (EditOrDeleteGraphicFragment) getSupportFragmentManager().findFragmentByTag("editordelete");
        editGraphicFragment.setDeleteCornerEnabled(enabled);
    }

    @Override
    public void updateValue(FieldNames fieldName, Object fieldValue) {
        // Writes the value into CSelectedBaum. A change to "sonstiges" also refreshes the rating
        // tab.
        CSelectedBaum.getInstance().setValue(fieldName, fieldValue);
        if(fieldName == FieldNames.sonstiges) {
            if(registerBewertung != null)
                registerBewertung.setText();
        }
    }

    private void saveNummerUndPlakette(int nummer, String plakette) {
        // Stores both values, refreshes the general tab and the smartbar title, re-checks required
        // fields and closes the number fragment.
        CSelectedBaum.getInstance().setNummer(nummer, plakette);
        if(registerAllgemein != null) {
            registerAllgemein.loadData();
        }
        setSmartBarText();
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void updateSymptome(FieldNames fieldName, List<String> symptome, String bewertung, String kronenform) {
        // Each symptom group is stored with its rating, and the crown also with its crown form.
        // Other fields are only refreshed and closed.
        switch (fieldName) {
            case sympt_wurzel:
                CSelectedBaum.getInstance().setListe_Symptome_Wurzel(symptome, bewertung);
                break;
            case sympt_stamm:
                CSelectedBaum.getInstance().setListe_Symptome_Stamm(symptome, bewertung);
                break;
            case sympt_krone:
                CSelectedBaum.getInstance().setListe_Symptome_Krone(symptome, bewertung, kronenform);
                break;
            case sympt_gruppe:
                CSelectedBaum.getInstance().setListe_Symptome_Gruppe(symptome, bewertung);
                break;
            default:
                break;
        }
        if(registerSymptome != null) {
            registerSymptome.setTextSymptome();
        }
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void addMassnahmeArten(String baumart, int anzahl) {
        // Relies on the measure fragment opened by prepareMassnahmeFragment.
        massnahmenFragment.setArten(baumart, anzahl);
        closeFragment();
    }

    @Override
    public void saveArtFlaeche(Art art_flaeche, boolean isNew) {
        // Edited species are always stored. A new species already in the list, found with
        // contains, only shows a hint, and the fragment stays open.
        if(!isNew || !CSelectedBaum.getInstance().getListe_Arten().contains(art_flaeche)) {
            CSelectedBaum.getInstance().setArten(art_flaeche);
        } else {
            NotifyUser.showMessage(RP.string(R.string.hinweis_36));
            return;
        }
        if(registerSymptome != null) {
            registerSymptome.setTextSymptome();
        }
        if(registerAllgemein != null) {
            registerAllgemein.loadData();
        }
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void deleteArtFlaeche(Art art) {
        // Removes the species, refreshes the symptom tab, re-checks required fields and closes the
        // fragment.
        CSelectedBaum.getInstance().deleteArten(art);
        if(registerSymptome != null) {
            registerSymptome.setTextSymptome();
        }
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void deleteCorner() {
        // Removes the active vertex from the edited polygon.
        graphicsOverlay.deleteCorner();
    }

    @Override
    public void shareIntent(long from, long till, int treesNew, int treesCutted, int treesControlled, int measuresClosed, Map<String, Integer> userTreesNew, Map<String, Integer> userTreesCutted, Map<String, Integer> userTreesControlled, int userMeasures) {
        // Exports CSV only with writable storage and the write permission. Without the permission
        // it is requested. With unwritable storage nothing happens.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(CUtil.isExternalStorageWriteable()) {
            if (permission == PackageManager.PERMISSION_GRANTED) {
                try {
                    ExportDataController.shareDataCSV(this, from, till, treesNew, treesCutted, treesControlled, measuresClosed,
                            userTreesNew, userTreesCutted, userTreesControlled, userMeasures);
                } catch (Exception ex) {
                    ExceptionController.logException(ex);
                }
            } else {
                ArbokatPermissionRequest.requestPermission(MainActivity.this, ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
            }
        }
    }

    /**
     * Öffnet die Navigation in der GoogleMaps Anwendung zum ausgewählten Baum.
     * @return boolean
     */
    public boolean showRouteInGoogleMaps() {
        try {
            if (CSelectedBaum.getInstance().getGraphic() != null) {
                // Projected to WGS84, the center of the extent works for a point and an area
                // alike.
                Geometry pointWGS84 = GeometryEngine.project(CSelectedBaum.getInstance().getGeometry(), SpatialReferences.getWgs84());
                double xCenter = pointWGS84.getExtent().getCenter().getX();
                double yCenter = pointWGS84.getExtent().getCenter().getY();
                // Latitude comes first: y 48.1 and x 11.5 give "google.navigation:q=48.1,11.5".
                String coordinates  = yCenter + "," +  xCenter;
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + coordinates);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Pinned to the Google Maps app. If no installed app can handle the intent, a
                // message is shown and false is returned.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                    return true;
                } else {
                    NotifyUser.showMessage(RP.string(R.string.hinweis_37));
                }
            }
        } catch (Exception ex) {
            ExceptionController.showException(ex);
        }
        return false;
    }

    @Override
    public void onItemSelected(FieldNames fieldName, String value) {
        try {
            // Values of text fields are trimmed before they are stored.
            String extraValue = value;
            if (ControlFelder.getInstance().isEditText(fieldName)) extraValue = extraValue.trim();
            // Each field is written to CSelectedBaum, or to the open measure fragment, and the tab
            // that shows it is refreshed. Fields without a case go through updateValue.
            switch (fieldName) {
                case baum_kategorie:
                    CSelectedBaum.getInstance().setKategorie(fieldName, extraValue);
                    registerAllgemein.loadData();
                    break;
                case art_b:
                    CSelectedBaum.getInstance().setArt_botanisch(extraValue);
                    setSmartBarText();
                    registerAllgemein.loadData();
                    break;
                case art_d:
                    CSelectedBaum.getInstance().setArt_deutsch(extraValue);
                    setSmartBarText();
                    registerAllgemein.loadData();
                    break;
                case bew_wurzel:
                case bew_stamm:
                case bew_krone:
                case k_form:
                    CSelectedBaum.getInstance().setValue(fieldName, extraValue);
                    registerSymptome.setTextSymptome();
                    break;
                case vitalitaet:
                case physiologie:
                case sicherheitserwartung:
                    CSelectedBaum.getInstance().setValue(fieldName, extraValue);
                    registerBewertung.updateTextBewertung();
                    break;
                case massnahme:
                case dringlichkeit:
                case firma:
                case hoehenklasse:
                    massnahmenFragment.setItemAttribute(fieldName, extraValue);
                    break;
                case alg01:
                case alg02:
                case alg03:
                case alg04:
                case alg05:
                case alg06:
                case alg07:
                case alg08:
                case alg09:
                    CSelectedBaum.getInstance().setValue(fieldName, extraValue);
                    registerAllgemein.loadData();
                    break;
                case bw01:
                case bw02:
                case so01:
                case so02:
                case so03:
                    CSelectedBaum.getInstance().setValue(fieldName, extraValue);
                    if(registerBewertung != null) {
                        registerBewertung.updateZFelderByKey(fieldName);
                    }
                    break;
                default:
                    updateValue(fieldName, extraValue);
                    registerAllgemein.loadData();
                    break;
            }
            // Closes the keyboard, re-checks required fields and closes the selection fragment. An
            // exception skips this, and the fragment stays open.
            View currentFocusedView = this.getCurrentFocus();
            if (currentFocusedView != null) {
                UIEvents.closeKeyboard(currentFocusedView);
            }
            checkRequiredFields();
            closeFragment();
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }

    /**
     * Zeigt den AuswahlFragment mit den CodeTable Values an.
     * @param fieldName Das Feldname welche die CodeTables identifiziert
     * @param fieldValue Das aktuelle Feldname, welches ausgewählt wurde
     */
    @Override
    public void showCodeValues(FieldNames fieldName, String fieldValue) {
        try {
            // Picks the editor for a field: number and "sonstiges" have their own fragments,
            // species fields open the species search, and "speichern" refreshes the views and
            // closes.
            switch (fieldName) {
                case baum_kategorie:
                    prepareAuswahlFragment(fieldName, fieldValue);
                    break;
                case nummer:
                    showFragment("edit_nummer_fragment", new EditNummerFragment(), null);
                    break;
                case sonstiges:
                    showFragment("sonstiges_tag", new SonstigesFragment(), null);
                    break;
                case art_b:
                case art_d:
                case arten:
                case arten_m:
                    prepareSearchBaumartFragment(fieldName, fieldValue, null, 0);
                    break;
                case speichern:
                    updateSmartBarsView();
                    registerAllgemein.loadData();
                    if(registerKontrolle != null)
                        registerKontrolle.setText();
                    checkRequiredFields();
                    // The drawer is unlocked again unless the panel is expanded.
                    if(slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                        lockSideMenu(false);
                    }
                    closeFragment();
                    break;
                default:
                    // With a group table configured, the plain list is always used. Otherwise more
                    // than 20 code values open the searchable list, so 25 values give the search
                    // and 12 give the plain list.
                    if(!TextUtils.isEmpty(ControlKatastereinstellungen.getInstance().getGruppentabelle())) {
                        prepareAuswahlFragment(fieldName, fieldValue);
                    } else if(CodeTables.getInstance().getAllStringValues(fieldName).size() > 20) {
                        Bundle args = new Bundle();
                        args.putSerializable("field_name", fieldName);
                        args.putString("value", fieldValue);
                        showFragment("search_list_view", new SearchListViewFragment(), args);
                    } else {
                        prepareAuswahlFragment(fieldName, fieldValue);
                    }
                    break;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    @Override
    public void donwloadMapItem(MapItem mapItem) {
        // Hands the item to MapController to prepare the download.
        MapController.getInstance().prepareDownloadMapItem(mapItem);
    }

    @Override
    public void deleteOfflineMapItem(MapItem mapItem) {
        // After a deletion the offline list is reloaded. When none is left, the drawer's offline
        // item is disabled.
        MapController.getInstance().removeDeletedLayerFromMap(mapItem);
        MapController.getInstance().loadOfflineMaps();
        if(!MapController.getInstance().hasOfflineMaps()) {
            checkMenuItems();
        }
    }

    @Override
    public void onListFragmentInteraction(List<MapItem> mapItems) {
        // The list fragment closes before the chosen maps are applied.
        closeFragment();
        MapController.getInstance().setSelectedMapItems(mapItems);
    }

    /////////////////////////
    //
    // Senden von AuswahlBaum-Dialog
    //
    //////////////////////////

    @Override
    public void oAS_BaumwerteFragment(int[] baumwerte) {
        // Stores the tree values, refreshes the general tab, re-checks required fields and closes
        // the fragment.
        CSelectedBaum.getInstance().setBaumwerte(baumwerte);
        if(registerAllgemein != null) {
            registerAllgemein.loadData();
        }
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void oAS_EditNummerFragment(String tnummer, String tplakette) {
        // An empty number becomes -1. Text that is not a number shows a hint and keeps the
        // fragment open.
        if (TextUtils.isEmpty(tnummer))
            tnummer = "-1";
        int nummer;
        try {
            nummer = Integer.parseInt(tnummer);
        } catch (NumberFormatException ex) {
            NotifyUser.showMessage(RP.string(R.string.hinweis_38));
            return;
        }
        // With number checking on, a number already used by another tree asks for confirmation
        // before it is saved.
        if(ControlKatastereinstellungen.getInstance().checkBaumNr()) {
            if (LocalDBHandler.getInstance().hasDoubleNummer(CSelectedBaum.getInstance().getGuid_Baum(), nummer)) {
                new AlertDialog.Builder(this)
                        .setTitle(RP.string(R.string.hinweis_39))
                        .setMessage(RP.string(R.string.hinweis_40))
                        .setPositiveButton(RP.string(R.string.ja), (dialog, which) -> saveNummerUndPlakette(nummer, tplakette))
                        .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                        .setCancelable(false)
                        .show();
            } else {
                saveNummerUndPlakette(nummer, tplakette);
            }
        } else {
            saveNummerUndPlakette(nummer, tplakette);
        }
    }

    @Override
    public void oAS_Massnahme_Fragment_SetMassnahme(MassnahmenItem newItem, MassnahmenItem oldItem, boolean isNewMassnahme) {
        // The overlay and the database are updated first, then the selection and the tree's count
        // and top urgency.
        graphicsOverlay.updateMassnahme(newItem, oldItem);
        LocalDBHandler.getInstance().saveMassnahme(newItem, oldItem);
        CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
        checkBaumProperties();
        // A new measure with coordinates collapses the panel and closes two fragments. Otherwise
        // the selected measure graphic takes the new geometry, which is how a moved measure gets
        // its new position.
        if(isNewMassnahme && newItem.hasCoordinates()) {
            setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            checkRequiredFields();
            if(registerKontrolle != null)
                registerKontrolle.updateTextMassnahmen();
            if(graphicsOverlay.getSelectedMassnahme() != null) {
                graphicsOverlay.getSelectedMassnahme().setGeometry(newItem.getGeometry());
                graphicsOverlay.clearSelection();
            }
        }
        updateSmartBarsView();
        closeFragment();
        if(isNewMassnahme && newItem.hasCoordinates()) {
            closeFragment();
        }
    }

    @Override
    public void oAS_Massnahme_SaveAFH(String afh) {
        // Writes the text into the comment of the open measure fragment, if there is one.
        MassnahmeFragment massnahmeFragment = (MassnahmeFragment) getSupportFragmentManager().findFragmentByTag("massnahmen_fragment");
        if(massnahmeFragment != null) {
            massnahmeFragment.setItemAttribute(FieldNames.kommentar, afh);
        }
        closeFragment();

    }

    @Override
    public void execute_Massnahme(MassnahmenItem massnahmenItem) {
        // Marks the measure as done in the database and lets the overlay remove its graphic when
        // needed.
        LocalDBHandler.getInstance().executeMassnahme(massnahmenItem);
        graphicsOverlay.checkRemoveMassnahmeGraphic(massnahmenItem);
        CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
        checkBaumProperties();
        if(registerKontrolle != null)
            registerKontrolle.updateTextMassnahmen();
        if(registerHistorie != null)
            registerHistorie.setList();
        updateSmartBarsView();
        // With the panel hidden the measure was picked on the map, so the selection is cleared as
        // well.
        if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            graphicsOverlay.clearSelection();
        }
        closeFragment();

    }

    @Override
    public void oAS_RegisterFotos(FieldNames fieldName, Drawable drawable) {
        switch (fieldName) {
            case take_picture:
                // Taking a photo needs writable storage, the write permission and the camera
                // permission. A camera request returns through onRequestPermissionsResult and
                // starts this case again.
                int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(CUtil.isExternalStorageWriteable()) {
                    if (permission == PackageManager.PERMISSION_GRANTED) {
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ArbokatCamera.REQUEST_USE_CAM);
                            return;
                        }
                        Intent cameraIntent = ArbokatCamera.dispatchTakePictureIntent(this);
                        if (cameraIntent != null) {
                            startActivityForResult(cameraIntent, ArbokatCamera.REQUEST_TAKE_PHOTO);
                        } else {
                            NotifyUser.showMessage(RP.string(R.string.hinweis_41));
                        }
                    } else {
                        ArbokatPermissionRequest.requestPermission(MainActivity.this, ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
                    }
                } else {
                    runOnUiThread(() -> {
                        new AlertDialog.Builder(CContext.getContext())
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage(RP.string(R.string.hinweis_42))
                        .setNegativeButton(RP.string(R.string.ok), null)
                        .setCancelable(false)
                        .show();
                    });
                }

                break;
            case show_picture:
                // Opens the photo in a background task.
                new OpenPictureTask().execute(drawable);
                break;
            case delete:
                // Only photos the database marks as deletable can be removed. The database row
                // goes first, then the file, then the grid entry.
                if (LocalDBHandler.getInstance().isFotoDeleteable(this, drawable)) {
                    runOnUiThread(() -> new AlertDialog.Builder(this)
                            .setTitle(RP.string(R.string.hinweis))
                            .setMessage("Wollen Sie dieses Foto wirklich löschen?")
                            .setPositiveButton("Löschen", (dialog, which) -> {
                                try {
                                    if (LocalDBHandler.getInstance().deleteFoto(CSelectedBaum.getInstance().getGuid_Baum(), drawable)) {
                                        FileController.deleteDokumentFile(this, drawable.getFoto_name(), true);
                                        if(registerFotos != null)
                                            registerFotos.deleteFoto(drawable);
                                    }
                                } catch (Exception e) {
                                    ExceptionController.logException(e);
                                }
                            })
                            .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                            .setCancelable(false)
                            .show());
                } else {
                    NotifyUser.showMessage(RP.string(R.string.hinweis_43));
                }
                break;
            case message:
                // Shows that this photo cannot be deleted here.
                runOnUiThread(() -> new AlertDialog.Builder(CContext.getContext())
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage("Dieses Foto kann in der Arbokat App nicht gelöscht werden. Bitte löschen Sie es über Arbokat Desktop.")
                        .setNegativeButton(RP.string(R.string.ok), null)
                        .setCancelable(false)
                        .show());
                break;
        }
    }

    @Override
    public void oAS_InformationFragment(boolean export) {
        // Export copies the database to external storage. Import closes the fragment first and
        // then copies it to internal storage.
        if(export) {
            FileController.copyDBToExternalStorage(this);
        } else {
            closeFragment();
            FileController.copyDBToInternalStorage(this);
        }
        lockSideMenu(false);
    }

    @Override
    public void oAS_DatenschutzFragment() {
        Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.one_moment), RP.string(R.string.hinweis_44));
        // The agreement is stored in a preference file named by editor name plus cloud id.
        // agreedDatenschutz reads the same name, so the screen is shown once per user and cloud.
        SharedPreferences prefs = getSharedPreferences(CurrentUser.getInstance().getBearbeiter() + CProperties.CLOUDID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("datenschutz_datum", Calendar.getInstance().getTimeInMillis());
        editor.putString("datenschutz_name", CurrentUser.getInstance().getBearbeiter());
        editor.putString("datenschutz_kundennr", CProperties.KUNDENNR);
        editor.apply();
        // Sends the record on a worker thread, then closes the fragment and builds the main screen
        // on the UI thread.
        new Thread(() -> {
            igService.sendDatenschutz(CProperties.KUNDENNR, CProperties.CLOUDID, CurrentUser.getInstance().getBearbeiter());
            Progress.hideDialog();
            runOnUiThread(() -> {
                closeFragment();
                initActivity();
            });
        }).start();
    }

    @Override
    public void oAS_MoveOrDeleteTreeFragment(FieldNames fieldName) {
        switch(fieldName) {
            // Delete closes the fragment and opens the cut dialog, with deletion allowed only
            // where CSelectedBaum permits it.
            case delete:
                closeFragment();
                cutTreeDialog = new CutTreeDialog(this);
                cutTreeDialog.setDelete(CSelectedBaum.getInstance().canDeleteTree());
                cutTreeDialog.showDialog();
                break;
            case okay:
                // Confirming a move turns on relocation, so the next single tap gives the new
                // position.
                relocate = true;
                EditOrDeleteGraphicFragment editOrDeleteGraphicFragment = (EditOrDeleteGraphicFragment) getSupportFragmentManager().findFragmentByTag("editordelete");
                editOrDeleteGraphicFragment.showMovingInstructions();
                break;
        }
    }

    public boolean agreedDatenschutz() {
        SharedPreferences prefs = getSharedPreferences(CurrentUser.getInstance().getBearbeiter() + CProperties.CLOUDID, Context.MODE_PRIVATE);
        // -1 marks that no agreement date was ever stored.
        long savedDate = prefs.getLong("datenschutz_datum", -1);
        return savedDate != -1;
    }

    /////////////////////////
    //
    // SAVE Settings
    //
    //////////////////////////

    private void saveSettings() {
        try {
            SharedPreferences settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Extent, scale and selected maps are saved only when data is loaded. The corners are
            // stored as strings under x0/y0 (minimum) and x2/y2 (maximum), which
            // loadSavedPreferences reads back.
            if (mMapView != null && graphicsOverlay != null) {
                Envelope envelope = mMapView.getVisibleArea().getExtent();
                if (envelope != null) {
                    double x0 = envelope.getXMin();
                    double y0 = envelope.getYMin();
                    double x2 = envelope.getXMax();
                    double y2 = envelope.getYMax();
                    editor.putString("x0", String.valueOf(x0));
                    editor.putString("x2", String.valueOf(x2));
                    editor.putString("y0", String.valueOf(y0));
                    editor.putString("y2", String.valueOf(y2));
                }
                String scale = String.valueOf(mMapView.getMapScale());
                Gson gson = new Gson();

                Type listType = new TypeToken<List<MapItem>>() {}.getType();
                List<MapItem> mapItems = MapController.getInstance().getSelectedMapItems();
                // An empty map selection leaves the previously saved value untouched.
                if(mapItems.size() > 0) {
                    editor.putString("selected_maps", gson.toJson(mapItems, listType));
                }
                editor.putString("map_scale", scale);
            }
            // The switch and filter states are saved whenever the drawer exists, and
            // setLayoutComponents restores them on the next start.
            if (navigationView != null) {
                Menu menu = navigationView.getMenu();
                LinearLayout actionViewNr = (LinearLayout) menu.findItem(R.id.show_baumnummer).getActionView();
                SwitchCompat switchItem = (SwitchCompat) actionViewNr.getChildAt(0);
                LinearLayout actionViewKronendurchmesser = (LinearLayout) menu.findItem(R.id.show_kronendurchmesser).getActionView();
                SwitchCompat switchItemKronendurchmesser = (SwitchCompat) actionViewKronendurchmesser.getChildAt(0);

                editor.putBoolean("d_baumnr_labels", switchItem.isChecked());
                editor.putBoolean("d_kronendm", switchItemKronendurchmesser.isChecked());
                editor.putBoolean("d_n_kontrolle", menu.findItem(R.id.filter_nKontrolleDatum).isChecked());
                editor.putBoolean("d_kvs", menu.findItem(R.id.filter_kvs).isChecked());
                editor.putBoolean("d_massnahmen", menu.findItem(R.id.filter_massnahmen).isChecked());
            }
            editor.apply();
        } catch (Exception e) { ExceptionController.logException(e); }
    }

    /////////////////////////
    //
    // Hintergrundiertes Laden der DB, Zoomlevel und des ersten Extent
    //
    //////////////////////////

    class LoadData extends AsyncTask<Object, Void, Integer> {

        /**
         * Loads the database tables into their singletons off the UI thread, then builds the map
         * state in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A horizontal progress dialog stays up until onPostExecute finishes.
            Progress.showDialog(MyProgressDialog.Style.horizontal, RP.string(R.string.one_moment), RP.string(R.string.hinweis_23));
            Progress.setIndeterminate(false);
            Progress.showProgressNumber(false);
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            try {
                // Metadata is loaded first, since the following inits query the database through
                // it.
                Metadata.getInstance().init(LocalDBHandler.getInstance().queryTablesFromMetadata()); // für jede Datenbankabfrage
                CodeTables.getInstance().init();
                ControlFelder.getInstance().init();
                ControlKontrollintervall.getInstance().init();
                ControlKatastereinstellungen.getInstance().init(); // Laden der Einstellungen
                TblGeometrien.getInstance().init();
                // The time interval is set up after the cadastre settings, because it reads the
                // control type from them.
                CArbokatCalcTimeInterval.getInstance().init(ControlKatastereinstellungen.getInstance().getnKontrolle_Typ());
                checkMenuItems();
                // The overlay is created last, so it is non-null only when every table loaded
                // without error.
                graphicsOverlay = new ArbokatGraphicsOverlay(mMapView); //Graphics erstellen

            } catch (Exception ex) {
                // A failure shows the error and returns -1, and onPostExecute then stops.
                ExceptionController.showException(ex, RP.string(R.string.hinweis_24));
                return -1;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            if (success != 1) return;
            // the search and the label item follow the Kataster settings loaded just now
            invalidateOptionsMenu();
            if (!ControlKatastereinstellungen.getInstance().showBaumnummer()) {
                navigationView.getMenu().findItem(R.id.show_baumnummer).setTitle(RP.string(R.string.plaketten));
            }
            // The map opens at the stored extent, or at the tree bounds when none is stored.
            mMapView.setViewpointAsync(new Viewpoint(getLastExtent()));
            setDisplayMenuItemsEditable(false);
            onBaeumeLoaded();
            onLabelsLoaded();
            setLocateButton();
            setAddLocationButton();
            CUtil.checkDB_Version();
            // After setup, an editor is taken straight to the first tree with missing required
            // fields.
            checkLockState();
            Progress.hideDialog();
            // The saved label and crown flags are applied now that the overlay exists.
            if (ArbokatGraphicsOverlay.SHOWNUMMERN){
                graphicsOverlay.showBaumnummerLabels(true);
            }
            if (ArbokatGraphicsOverlay.SHOWKRONENDM){
                showKronenDM(true);
            }
            checkShowWhatsNewDialog();
            // The new-version dialog and the photo check run last, after the progress dialog has
            // closed.
            checkFotos();
        }

    }


}
