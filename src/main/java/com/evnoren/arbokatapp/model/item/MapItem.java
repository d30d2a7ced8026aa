/*
 * Describes one map layer or basemap entry. It is either deserialized with Gson from JSON whose
 * keys the SerializedName annotations give, or built by one of the constructors for offline,
 * basemap or online items. Nearly every query branches on the type string: isBasemap,
 * isDownloadable, getPath and getDrawableId all do. isOffline decides the display-name suffix and
 * the action icon. Identity is type plus name only, so equals and hashCode ignore offline state,
 * selection and file names. notificationBuilder is transient, so Gson neither reads nor writes it
 * and it exists only in memory.
 */
package com.evnoren.arbokatapp.model.item;

import androidx.core.app.NotificationCompat;

import com.google.gson.annotations.SerializedName;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.MapController;
import com.evnoren.arbokatapp.control.RP;

import java.io.File;
import java.util.Objects;

public class MapItem {
    /**
     * Defaults to an empty string, so getItemURL yields just the item_url resource text when
     * neither JSON nor a constructor supplies an id.
     */
    @SerializedName("ItemId")
    private String item_id = "";
    @SerializedName("RowId")
    private Integer row_id;
    @SerializedName("CloudId")
    private String cloudId;
    @SerializedName("Katastername")
    private String katastername;
    @SerializedName("Type")
    private String type;
    @SerializedName("Servicename")
    private String name;
    @SerializedName("UrlFilename")
    private final String url_filename;
    @SerializedName("SizeMB")
    private int size;
    @SerializedName("Public")
    private boolean isPublic;
    /**
     * esri_id, isOffline and isSelected carry no annotation, so Gson matches them by their field
     * names.
     */
    private String esri_id;
    private boolean isOffline;
    private boolean isSelected;
    private transient NotificationCompat.Builder notificationBuilder;

    /**
     * Field-by-field copy; the notificationBuilder reference is shared with the source rather than
     * duplicated, so both items work on the same builder.
     */
    public MapItem(MapItem mapItem){
        this.row_id = mapItem.row_id;
        this.cloudId = mapItem.cloudId;
        this.katastername = mapItem.katastername;
        this.type = mapItem.type;
        this.name = mapItem.name;
        this.item_id = mapItem.item_id;
        this.url_filename = mapItem.url_filename;
        this.size = mapItem.size;
        this.isPublic = mapItem.isPublic;
        this.esri_id = mapItem.esri_id;
        this.isOffline = mapItem.isOffline;
        this.isSelected = mapItem.isSelected;
        this.notificationBuilder = mapItem.notificationBuilder;
    }

    //Offline Konstruktor
    public MapItem(String type, String name, String esri_id, String url_filename, boolean isSelected){
        // isOffline is forced to true, so getInternalName appends " offline" and
        // getActionDrawableId picks the delete icon; isPublic stays false, so needsCredential
        // returns true.
        this.name = name;
        this.type = type;
        this.esri_id  = esri_id;
        this.url_filename = url_filename;
        this.isSelected = isSelected;
        this.isOffline = true;
    }

    //Konstruktor für Basemaps
    public MapItem(String name, String esri_id, String url_filename, boolean isSelected) {
        // With a null esri_id the type stays null, so every type check such as isEsriBasemap and
        // isBasemap returns false for this item.
        if (esri_id != null){
            this.type = "Basemap";
        }
        this.esri_id = esri_id;
        this.name = name;
        this.url_filename = url_filename;
        this.isSelected = isSelected;
    }

    //Offline Item
    public MapItem(String type, String name, boolean isPublic, String url_filename, boolean isSelected){
        // Same offline flag as above, but the Public flag is given instead of esri_id, so isOSM is
        // always false and the item counts as downloadable unless its type excludes it.
        this.name = name;
        this.type = type;
        this.isPublic = isPublic;
        this.url_filename = url_filename;
        this.isSelected = isSelected;
        this.isOffline = true;
    }


     /**
      * The only constructor that sets item_id; isOffline keeps its false default.
      */
     public MapItem(String type, boolean isPublic, String name, String item_id, String url_filename, boolean isSelected) {
        this.type = type;
        this.isPublic = isPublic;
        this.name = name;
        this.item_id = item_id;
        this.url_filename = url_filename;
        this.isSelected = isSelected;
    }

    /**
     * A plain "Basemap" type, a tiled layer, a map service, WMS or a web map all count; feature
     * services and vector data do not.
     */
    public boolean isBasemap(){
        return  type != null &&
                (type.equals("Basemap") ||
                        isTiledLayer() ||
                        isMapImageLayer() ||
                        isWMService() ||
                        isWebMap());
    }

    private boolean isOSM(){
        return esri_id != null && esri_id.equals("OpenStreetMap");
    }

    public String getEsri_id(){
        return esri_id;
    }

    public String getType(){
        return type;
    }

    public boolean isEmptyLayerItem(){
        return type != null && type.equals("no license");
    }

    public boolean isEsriBasemap(){return type != null && type.equals("Basemap");}

    public boolean needsCredentials() { return isEsriBasemap();}

    public boolean isTiledLayer(){ return type != null && type.equals("Esri TiledLayer");}

    public boolean isMapImageLayer(){ return type != null && type.equals("Esri MapService");}

    public boolean isFeatureService(){return type != null && type.equals("Esri FeatureService");}

    public boolean isWMService(){
        return type != null && type.equals("WMS");
    }

    public boolean isVectordataIG(){
        return type != null && type.equals("Vectordaten (evnoren)");
    }

    public boolean isWebMap(){
        return type != null && type.equals("Esri WebMap");
    }

    /**
     * Works as an exclusion list: anything that is not OSM, WMS, a map service or the "no license"
     * placeholder is downloadable. A type this class does not know, or a null type, therefore also
     * returns true unless esri_id is "OpenStreetMap".
     */
    public boolean isDownloadable(){
        return !isOSM() && !isWMService() && !isMapImageLayer() && !isEmptyLayerItem();
    }

    /**
     * Unlike needsCredentials above, which depends only on the type, this one depends only on the
     * Public flag.
     */
    public boolean needsCredential() { return !isPublic;}

    public String getName(){
        return name;
    }

    /**
     * Example: name "Parks" gives "Parks offline" when isOffline is true, so an online entry and
     * its offline copy get different internal names even though equals treats them as equal.
     */
    public String getInternalName(){
        return isOffline ? name + " offline" : name;
    }

    public String getItemURL(){
        // Plain concatenation of the item_url resource string and item_id, with no separator
        // added.
        return RP.string(R.string.item_url) + item_id;
    }

    public String getURL_Filename(){
        return url_filename;
    }

    /**
     * Example: a url_filename ending in "FeatureServer" yields one ending in "FeatureServer/0".
     */
    public String getTableURL(){
        return url_filename + "/0";
    }

    /**
     * Esri basemaps live under "Basemaps" by url_filename. evnoren vector data lives under
     * "Nutzerdaten" as "<name>.geodatabase". Everything else lives under "Nutzerdaten" by
     * url_filename.
     */
    public String getPath(){
        // Example: an Esri basemap with url_filename "topo.tpk" resolves to the absolute path of
        // MAP_DIRECTORY/Basemaps/topo.tpk.
        if(isEsriBasemap()) return new File(MapController.MAP_DIRECTORY, "Basemaps" + File.separator + getURL_Filename()).getAbsolutePath();
        if(isVectordataIG()) return new File(MapController.MAP_DIRECTORY, "Nutzerdaten" + File.separator + getName() + ".geodatabase").getAbsolutePath();
        return new File(MapController.MAP_DIRECTORY, "Nutzerdaten" + File.separator + getURL_Filename()).getAbsolutePath();
    }

    public int getDrawableId() {
        if (isEsriBasemap()){
            // Only reached for type "Basemap". An esri_id outside these four cases falls through
            // to the checks below and ends at outline_layers_blue.
            switch(esri_id){
                case "Topographic" : return R.drawable.basemap_esri_topo;
                case "Streets" : return R.drawable.basemap_esri_street;
                case "Imagery With Labels (Hybrid)" : return R.drawable.basemap_esri_image;
                case "OpenStreetMap" : return R.drawable.basemap_openstreetmap;
            }
        }
        if (isVectordataIG())return R.drawable.outline_layers_gray;
        // mi_info is only for the "no license" placeholder; every other type not handled above
        // gets the blue layers icon.
        return !isEmptyLayerItem() ? R.drawable.outline_layers_blue : R.drawable.mi_info;
    }

    public int getActionDrawableId() {
        return isOffline ? R.drawable.delete : R.drawable.download_green;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isOffline(){
        return isOffline;
    }

    public void setType(String type){
        this.type = type;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setPublic(boolean isPublic){
        this.isPublic = isPublic;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setNotificationBuilder(NotificationCompat.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * Only type and name are compared, so entries that differ in isOffline, url_filename or
     * selection count as equal. hashCode hashes the same two fields, which keeps hash-based
     * collections consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MapItem mapItem = (MapItem) o;
        // field comparison
        return Objects.equals(type, mapItem.type)
                && Objects.equals(name, mapItem.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
