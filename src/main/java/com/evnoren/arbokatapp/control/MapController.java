/*
 * Keeps one shared controller that owns the ArcGIS map shown in the app's MapView. It builds the
 * map's basemap and operational layers from a saved list of selected map items, and it downloads
 * online content so it can be used offline. init has to run first: it creates the map, reads the
 * saved selection from shared preferences, builds the layers and scans the local map folders on a
 * background thread. The menu code reads item lists from getListMapItems and hands changes back
 * through setSelectedMapItems, which rebuilds the layers through initMaps and its per-type add
 * methods. Downloads start in prepareDownloadMapItem on a worker thread and branch into tile
 * cache, geodatabase or offline web map jobs. Those jobs report through notifications and
 * informUser, which rescans the offline folders after a success.
 */
package com.evnoren.arbokatapp.control;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.layers.WmsLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Basemap;
import com.esri.arcgisruntime.mapping.MobileMapPackage;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseJob;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseSyncTask;
import com.esri.arcgisruntime.tasks.offlinemap.GenerateOfflineMapJob;
import com.esri.arcgisruntime.tasks.offlinemap.GenerateOfflineMapParameters;
import com.esri.arcgisruntime.tasks.offlinemap.GenerateOfflineMapResult;
import com.esri.arcgisruntime.tasks.offlinemap.OfflineCapability;
import com.esri.arcgisruntime.tasks.offlinemap.OfflineMapCapabilities;
import com.esri.arcgisruntime.tasks.offlinemap.OfflineMapTask;
import com.esri.arcgisruntime.tasks.tilecache.ExportTileCacheJob;
import com.esri.arcgisruntime.tasks.tilecache.ExportTileCacheParameters;
import com.esri.arcgisruntime.tasks.tilecache.ExportTileCacheTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.model.item.MapItem;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The single instance from getInstance holds the map, the MapView and every item list. Its methods
 * read and replace these fields from the UI thread, from worker threads and from SDK listener
 * callbacks.
 */
public class MapController {

    /**
     * Set in init from FileController.getPathMapData() and null until then. loadOfflineMaps and
     * every download path build their files under this folder, so init must run before them.
     */
    public static String MAP_DIRECTORY;
    /**
     * Subfolder of MAP_DIRECTORY. Downloaded Esri basemap tile packages are written here, and
     * loadOfflineMaps lists only .tpk files from it as offline basemaps.
     */
    public static final String BASEMAP_DIRECTORY = "Basemaps";
    /**
     * Subfolder of MAP_DIRECTORY for downloaded user tile packages, geodatabases and web map
     * folders. loadOfflineMaps classifies each entry by the text in its file name.
     */
    public static final String USERMAP_DIRECTORY = "Nutzerdaten";

    /**
     * These names serve as the Esri id of basemap items and are also set as the name of the first
     * base layer. That lets isLayerInMap and removeDeletedLayerFromMap find a basemap by name. The
     * OpenStreetMap layer is not renamed and is matched by attribution instead.
     */
    public static final String BASEMAP_SATELLIT_NAME = "Imagery With Labels (Hybrid)";
    public static final String BASEMAP_STREETS_NAME = "Streets";
    public static final String BASEMAP_TOPO_NAME = "Topographic";
    public static final String BASEMAP_OSM_NAME = "OpenStreetMap";

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static MapController instance;

    private MapView mapView;
    private ArcGISMap map;
    /**
     * The ordered selection that initMaps turns into layers. setSelectedMapItems puts a basemap at
     * index 0, and loadSelectedMaps replaces the whole list with the one read from JSON.
     */
    private List<MapItem> selectedMapItems = new ArrayList<>();

    /**
     * Rebuilt from the Basemaps folder on each loadOfflineMaps call. It is cleared first, so files
     * deleted from disk drop out of the list.
     */
    private final List<MapItem> offlineBasemaps = new ArrayList<>();
    /**
     * Rebuilt from the user map folder on each loadOfflineMaps call. Entries are tiled layer, web
     * map or feature service items.
     */
    private final List<MapItem> offlineUserMaps = new ArrayList<>();
    /**
     * Reused by getListMapItems, which clears and refills it on each call. A list returned earlier
     * therefore changes when the method is called again.
     */
    private final List<MapItem> listMapItems = new ArrayList<>();
    /**
     * Filled by loadUserMapsFromLicenseService. If it is null or empty, needsEmptyLayerItem puts a
     * single placeholder item in it.
     */
    private List<MapItem> userMaps = new ArrayList<>();

    /**
     * Assigned only in showNotification. informUser checks it for null because no notification
     * exists until a download has shown one.
     */
    private NotificationManagerCompat notificationManagerCompat;
    private NotificationManager notificationManager;

    /**
     * The private constructor means instances come only through getInstance.
     */
    private MapController(){}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MapController getInstance() {
        if (instance == null) {
            instance = new MapController();
        }
        return instance;
    }

    /**
     * The order matters here. The map must be attached before layers are added, and MAP_DIRECTORY
     * must be set before any folder scan. The saved selection is loaded before initMaps so that it
     * drives the first build.
     */
    public void init(MapView mapView) {
        this.mapView = mapView;

        // An empty Web Mercator map gives the view something to show and gives the add methods a
        // map object to put operational layers on.
        map = new ArcGISMap(SpatialReferences.getWebMercator());
        mapView.setMap(map);

        // Every offline path in this class is resolved against this folder.
        MAP_DIRECTORY = FileController.getPathMapData();
        // When nothing is saved, selectedMapItems stays empty and initMaps adds the satellite
        // basemap as the default.
        loadSelectedMaps();
        initMaps();

        // Zoom handling in the activity depends on this listener being registered on the same
        // MapView.
        addScaleListener();

        // The folder scan reads the file system off the UI thread. checkMenuItems runs after the
        // scan has finished, so the menu reflects the offline maps that were found.
        new Thread(() -> {
            loadOfflineMaps();
            ((MainActivity) CContext.getContext()).checkMenuItems();
        }).start();

    }

    /**
     * Turns selectedMapItems into layers, and the order of the checks decides the handler. An Esri
     * basemap or an online tiled layer goes to addBasemap, then a web map goes to addWebMap, and a
     * tiled layer left over at that point must be offline. Example: an offline tiled user map
     * fails the first test and is not a web map, so it reaches addOfflineBasemap. Anything that
     * matches no type falls through to addVectordata.
     */
    private void initMaps() {

        // Default selection: the satellite Esri basemap, marked as selected and with no URL. The
        // Esri branch of addBasemap needs only its Esri id.
        if(selectedMapItems.isEmpty()) {
            selectedMapItems.add(new MapItem(
                    RP.string(R.string.menu_icon_satellit),
                    BASEMAP_SATELLIT_NAME,
                    null,
                    true));
        }

        // Operational layers are cleared before the loop re-adds them, so a rebuild does not stack
        // duplicate layers.
        map.getOperationalLayers().clear();

        for (MapItem mapItem : selectedMapItems) {
            if(mapItem.isEsriBasemap() || (mapItem.isTiledLayer() && !mapItem.isOffline()))
                addBasemap(mapItem);
            else if(mapItem.isWebMap())
                addWebMap(mapItem);
            else if(mapItem.isTiledLayer())
                addOfflineBasemap(mapItem);
            else if(mapItem.isMapImageLayer())
                addMapImageLayer(mapItem);
            else if(mapItem.isWMService())
                addWMService(mapItem);
            else
                addVectordata(mapItem);
        }
    }

    /**
     * Merges the states coming back from the menu into the stored selection. A selected basemap
     * first removes every basemap and is then inserted at index 0, so at most one basemap remains
     * and initMaps handles it first. Other selected items are added only when contains, which uses
     * MapItem equality, does not find them. Unselected items are removed. The map is then rebuilt
     * from the merged list.
     */
    public void setSelectedMapItems(List<MapItem> selectedMapItems){
        for (MapItem mapItem : selectedMapItems) {
            if(mapItem.isSelected()) {
                if(mapItem.isBasemap()) {
                    clearAllBasemaps();
                    this.selectedMapItems.add(0, mapItem);
                }else {
                    if(!this.selectedMapItems.contains(mapItem))
                        this.selectedMapItems.add(mapItem);
                }
            }else
                this.selectedMapItems.remove(mapItem);
        }

        initMaps();
    }

    /**
     * Shows a basemap on a fresh map. The internet check throws when there is no connection, which
     * jumps to the catch. There an offline item falls back to its tile package and any other item
     * gets an empty Basemap.
     */
    private void addBasemap(MapItem mapItem) {

        try {
            // test for internet. If not: exception is thrown (online basemap can't be loaded)
            Network.checkInternetAccessAndConnection();

            // A new map object drops whatever operational layers the previous map held. Once it
            // loads, the listener moves the view back to the activity's last extent if one exists.
            map = new ArcGISMap(SpatialReferences.getWebMercator());
            map.addDoneLoadingListener(() -> {
                Envelope envelope = ((MainActivity)CContext.getContext()).getLastExtent();
                if (envelope != null) {
                    Viewpoint viewpoint = new Viewpoint(envelope);
                    ((MainActivity)CContext.getContext()).mMapView.setViewpointAsync(viewpoint);
                }
            });

            mapView.setMap(map);

            // An offline item is handled by addOfflineBasemap, an Esri basemap by its id, and any
            // other online tiled service through the final branch.
            if(mapItem.isOffline())
                addOfflineBasemap(mapItem);
            else if(mapItem.isEsriBasemap()) {
                // The Esri id chooses the basemap. Each branch except OpenStreetMap names the
                // first base layer with the constant so that later name lookups can find it.
                switch (mapItem.getEsri_id()) {
                    case BASEMAP_OSM_NAME:
                        Envelope envelope = ((MainActivity)CContext.getContext()).getLastExtent();
                        // OpenStreetMap does not reuse the fresh map. A new map is built from the
                        // last extent's xMin and yMax values with level of detail 10 and is shown
                        // in its place.
                        map = new ArcGISMap(Basemap.Type.OPEN_STREET_MAP, envelope.getXMin(), envelope.getYMax(), 10);
                        mapView.setMap(map);
                        break;
                    case BASEMAP_TOPO_NAME:
                        map.setBasemap(Basemap.createTopographic());
                        map.getBasemap().getBaseLayers().get(0).setName(BASEMAP_TOPO_NAME);
                        break;
                    case BASEMAP_STREETS_NAME:
                        map.setBasemap(Basemap.createStreets());
                        map.getBasemap().getBaseLayers().get(0).setName(BASEMAP_STREETS_NAME);
                        break;
                    case BASEMAP_SATELLIT_NAME:
                        map.setBasemap(Basemap.createImageryWithLabelsVector());
                        map.getBasemap().getBaseLayers().get(0).setName(BASEMAP_SATELLIT_NAME);
                        break;
                    // Any unrecognised Esri id falls back to the streets basemap under the streets
                    // name.
                    default:
                        map.setBasemap(Basemap.createStreets());
                        map.getBasemap().getBaseLayers().get(0).setName(BASEMAP_STREETS_NAME);
                        break;
                }
            }else {
                // A non-Esri online tiled service becomes the only base layer, named with the
                // item's internal name, which removeDeletedLayerFromMap later looks up.
                ArcGISTiledLayer layer = new ArcGISTiledLayer(mapItem.getURL_Filename());
                map.getBasemap().getBaseLayers().clear();
                map.setBasemap(new Basemap(layer));
                map.getBasemap().getBaseLayers().get(0).setName(mapItem.getInternalName());
            }

        } catch (Exception e) {
            // Reached when the internet check or any map setup step fails. An offline copy is
            // tried first, and otherwise the map keeps an empty basemap instead of the failed one.
            if(mapItem.isOffline())
                addOfflineBasemap(mapItem);
            else
                map.setBasemap(new Basemap());
        }
    }

    /**
     * Loads a tile package from the item's path. A missing file is skipped with no message. A
     * cache that fails to load changes nothing, because the listener acts only on LOADED.
     */
    private void addOfflineBasemap(MapItem mapItem){
        try {
            // add background map
            File tpkFile = new File(mapItem.getPath());
            if (tpkFile.exists()) {
                // create a tile cache from a tile package
                TileCache tpkTileCache = new TileCache(tpkFile.getAbsolutePath());

                tpkTileCache.addDoneLoadingListener(() -> {
                    if (tpkTileCache.getLoadStatus() == LoadStatus.LOADED) {
                        ArcGISTiledLayer tpkLayer = new ArcGISTiledLayer(tpkTileCache);
                        tpkLayer.setName(mapItem.getInternalName());

                        // The package layer replaces every existing base layer, so only one
                        // basemap is ever shown.
                        map.getBasemap().getBaseLayers().clear();
                        map.setBasemap(new Basemap(tpkLayer));
                        // Limits zoom to the deepest scale stored in the package.
                        map.setMaxScale(tpkLayer.getMaxScale());
                        // The map is set on the view again here because this runs asynchronously
                        // after the cache loads.
                        mapView.setMap(map);

                        Envelope envelope = ((MainActivity)CContext.getContext()).getLastExtent();
                        if (envelope != null) {
                            Viewpoint viewpoint = new Viewpoint(envelope);
                            ((MainActivity)CContext.getContext()).mMapView.setViewpointAsync(viewpoint);
                        }
                    }
                });
                tpkTileCache.loadAsync();
            }
        }catch (Exception e){
            ExceptionController.logException(e);
        }
    }

    /**
     * Shows a web map by replacing the map field with the loaded map, which then becomes the map
     * on the view. When offline, the first map in the mobile map package at the item's path is
     * used. When online, the map is loaded from the item URL.
     */
    private void addWebMap(MapItem mapItem){

        if(mapItem.isOffline()){
            // create and load the mobile map package
            MobileMapPackage mapPackage = new MobileMapPackage(mapItem.getPath());
            mapPackage.loadAsync();
            mapPackage.addDoneLoadingListener(() -> {
                // An empty package or a failed load is only logged. The load error's message is
                // used when there is one, and otherwise a fixed hint text.
                if (mapPackage.getLoadStatus() == LoadStatus.LOADED && !mapPackage.getMaps().isEmpty()) {
                    // set the map to be displayed in the mapview
                    map = mapPackage.getMaps().get(0);
                    // A failed map load only shows a toast. The done-loading listener below still
                    // sets the map and restores the extent.
                    map.addLoadStatusChangedListener(loadStatusChangedEvent -> {
                        if(loadStatusChangedEvent.getNewLoadStatus() == LoadStatus.FAILED_TO_LOAD){
                            Toast.makeText(CContext.getContext(), RP.string(R.string.hinweis_load_map), Toast.LENGTH_SHORT).show();
                        }
                    });
                    map.addDoneLoadingListener(() -> {
                        mapView.setMap(map);
                        Envelope envelope = ((MainActivity)CContext.getContext()).getLastExtent();
                        if (envelope != null) {
                            Viewpoint viewpoint = new Viewpoint(envelope);
                            ((MainActivity)CContext.getContext()).mMapView.setViewpointAsync(viewpoint);
                        }
                    });

                    // Nothing appears until this load completes, because the view receives the map
                    // only inside the done-loading listener.
                    map.loadAsync();
                } else {
                    ExceptionController.logMessage(mapPackage.getLoadError() != null ? mapPackage.getLoadError().getMessage() : RP.string(R.string.hinweis_load_map));
                }
            });

        }else {

            // The online web map is built from the item URL and replaces the current map object.
            map = new ArcGISMap(mapItem.getItemURL());
            map.addLoadStatusChangedListener(loadStatusChangedEvent -> {
                if(loadStatusChangedEvent.getNewLoadStatus() == LoadStatus.FAILED_TO_LOAD){
                    Toast.makeText(CContext.getContext(), RP.string(R.string.hinweis_load_map), Toast.LENGTH_SHORT).show();
                }
            });

            // Once loading ends, the map is put on the view and the view moves back to the
            // activity's last extent if there is one.
            map.addDoneLoadingListener(() -> {
                mapView.setMap(map);
                Envelope envelope = ((MainActivity)CContext.getContext()).getLastExtent();
                if (envelope != null) {
                    Viewpoint viewpoint = new Viewpoint(envelope);
                    ((MainActivity)CContext.getContext()).mMapView.setViewpointAsync(viewpoint);
                }
            });

            map.loadAsync();
        }
    }

    /**
     * Adds vector data as feature layers. An offline item opens the geodatabase at its path, and
     * every feature table becomes a layer with the item's internal name. Because all these layers
     * share one name, a single name match in removeDeletedLayerFromMap removes all of them. An
     * online item wraps the service feature table at the item's table URL.
     */
    private void addVectordata(MapItem mapItem) {

        if(mapItem.isOffline()) {
            // create a geodatabase
            final Geodatabase geodatabase = new Geodatabase(mapItem.getPath());
            // The layers are added inside this callback, after the geodatabase has loaded. That
            // can happen after the map has already been set on the view below.
            geodatabase.addDoneLoadingListener(() -> {
                // create a layer from the geodatabase and add it to the map
                if (geodatabase.getLoadStatus() == LoadStatus.LOADED) {
                    // iterate through the feature tables and add the corresponding feature layer to the map
                    for (GeodatabaseFeatureTable geodatabaseFeatureTable : geodatabase.getGeodatabaseFeatureTables()) {
                        // Each table starts loading, and its layer is added to the map straight
                        // away rather than after the table has loaded.
                        geodatabaseFeatureTable.loadAsync();
                        FeatureLayer layer = new FeatureLayer(geodatabaseFeatureTable);
                        layer.setName(mapItem.getInternalName());
                        map.getOperationalLayers().add(layer);
                    }
                } else {
                    // The load error's message is read directly, so this branch expects
                    // getLoadError to be set whenever the load status is not LOADED.
                    ExceptionController.logMessage("Error loading geodatabase: " + geodatabase.getLoadError().getMessage());
                }
            });
            geodatabase.loadAsync();
        }else {
            // Online features come from the service feature table at the item's table URL and are
            // added to the map at once, without waiting for a load.
            ServiceFeatureTable serviceFeatureTable = new ServiceFeatureTable(mapItem.getTableURL());
            FeatureLayer layer = new FeatureLayer(serviceFeatureTable);
            layer.setName(mapItem.getInternalName());
            map.getOperationalLayers().add(layer);
        }

        ((MainActivity) CContext.getContext()).mMapView.setMap(map);
    }

    /**
     * A map image service is added as an operational layer, named with the internal name so that
     * name lookups and removal can find it.
     */
    private void addMapImageLayer(MapItem mapItem) {
        ArcGISMapImageLayer layer = new ArcGISMapImageLayer(mapItem.getURL_Filename());
        layer.setName(mapItem.getInternalName());
        map.getOperationalLayers().add(layer);
        ((MainActivity) CContext.getContext()).mMapView.setMap(map);
    }

    /**
     * Requests a single WMS sublayer whose name is the item's name. The layer is added only after
     * it has loaded successfully, so a failed load adds nothing and reports nothing.
     */
    private void addWMService(MapItem mapItem) {

        List<String> layerNames = new ArrayList<>();
        layerNames.add(mapItem.getName());
        WmsLayer layer = new WmsLayer(mapItem.getURL_Filename(), layerNames);

        layer.addDoneLoadingListener(() -> {
            if (layer.getLoadStatus() == LoadStatus.LOADED) {
                map.getOperationalLayers().add(layer);
                ((MainActivity) CContext.getContext()).mMapView.setMap(map);
            }
        });
        layer.loadAsync();

    }

    /**
     * Every change of map scale calls the activity's handleMapZoom.
     */
    private void addScaleListener() {
        mapView.addMapScaleChangedListener(mapScaleChangedEvent -> ((MainActivity) CContext.getContext()).handleMapZoom());
    }

    /**
     * Searches both the operational and the base layers. OpenStreetMap is matched by its
     * attribution text because its base layer is never renamed to BASEMAP_OSM_NAME. Every other
     * name must match a layer name exactly. Example: after addBasemap shows Topographic, a lookup
     * with BASEMAP_TOPO_NAME returns true.
     */
    private boolean isLayerInMap(String basemapName) {

        List<Layer> layers = new ArrayList<>();
        layers.addAll(map.getOperationalLayers());
        layers.addAll(map.getBasemap().getBaseLayers());

        for(Layer layer : layers) {
            if (basemapName.equals(BASEMAP_OSM_NAME)) {
                if (layer.getAttribution().equals("\u00a9 OpenStreetMap contributors"))
                    return true;
            } else if (layer.getName().equals(basemapName))
                return true;
        }
        return false;
    }

    /**
     * The list is reset to an empty one before the service call. If the call throws, the exception
     * is logged and the list stays empty, so needsEmptyLayerItem can then insert its placeholder.
     */
    public void loadUserMapsFromLicenseService(){
        try {
            userMaps = new ArrayList<>();
            userMaps = igService.getAppdataServices();
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Rebuilds both offline lists from disk. It is called at startup and again after each
     * successful download through informUser.
     */
    public void loadOfflineMaps(){

        // basemaps
        offlineBasemaps.clear();
        File basemapDirectory = new File(MAP_DIRECTORY, BASEMAP_DIRECTORY);
        if (basemapDirectory.exists()) {
            // Any name containing .tpk is accepted. Each basemap file is then classified by
            // whether its name contains the localized menu label for satellite, streets or
            // topographic. Files that contain none of these labels are left out.
            String[] tpkArray = basemapDirectory.list((dir, name) -> name.contains(".tpk") );

            if(tpkArray != null) {

                for (String name : tpkArray) {
                    // Example: if the streets label is L, a file named "L north.tpk" gets the
                    // display name "L north" and the esri id Streets.
                    String displayName = name.replace(".tpk", "");

                    if (name.contains(RP.string(R.string.menu_icon_satellit)))
                        offlineBasemaps.add(new MapItem("Basemap", displayName, BASEMAP_SATELLIT_NAME, name, false));
                    else if (name.contains(RP.string(R.string.menu_icon_strassen)))
                        offlineBasemaps.add(new MapItem("Basemap", displayName, BASEMAP_STREETS_NAME, name, false));
                    else if (name.contains(RP.string(R.string.menu_icon_topo)))
                        offlineBasemaps.add(new MapItem("Basemap", displayName, BASEMAP_TOPO_NAME, name, false));

                }
            }
        }

        // user maps
        offlineUserMaps.clear();
        File usermapDirectory = new File(MAP_DIRECTORY, USERMAP_DIRECTORY);
        if (usermapDirectory.exists()) {
            // Accepts geodatabases, tile packages and web map folders. downloadMap names each web
            // map folder title plus "_webmap", so it matches the "webmap" filter.
            String[] esriMapArray = usermapDirectory.list((dir, name) -> name.contains(".geodatabase") || name.contains(".tpk") || name.contains("webmap"));
            if(esriMapArray != null) {
                for (String name : esriMapArray) {

                    // Only the text before the first dot is kept. Example: "parks.v2.geodatabase"
                    // becomes "parks". A web map folder such as "Forest_webmap" has no dot and
                    // keeps its whole name.
                    String displayName = name.split("\\.")[0];

                    // .tpk is checked first, so a file whose name contains both .tpk and "webmap"
                    // is listed as a tiled layer.
                    if(name.contains(".tpk"))
                        offlineUserMaps.add(new MapItem("Esri TiledLayer", displayName, false, name, false));
                    else if(name.contains("webmap"))
                        offlineUserMaps.add(new MapItem("Esri WebMap", displayName, false, name, false));
                    else
                        offlineUserMaps.add(new MapItem("Esri FeatureService", displayName, false, name, false));
                }
            }
        }
    }

    /**
     * Reads the selection saved as JSON under the key selected_maps in the private UserSettings
     * preferences. The TypeToken supplies the generic list type that Gson cannot get from the
     * class alone. When the key is absent, the current list is left unchanged.
     */
    private void loadSelectedMaps() {
        SharedPreferences settings = CContext.getContext().getSharedPreferences("UserSettings", Activity.MODE_PRIVATE);
        Gson gson = new Gson();
        Type listSelectedMaps = new TypeToken<List<MapItem>>(){}.getType();
        if (settings.contains("selected_maps")) {
            String json = settings.getString("selected_maps", "");
            selectedMapItems = gson.fromJson(json, listSelectedMaps);
        }
    }

    /**
     * Removes every basemap item from the selection. Removing through the iterator avoids the
     * ConcurrentModificationException that removing from the list inside a for-each loop would
     * cause.
     */
    private void clearAllBasemaps(){

        Iterator<MapItem> iterator = selectedMapItems.iterator();
        while (iterator.hasNext()){
            MapItem mapItem = iterator.next();
            if(mapItem.isBasemap())
                iterator.remove();
        }
    }

    /**
     * If the license service returned null or nothing, a single placeholder item carrying a hint
     * text stands in, so the online menu still shows an entry below its header.
     */
    public void needsEmptyLayerItem(){
        if(userMaps == null || userMaps.size() == 0) {
            userMaps = new ArrayList<>();
            userMaps.add(new MapItem("no license", false, RP.string(R.string.hinweis_freigeschaltet), null, null, false));
        }
    }

    /**
     * True when at least one offline basemap or offline user map was found in the last scan.
     */
    public boolean hasOfflineMaps(){
        return !(offlineBasemaps.isEmpty() && offlineUserMaps.isEmpty());
    }

    /**
     * Acts only when a layer with the item's internal name is present. Basemap and tiled items are
     * removed from the base layers by name. A web map replaced the whole map when it was shown, so
     * it is cleared by putting a new empty Web Mercator map on the view. Any other item is removed
     * from the operational layers by name.
     */
    public void removeDeletedLayerFromMap(MapItem mapItem){

        if(isLayerInMap(mapItem.getInternalName())) {

            if (mapItem.isEsriBasemap() || mapItem.isTiledLayer()) {

                // Removing through the iterator lets every base layer with a matching name go in
                // one pass.
                Iterator<Layer> iterator = map.getBasemap().getBaseLayers().iterator();
                while (iterator.hasNext()) {
                    Layer layer = iterator.next();
                    if (layer.getName().equals(mapItem.getInternalName())) {
                        iterator.remove();
                    }
                }
            } else if (mapItem.isWebMap()) {
                map = new ArcGISMap(SpatialReferences.getWebMercator());
                mapView.setMap(map);
            } else {
                // All layers that share the name are removed, which covers every table layer from
                // one geodatabase.
                Iterator<Layer> iterator = map.getOperationalLayers().iterator();
                while (iterator.hasNext()) {
                    Layer layer = iterator.next();
                    if (layer.getName().equals(mapItem.getInternalName())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Builds the menu list in a fixed order, starting with a header item. For the online menu id
     * it lists four Esri basemaps, each with its state from isLayerInMap, then a second header,
     * then userMaps. For any other id it lists the offline basemaps, the header, then the offline
     * user maps. At the end every non-Esri item, headers included, has its selected state set by a
     * name lookup on the current map.
     */
    public List<MapItem> getListMapItems(int menuItemItemId){

        listMapItems.clear();

        // Header entries use the four-argument constructor with no URL and are never selected.
        listMapItems.add(new MapItem(RP.string(R.string.menu_icon_general_data), null, null, false));

        if(menuItemItemId == R.id.menu_item_online_layer) {

            listMapItems.add(new MapItem(RP.string(R.string.menu_icon_strassen),
                    BASEMAP_STREETS_NAME,
                    RP.string(R.string.tileDownloadServiceURLStreets),
                    isLayerInMap(BASEMAP_STREETS_NAME)));
            listMapItems.add(new MapItem(RP.string(R.string.menu_icon_satellit),
                    BASEMAP_SATELLIT_NAME,
                    RP.string(R.string.tileDownloadServiceURLSatellit),
                    isLayerInMap(BASEMAP_SATELLIT_NAME)));
            listMapItems.add(new MapItem(RP.string(R.string.menu_icon_topo),
                    BASEMAP_TOPO_NAME,
                    RP.string(R.string.tileDownloadServiceURLTopo),
                    isLayerInMap(BASEMAP_TOPO_NAME)));
            // OpenStreetMap uses its constant as both label and id, and it has no download URL.
            listMapItems.add(new MapItem(BASEMAP_OSM_NAME, BASEMAP_OSM_NAME, null, isLayerInMap(BASEMAP_OSM_NAME)));

            listMapItems.add(new MapItem(RP.string(R.string.menu_icon_spec), null, null, false));

            listMapItems.addAll(userMaps);

        }else { // offline maps
            listMapItems.addAll(offlineBasemaps);

            listMapItems.add(new MapItem(RP.string(R.string.menu_icon_spec), null, null, false));

            listMapItems.addAll(offlineUserMaps);
        }

        // Esri basemaps keep the state set when they were created. The selected state of every
        // other item follows whether a layer with its internal name is in the map right now.
        for (MapItem mapItem : listMapItems){
            if(!mapItem.isEsriBasemap()){
                mapItem.setSelected(isLayerInMap(mapItem.getInternalName()));
            }
        }

        return listMapItems;
    }

    /**
     * Marks every stored item as selected and returns the live list rather than a copy, so changes
     * made by the caller affect the stored selection.
     */
    public List<MapItem> getSelectedMapItems(){

        for (MapItem mapItem : selectedMapItems)
            mapItem.setSelected(true);

        return selectedMapItems;
    }

    /**
     * Starts a download. Items that are neither Esri basemaps nor tiled layers get a notification
     * at once. Basemaps get theirs only after the naming dialog in prepareDownloadBasemap. The
     * credential check and the dispatch run on a worker thread. A failure in either is reported as
     * an error to the user and also passed to ExceptionController.showException.
     */
    public void prepareDownloadMapItem(MapItem mapItem) {

        if(!mapItem.isEsriBasemap() && !mapItem.isTiledLayer())
            showNotification(mapItem);

        // check credentials before downloading
        new Thread(() -> {
            try {
                AGSClient.getInstance().checkCredentials();

                // The order of the checks decides the handler: IG vector data first, then feature
                // services, then web maps, and every other item is treated as a basemap.
                if(mapItem.isVectordataIG())
                    downloadIGVectordata(mapItem);
                else if(mapItem.isFeatureService())
                    downloadLayer(mapItem);
                else if(mapItem.isWebMap())
                    prepareDownloadWebMap(mapItem);
                else
                    prepareDownloadBasemap(mapItem);

            } catch (Exception e) {
                informUser(mapItem, mapItem.getName() + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.fehler) + ": " + e.getMessage(), true);
                ExceptionController.showException(e);
            }
        }).start();
    }

    /**
     * Runs the IG download on its own thread. On success, informUser rescans the offline folders
     * so the new data appears in the menu.
     */
    private void downloadIGVectordata(MapItem mapItem){
        new Thread(() -> {
            try {
                igService.downloadVectordata(mapItem);

                informUser(mapItem, RP.string(R.string.vektordaten) + " " + RP.string(R.string.hinweis_download_successful_2), false);

            } catch (Exception e) {
                informUser(mapItem, mapItem.getName() + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.fehler) + ": " + e.getMessage(), true);
            }
        }).start();
    }

    /**
     * Asks the user for a name suffix before a basemap download. The dialog must be built on the
     * UI thread because this is called from the worker thread in prepareDownloadMapItem. Cancel
     * closes the dialog and starts nothing.
     */
    private void prepareDownloadBasemap(MapItem mapItem) {

        // Show dialog where user can add map name

        CContext.getActivity().runOnUiThread(() -> {
            LayoutInflater inflater = CContext.getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_map_name, null);
            Dialog dialog = new Dialog(CContext.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);

            //Einstellungen Dialog
            TextView tvTitelView = dialogView.findViewById(R.id.title_name);
            TextView tvNameView = dialogView.findViewById(R.id.name);

            Button btnAbbrechen = dialogView.findViewById(R.id.btn_abbrechen);
            Button btnSave = dialogView.findViewById(R.id.btn_save);

            tvTitelView.setText(mapItem.getName());

            btnAbbrechen.setOnClickListener(v -> dialog.cancel());

            btnSave.setOnClickListener(v -> {

                // The suffix is appended to the item's name. Example: item "Streets" with input
                // "Home" gives "Streets Home", and createTileCache later uses that as the .tpk
                // file name.
                String mapName = mapItem.getName() + " " + tvNameView.getText().toString();
                // The item is renamed in place, so the notification and every later message use
                // the combined name.
                if(!(TextUtils.isEmpty(mapName)))
                    mapItem.setName(mapName);

                // The download runs off the UI thread. An exception during setup hides the
                // progress dialog and is shown to the user.
                new Thread(() -> {
                    try {
                        showNotification(mapItem);
                        downloadBasemap(mapItem);
                    } catch (Exception e) {
                        Progress.hideDialog();
                        ExceptionController.showException(e);
                    }
                }).start();

                dialog.cancel();

            });

            dialog.show();
        });

    }

    /**
     * Exports tiles for the current visible area to a .tpk file. A null URL does nothing. The
     * server is checked first, and failures in that synchronous setup are rethrown wrapped in a
     * new Exception. The tiled layer is loaded to confirm the service before an export task and
     * default parameters are created for the extent the view shows at that moment.
     */
    private void downloadBasemap(MapItem mapItem) throws Exception {

        final String serverURL = mapItem.getURL_Filename();

        if(serverURL != null) {

            try {

                Network.reachServer(false, serverURL);

                final ArcGISTiledLayer layer = new ArcGISTiledLayer(mapItem.getURL_Filename());

                layer.addDoneLoadingListener(() -> {
                    // proceed only if layer loaded successfully (needs to access layer's level id to create parameters)
                    if (layer.getLoadStatus() == LoadStatus.LOADED) {

                        // extent of the map
                        final Envelope visibleArea = mapView.getVisibleArea().getExtent();

                        // initialize a task with the online service url
                        final ExportTileCacheTask exportTilesTask = new ExportTileCacheTask(mapItem.getURL_Filename());
                        if (mapItem.needsCredentials())
                            exportTilesTask.setCredential(AGSClient.getInstance().getUserCredential());

                        // Esri basemaps are exported with the scales 0 and 500. Other layers use
                        // their own minimum and maximum scale, read after the layer has loaded.
                        double minScale = 0;
                        double maxScale = 500;

                        if (!mapItem.isEsriBasemap()) {
                            minScale = layer.getMinScale();
                            maxScale = layer.getMaxScale();
                        }

                        // create default offline tile parameters and level IDs asynchronously
                        final ListenableFuture<ExportTileCacheParameters> defaultExportTileCacheParameters = exportTilesTask.createDefaultExportTileCacheParametersAsync(visibleArea, minScale, maxScale);

                        // add done loading listener to the future
                        defaultExportTileCacheParameters.addDoneListener(() -> {

                            try {
                                // A load error on the task becomes an exception carrying a server
                                // hint. The generic catch below reports it to the user.
                                if (exportTilesTask.getLoadError() != null)
                                    throw new Exception(mapItem.getName() + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.hinweis_mapserver));

                                // the future is done, get and check the result
                                ExportTileCacheParameters exportTileCacheParameters = defaultExportTileCacheParameters.get();

                                // create a directory to store the local tile cache
                                String tileCacheDirectoryName;
                                // Esri basemaps go to the Basemaps folder so that loadOfflineMaps
                                // lists them as offline basemaps. Everything else goes to the user
                                // map folder.
                                if (mapItem.isEsriBasemap())
                                    tileCacheDirectoryName = new File(MAP_DIRECTORY, BASEMAP_DIRECTORY).getAbsolutePath();
                                else
                                    tileCacheDirectoryName = new File(MAP_DIRECTORY, USERMAP_DIRECTORY).getAbsolutePath();

                                File tileCacheDirectory = new File(tileCacheDirectoryName);
                                // The folder is created when missing. A failed mkdirs is only
                                // logged, and the export is still attempted afterwards.
                                if (!tileCacheDirectory.exists()) {
                                    boolean isCacheDirectoryCreated = tileCacheDirectory.mkdirs();
                                    if (isCacheDirectoryCreated) {
                                        Log.i("Arbokat", "Local TileCache directory created.");
                                    } else {
                                        Log.e("Arbokat", "Error creating local TileCache directory.");
                                    }
                                } else {
                                    Log.i("Arbokat","No local TileCache directory created, one already exists.");
                                }

                                createTileCache(exportTilesTask, exportTileCacheParameters, tileCacheDirectoryName, mapItem);

                            } catch (InterruptedException ie) {
                                informUser(mapItem, mapItem.getName() + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.fehler) +  ": " + "TileCacheParameters interrupted: " + ie.getMessage(), true);
                                ie.printStackTrace();

                            } catch (ExecutionException ee) {
                                informUser(mapItem, mapItem.getName() + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.fehler) +  ": " + "Error generating parameters: " + ee.getMessage(), true);
                                ee.printStackTrace();
                            } catch (Exception e) {
                                informUser(mapItem, mapItem.getName() + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.fehler) +  ": " + e.getMessage(), true);
                                e.printStackTrace();
                            }
                        });
                    } else {
                        // The tiled layer did not load, so no export is attempted and the user is
                        // asked to try again.
                        informUser(mapItem, mapItem.getName() + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.hinweis_try_again), true);
                    }

                });
                layer.loadAsync();

            } catch (Exception e) {
                throw new Exception(e);
            }
        }
    }

    /**
     * Writes the tile package to the folder path plus "/" plus the item name plus ".tpk". Progress
     * and the result are reported through the notification and informUser.
     */
    private void createTileCache(ExportTileCacheTask tiledLayerExportTask, ExportTileCacheParameters exportTileCacheParameters, String tileCacheDirectoryPath, final MapItem mapItem){

        final String tileCachePath = tileCacheDirectoryPath + "/" + mapItem.getName() + ".tpk";

        // For items that need credentials, the default level IDs are replaced by exactly five
        // levels: 10, 13, 16, 19 and 21.
        if(mapItem.needsCredentials()) {
            exportTileCacheParameters.getLevelIDs().clear();
            exportTileCacheParameters.getLevelIDs().add(10);
            exportTileCacheParameters.getLevelIDs().add(13);
            exportTileCacheParameters.getLevelIDs().add(16);
            exportTileCacheParameters.getLevelIDs().add(19);
            exportTileCacheParameters.getLevelIDs().add(21);
        }

        // create a job to run an export tile cache task (this job writes the tile cache to a *.tpk file)
        ExportTileCacheJob tpkExportJob = tiledLayerExportTask.exportTileCache(exportTileCacheParameters, tileCachePath);

        if(mapItem.needsCredentials())
            tpkExportJob.setCredential(AGSClient.getInstance().getUserCredential());

        // start the job
        tpkExportJob.start();

        // Progress updates are shown only above 0, as a value out of 100. Example: 40 shows 40 of
        // 100, and the notification stays ongoing until the value reaches 100.
        tpkExportJob.addProgressChangedListener(() -> {
            if(tpkExportJob.getProgress() > 0)
                updateNotification(mapItem, tpkExportJob.getProgress(), 100, RP.string(R.string.rasterdaten) + " " + RP.string(R.string.hinweis_download_2));
        });

        // check the status when the job finishes
        tpkExportJob.addJobDoneListener(() -> {
            // A non-null result counts as success. Otherwise a message is built from the job's
            // error.
            if (tpkExportJob.getResult() != null) {
                // report export is successfully completed
                informUser(mapItem, RP.string(R.string.rasterdaten) + " " + RP.string(R.string.hinweis_download_successful_2), false);

            } else {
                // error occurred, report error
                ArcGISRuntimeException error = tpkExportJob.getError();
                String errorMessage = "";
                String additionalErrorMessage = "";
                if(error != null) {
                    errorMessage = tpkExportJob.getError().getMessage();
                    // An error containing "Illegal state" is replaced by a localized hint about
                    // the map area. Other errors get the additional message and, when present, the
                    // cause appended.
                    if (errorMessage.contains("Illegal state"))
                        errorMessage = RP.string(R.string.hinweis_kartenausschnitt);
                    else {
                        if (tpkExportJob.getError().getAdditionalMessage() != null)
                            errorMessage += ": " + tpkExportJob.getError().getAdditionalMessage();
                        // add cause if present
                        if (tpkExportJob.getError().getCause() != null && tpkExportJob.getError().getCause().getMessage() != null)
                            additionalErrorMessage = " " + RP.string(R.string.grund) + " : " + tpkExportJob.getError().getCause().getMessage();
                    }
                }else
                    errorMessage = "Tile cache job result null. File size may be too big. Try zooming in before exporting tiles";

                informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.rasterdaten) + " " + RP.string(R.string.hinweis_herunterladen_2) + " " + RP.string(R.string.fehler) + ": " + errorMessage + additionalErrorMessage, true);

            }
        });
    }

    /**
     * Generates a geodatabase for the activity's current visible extent from the feature service
     * at the item URL. The default parameters are requested after the sync task has finished
     * loading. Attachments are turned off. The output goes to the user map folder as the item name
     * plus .geodatabase, which loadOfflineMaps later lists as a feature service item.
     */
    private void downloadLayer(MapItem mapItem){

        GeodatabaseSyncTask geodatabaseSyncTask = new GeodatabaseSyncTask(mapItem.getURL_Filename());

        geodatabaseSyncTask.loadAsync();
        geodatabaseSyncTask.addDoneLoadingListener(() -> {

            ListenableFuture<GenerateGeodatabaseParameters> defaultParameters = geodatabaseSyncTask.createDefaultGenerateGeodatabaseParametersAsync(((MainActivity) CContext.getContext()).mMapView.getVisibleArea().getExtent());
            defaultParameters.addDoneListener(() -> {
                try {
                    GenerateGeodatabaseParameters parameters = defaultParameters.get();
                    parameters.setReturnAttachments(false);
                    String pathName = new File(MAP_DIRECTORY, USERMAP_DIRECTORY + File.separator + mapItem.getName() + ".geodatabase").getAbsolutePath();
                    GenerateGeodatabaseJob generateGeodatabaseJob = geodatabaseSyncTask.generateGeodatabase(parameters, pathName);

                    // run the job
                    generateGeodatabaseJob.start();

                    // The notification shows the job's progress as a value out of 100 once it is
                    // above 0.
                    generateGeodatabaseJob.addProgressChangedListener(() -> {
                        if(generateGeodatabaseJob.getProgress() > 0)
                            updateNotification(mapItem, generateGeodatabaseJob.getProgress(), 100, RP.string(R.string.vektordaten) + " " + RP.string(R.string.hinweis_download_2));
                    });

                    // check the status when job is done
                    generateGeodatabaseJob.addJobDoneListener(() -> {

                        // Status SUCCEEDED counts as success. Otherwise the job error's message is
                        // used, or an unknown-error text when there is no error.
                        if (generateGeodatabaseJob.getStatus() == Job.Status.SUCCEEDED) {
                            informUser(mapItem, RP.string(R.string.vektordaten) + " " + RP.string(R.string.hinweis_download_successful_2), false);
                        } else if (generateGeodatabaseJob.getError() != null) {
                            informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.vektordaten) + " " + RP.string(R.string.hinweis_herunterladen_2) + " " + RP.string(R.string.fehler) +  ": " + generateGeodatabaseJob.getError().getMessage(), true);
                        } else {
                            informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.vektordaten) + " " + RP.string(R.string.hinweis_herunterladen_2) + " " + RP.string(R.string.fehler) +  ": " + "Unknown Error generating geodatabase", true);
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    Progress.hideDialog();
                    e.printStackTrace();
                    informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.vektordaten) + " " + RP.string(R.string.hinweis_herunterladen_2) + " " + RP.string(R.string.fehler) +  ": " + e.getMessage(), true);
                }
            });
        });
    }

   /**
    * Prepares an offline copy of the web map at the item URL, covering the view's current visible
    * extent. Attachments are neither synced nor returned, the basemap is included, and editable
    * layers get their data rather than only their schema. The filled parameters then go to
    * checkCapabilities.
    */
   private void prepareDownloadWebMap(MapItem mapItem){

       ArcGISMap webMap = new ArcGISMap(mapItem.getItemURL());
       OfflineMapTask offlineMapTask = new OfflineMapTask(webMap);

       final ListenableFuture<GenerateOfflineMapParameters> parameters = offlineMapTask.createDefaultGenerateOfflineMapParametersAsync(mapView.getVisibleArea().getExtent());

       parameters.addDoneListener(() -> {

           try {
               GenerateOfflineMapParameters generateOfflineMapParameters = parameters.get();
               generateOfflineMapParameters.setMaxScale(generateOfflineMapParameters.getMaxScale());
               generateOfflineMapParameters.setAttachmentSyncDirection(GenerateGeodatabaseParameters.AttachmentSyncDirection.NONE);
               generateOfflineMapParameters.setReturnLayerAttachmentOption(GenerateOfflineMapParameters.ReturnLayerAttachmentOption.NONE);
               generateOfflineMapParameters.setReturnSchemaOnlyForEditableLayers(false);
               generateOfflineMapParameters.setIncludeBasemap(true);

               generateOfflineMapParameters.setMinScale(generateOfflineMapParameters.getMinScale());
               generateOfflineMapParameters.getItemInfo().setTitle(generateOfflineMapParameters.getItemInfo().getTitle());

               checkCapabilities(offlineMapTask, generateOfflineMapParameters, mapItem);

            } catch (Exception e) {
               e.printStackTrace();
               informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.webmap) + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.fehler) +  ": " + e.getMessage(), true);
            }
        });
    }

    /**
     * Checks whether every layer and table can be taken offline. Each one that cannot adds its
     * error message, with its cause when there is one. The messages are joined with ", " into a
     * single error for the user, and no download starts. When there are no errors, downloadMap
     * runs with the same task and parameters.
     */
    private void checkCapabilities(OfflineMapTask offlineMapTask, GenerateOfflineMapParameters generateOfflineMapParameters, MapItem mapItem) {

        ListenableFuture<OfflineMapCapabilities> capabilitiesFuture = offlineMapTask.getOfflineMapCapabilitiesAsync(generateOfflineMapParameters);
        capabilitiesFuture.addDoneListener(() -> {
            try {
                OfflineMapCapabilities offlineMapCapabilities = capabilitiesFuture.get();

                if (offlineMapCapabilities.hasErrors()) {

                    List<String> errors = new ArrayList<>();

                    for (Map.Entry<Layer, OfflineCapability> layerCapability : offlineMapCapabilities.getLayerCapabilities()
                            .entrySet()) {
                        // Only layers that cannot go offline add an entry.
                        if (layerCapability.getValue().isSupportsOffline()) continue;
                        StringBuilder error = new StringBuilder(layerCapability.getValue().getError().getMessage());
                        ExceptionController.logMessage(layerCapability.getKey().getName() + " cannot be taken offline" + "\n" +
                                "Error: " + layerCapability.getValue().getError().getMessage());

                        if (layerCapability.getValue().getError().getCause() != null) {
                            ExceptionController.logMessage("cause is: " + layerCapability.getValue().getError().getCause().getMessage());
                            error.append(". ").append(RP.string(R.string.grund)).append(": ").append(layerCapability.getValue().getError().getCause().getMessage());
                        }

                        errors.add(error.toString());
                    }

                    for (Map.Entry<FeatureTable, OfflineCapability> tableCapability : offlineMapCapabilities.getTableCapabilities().entrySet()) {
                        if (!tableCapability
                                .getValue()
                                .isSupportsOffline()) {

                            StringBuilder error = new StringBuilder(tableCapability.getValue().getError().getMessage());
                            ExceptionController.logMessage(tableCapability.getKey().getTableName() + " cannot be taken offline" + "\n" +
                                    "Error : " + tableCapability.getValue().getError().getMessage());

                            if (tableCapability.getValue().getError().getCause() != null) {
                                ExceptionController.logMessage("cause is: " + tableCapability.getValue().getError().getCause().getMessage());
                                error.append(". ").append(RP.string(R.string.grund)).append(": ").append(tableCapability.getValue().getError().getCause().getMessage());
                            }

                            errors.add(error.toString());
                        }
                    }

                    // Joins the messages with ", " between them but not after the last one.
                    // Example: "A" and "B" become "A, B", and a single message stays as it is.
                    StringBuilder allErrors = new StringBuilder();
                    for(int i = 0; i < errors.size(); i++) {
                        allErrors.append(errors.get(i));
                        if(i < (errors.size() - 1))
                            allErrors.append(", ");
                    }

                    informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.webmap) + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.hinweis_herunterladen_4) + ": " + allErrors.toString(), true);

                } else {
                    // download is valid, proceed with job
                    downloadMap(offlineMapTask, generateOfflineMapParameters, mapItem);
                }
            } catch (Exception e) {
                informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.webmap) + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.fehler) +  ": " + e.getMessage(), true);
                e.printStackTrace();
            }
        });
    }

    /**
     * Writes the offline map to the user map folder as the item title plus "_webmap". That suffix
     * is what loadOfflineMaps filters on. Any existing folder with the same name is deleted
     * recursively first, so a repeated download replaces the earlier copy.
     */
    private void downloadMap(OfflineMapTask offlineMapTask, GenerateOfflineMapParameters generateOfflineMapParameters, MapItem mapItem){
        File webmapFile = new File(MAP_DIRECTORY, USERMAP_DIRECTORY + File.separator + generateOfflineMapParameters.getItemInfo().getTitle() + "_webmap");
        if(webmapFile.exists())
            FileController.deleteFileRecursive(webmapFile);
        webmapFile.mkdirs();

        GenerateOfflineMapJob generateOfflineMapJob = offlineMapTask.generateOfflineMap(generateOfflineMapParameters, webmapFile.getAbsolutePath());
        generateOfflineMapJob.start();
        // Every job change with progress above 0 updates the notification as a value out of 100.
        generateOfflineMapJob.addJobChangedListener(() -> {

            if (generateOfflineMapJob.getProgress() > 0)
                updateNotification(mapItem, generateOfflineMapJob.getProgress(), 100, RP.string(R.string.hinweis_download_1));

        });
        generateOfflineMapJob.addJobDoneListener(() -> {

            // A job that succeeded without errors reports success. A job that succeeded with layer
            // or table errors reports the failing names. A job that failed reports its error
            // message.
            if (generateOfflineMapJob.getStatus() == Job.Status.SUCCEEDED) {
                GenerateOfflineMapResult generateOfflineMapResult = generateOfflineMapJob.getResult();
                if (!generateOfflineMapResult.hasErrors()) {
                    informUser(mapItem, RP.string(R.string.webmap) + " " + RP.string(R.string.hinweis_download_successful_1), false);

                } else {
                    List<String> errors = new ArrayList<>();
                    if (generateOfflineMapResult.getLayerErrors().size() > 0) {
                        for (Map.Entry<Layer, ArcGISRuntimeException> layerError : generateOfflineMapResult.getLayerErrors().entrySet()) {

                            // Each entry starts with the layer name rather than the error text.
                            // The cause is appended when there is one, and the full message goes
                            // to the log.
                            StringBuilder error = new StringBuilder(layerError.getKey().getName());

                            ExceptionController.logMessage("Error occurred when taking " + layerError.getKey().getName() + " offline" + "\n" +
                                    "Error : " + layerError.getValue().getMessage());

                            if (layerError.getValue().getCause() != null) {
                                ExceptionController.logMessage("cause is: " + layerError.getValue().getCause().getMessage());
                                error.append(". ").append(RP.string(R.string.grund)).append(": ").append(layerError.getValue().getCause().getMessage());
                            }

                            errors.add(error.toString());
                        }
                    }

                    if (generateOfflineMapResult.getTableErrors().size() > 0) {
                        for (Map.Entry<FeatureTable, ArcGISRuntimeException> tableError : generateOfflineMapResult.getTableErrors().entrySet()) {

                            // Table entries start with the table name and follow the same pattern
                            // as the layer entries.
                            StringBuilder error = new StringBuilder(tableError.getKey().getTableName());
                            ExceptionController.logMessage("Error occurred when taking " + tableError.getKey().getTableName() + " offline" + "\n" +
                                    "Error : " + tableError.getValue().getMessage());

                            if (tableError.getValue().getCause() != null) {
                                ExceptionController.logMessage("cause is: " + tableError.getValue().getCause().getMessage());
                                error.append(". ").append(RP.string(R.string.grund)).append(": ").append(tableError.getValue().getCause().getMessage());
                            }
                            errors.add(error.toString());
                        }
                    }

                    // The same ", " join as in checkCapabilities produces the final list of failed
                    // layer and table names.
                    StringBuilder allErrors = new StringBuilder();
                    for(int i = 0; i < errors.size(); i++) {
                        allErrors.append(errors.get(i));
                        if(i < (errors.size() - 1))
                            allErrors.append(", ");
                    }

                    informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.webmap) + " " + RP.string(R.string.hinweis_herunterladen_3) + " " + RP.string(R.string.hinweis_herunterladen_4) + ": " + allErrors.toString(), true);
                }
            } else {
                informUser(mapItem, mapItem.getName() + ": " + RP.string(R.string.webmap) + " " + RP.string(R.string.hinweis_herunterladen_1) + " " + RP.string(R.string.fehler) +  ": " + generateOfflineMapJob.getError().getMessage(), true);
            }
        });
    }

    /**
     * Shows a download notification whose id is the item's hashCode, so updateNotification can
     * replace it later. The builder is stored on the item for those updates. The bar stays
     * indeterminate until the first progress report. The notification is ongoing and cannot be
     * swiped away until updateNotification clears that flag.
     */
    private void showNotification(MapItem mapItem) {

        String text = RP.string(R.string.hinweis_download_3);
        // IG vector data gets the vector data download text. Every other item uses the general
        // download text.
        if(mapItem.isVectordataIG())
            text = RP.string(R.string.vektordaten) + " " + RP.string(R.string.hinweis_download_2);

        // The same localized string serves as both the channel id and the channel name.
        String channelId = RP.string(R.string.hinweis_download_4);
        notificationManagerCompat = NotificationManagerCompat.from(CContext.getContext());
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CContext.getContext(), channelId);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setContentTitle(mapItem.getName())
                .setContentText(text)
                .setSmallIcon(R.drawable.mi_map_download)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setColor(RP.color(R.color.colorPrimaryDark))
                .setSound(soundUri)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        // setProgress takes max first, so this sets max 0 and progress 100 with indeterminate
        // true. The result is a moving bar with no value.
        notificationBuilder.setProgress(0, 100, true);

        mapItem.setNotificationBuilder(notificationBuilder);

        // From Android 8 on, a notification is only shown on a channel that has been created.
        // Creating a channel that already exists has no effect, so repeating this call on every
        // download is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) CContext.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    RP.string(R.string.hinweis_download_4),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Build the notification
        Notification notification = notificationBuilder.build();
        notificationManagerCompat.notify(mapItem.hashCode(), notification); // to display

    }

    /**
     * Does nothing when the item has no stored builder, which means showNotification never ran for
     * it. Otherwise it sets the text and a determinate bar of progress out of max. The ongoing
     * flag is cleared when progress reaches max or when max is 0.
     */
    private void updateNotification(MapItem mapItem, int progress, int max, String text){
        if(mapItem.getNotificationBuilder() != null) {
            mapItem.getNotificationBuilder().setContentText(text)
                    .setProgress(max, progress, false);

            // informUser passes 0 and 0, which removes the bar and ends the ongoing state. The
            // final notification can then be dismissed.
            if (progress == max || max == 0)
                mapItem.getNotificationBuilder().setOngoing(false);

            // The same id as in showNotification replaces the earlier notification instead of
            // adding a new one.
            notificationManagerCompat.notify(mapItem.hashCode(), mapItem.getNotificationBuilder().build());
        }
    }

    /**
     * Final report for a download. On error, the notification shows a generic error text while the
     * full text goes to NotifyUser.showMessage. On success, the notification carries the text, a
     * snackbar shows it prefixed with the item name, and the offline lists are rescanned and the
     * menu refreshed so the new file can be chosen.
     */
    private void informUser(MapItem mapItem, String text, boolean isError){

        if(isError){
            // The null check covers errors that happen before any notification was shown, when no
            // manager exists yet.
            if(notificationManagerCompat != null)
                updateNotification(mapItem,0,0,  RP.string(R.string.hinweis_fehler));
            NotifyUser.showMessage(text);

        } else {
            if (notificationManagerCompat != null)
                updateNotification(mapItem, 0, 0, text);

            NotifyUser.showSnackbarMapController(mapItem.getName() + ": " + text);

            // The rescan runs synchronously on whichever thread reported success.
            loadOfflineMaps();
            ((MainActivity)CContext.getActivity()).checkMenuItems();
        }
    }

}
