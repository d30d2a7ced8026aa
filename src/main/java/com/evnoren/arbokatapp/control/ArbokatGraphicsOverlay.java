/*
 * Keeps the ArcGIS map overlays for a tree register. Single trees are point markers, areas are
 * translucent polygons with a square marker at their position, and measures are triangles; there
 * are also optional crown-diameter rings and a displayer overlay for a freshly tapped location.
 * The constructor loads trees and measures from LocalDBHandler and caches, per GUID, the
 * next-check text, a KVS flag and the highest measure urgency. Each symbol's colour and z-index
 * come from these caches under the static SELECTED_FILTER, and the edit methods update the
 * database, the caches and a sorted BaumIndexItem list before recolouring through checkSymbology.
 * Drawing and editing a polygon share polygonBuilder, temporaryGraphic and overlay_points, where
 * editing keeps corners and edge midpoints alternating; create or showEditingPolygon must run
 * before stopCreatingMode, moveCornerPosition, deleteCorner or stopEditMode.
 */
package com.evnoren.arbokatapp.control;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.Part;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.PolygonBuilder;
import com.esri.arcgisruntime.geometry.PolylineBuilder;
import com.esri.arcgisruntime.geometry.Segment;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.util.ListenableList;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.asynctasks.AsynTaskGraphicsRenderer;
import com.evnoren.arbokatapp.listener.IdentifyGraphicsOverlayTouchListener;
import com.evnoren.arbokatapp.model.Baum;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.Geometrie;
import com.evnoren.arbokatapp.model.item.Art;
import com.evnoren.arbokatapp.model.item.BaumIndexItem;
import com.evnoren.arbokatapp.model.item.BaumPropertyItem;
import com.evnoren.arbokatapp.model.item.KVSItem;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;
import com.evnoren.arbokatapp.model.tables.ControlKatastereinstellungen;
import com.evnoren.arbokatapp.model.tables.TblGeometrien;
import com.evnoren.arbokatapp.view.fragments.EditOrDeleteGraphicFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Holds all overlays and lookup caches for one MapView; the public static flags below are shared
 * by every instance and read whenever symbols are coloured or rings are built.
 */
public class ArbokatGraphicsOverlay {

    /**
     * Filter read by every colour decision; colorGraphics(FILTER) changes it, and symbols already
     * on the map keep their colour until checkSymbology runs for them.
     */
    public static FILTER SELECTED_FILTER = FILTER.NO_FILTER;
    /**
     * Written by showBaumnummerLabels; this class never reads it back.
     */
    public static boolean SHOWNUMMERN = false;
    /**
     * While false, addBuffer adds no rings, so trees added or edited in that time get a ring only
     * when generateKronenDms rebuilds all of them.
     */
    public static boolean SHOWKRONENDM = false;
    /**
     * Point graphics of single trees; together with flaechen it forms the set used by getGraphics,
     * getSelectedGraphic, the statistics and the filter repaint.
     */
    private final GraphicsOverlay baeume;
    /**
     * Crown rings, each tagged with the GUID_Baum of its tree so getKronenDMGraphicByGUID can find
     * and replace it.
     */
    private final GraphicsOverlay kronendms;
    /**
     * Area polygons; each has a matching square in quads under the same GUID.
     */
    private final GraphicsOverlay flaechen;
    /**
     * One square marker per area, carrying only the GUID and the category Quad, so its colour is
     * always computed from the area's attributes.
     */
    private final GraphicsOverlay quads;
    /**
     * Measure triangles, matched to their tree by GUID and to their record by recording date.
     */
    private final GraphicsOverlay massnahmen;
    /**
     * Holds the pending tapped graphic; addDisplayedBaum, updateMassnahme and create only ever
     * read its first element.
     */
    private final GraphicsOverlay displayer;
    /**
     * Holds the temporary polygon while a polygon is drawn or edited.
     */
    private final GraphicsOverlay overlay_polygon_edit;
    /**
     * Vertex circles while drawing; while editing, corners and edge midpoints alternate, with
     * corners flagged by the isCorner attribute.
     */
    private final GraphicsOverlay overlay_points;
    /**
     * Urgency values from the code tables, passed to CUtil.getColorForValue to turn an urgency
     * into a colour.
     */
    private final List<String> dringlichkeiten;
    /**
     * GUID to KVS flag: an absent GUID colours green under the KVS filter, false colours grey and
     * marks a tree created without a check, true colours red or blue and marks a rating other than
     * the first.
     */
    private final Map<String, Boolean> kvs_guids;
    /**
     * GUID to property item; its highest measure urgency drives the MASSNAHME colour and the count
     * of trees with measures.
     */
    private final Map<String, BaumPropertyItem> baum_properties;
    /**
     * GUID to next-check text, compared as strings against the interval texts of
     * CArbokatCalcTimeInterval.
     */
    private final Map<String, String> nKontrolleTexte;
    /**
     * Alpha out of 255 for translucent fills; 75 gives roughly 29 percent opacity.
     */
    private final int alpha = 75;
    /**
     * Index of all trees and areas, kept sorted by BaumIndexItem's natural order after every
     * change, since the binary searches below only work on a sorted list.
     */
    private List<BaumIndexItem> baumIndexItemList;
    /**
     * Fallback returned by getSelectedGraphic when nothing is selected; selectMassnahme sets it to
     * the measure's tree.
     */
    private Graphic graphicBackground = null;
    /**
     * Circle grabbed in findMovingPoint and moved by moveCornerPosition until the finger lifts.
     */
    private Graphic currentMoving;
    /**
     * Measure marked by selectMassnahme; clearSelectionMassnahme unmarks it and resets it to null.
     */
    private Graphic currentMassnahme;
    /**
     * Polygon graphic shown in overlay_polygon_edit; it is null outside drawing and editing, and
     * create uses null to recognise the first tap.
     */
    private Graphic temporaryGraphic = null;
    /**
     * Vertices being drawn or edited, always in part 0; set back to null by stopCreatingMode and
     * stopEditMode.
     */
    private PolygonBuilder polygonBuilder;
    private boolean isCreating = false;
    /**
     * Set by showEditingPolygon and reset by stopEditMode; it is reported by isInEditMode.
     */
    private boolean isEditing = false;
    /**
     * Area whose copy is being edited; it stays hidden until stopEditMode.
     */
    private Graphic editingGraphic;
    /**
     * Polygon vertex index of the current drag, -1 until the first move event of a drag computes
     * it.
     */
    private int index_poly = -1;
    /**
     * Last released circle; findMovingPoint restores its symbol and deleteCorner removes its
     * vertex.
     */
    private Graphic oldMoving;

    /**
     * Konstruktor GraphicOverlays, in dem alle Daten ausgefüllt und angezeigt werden.
     *
     * @param mapView bekommt als Parameter das MapView Element
     */
    public ArbokatGraphicsOverlay(MapView mapView) {
        // Selected graphics in every overlay of this map view are highlighted in cyan.
        mapView.getSelectionProperties().setColor(Color.CYAN);

        // From 5000 trees in the database on, all six data overlays use static mode; the two
        // editing overlays are created below with the default mode.
        GraphicsOverlay.RenderingMode rendering_mode = GraphicsOverlay.RenderingMode.DYNAMIC;
        // Dynamic = langsamer, flexibel (labels) - Static = schneller, inflexibel (alle Symbole sind static)
        if (LocalDBHandler.getInstance().queryBaeumeCount() >= 5000) {
            rendering_mode = GraphicsOverlay.RenderingMode.STATIC;
        }

        // Erzeugen aller Graphic-Overlays
        baeume = new GraphicsOverlay(rendering_mode);
        kronendms = new GraphicsOverlay(rendering_mode);
        flaechen = new GraphicsOverlay(rendering_mode);
        quads = new GraphicsOverlay(rendering_mode);
        massnahmen = new GraphicsOverlay(rendering_mode);
        displayer = new GraphicsOverlay(rendering_mode);

        // Skalierung für Kronendurchmesser festlegen
        kronendms.setMinScale(5000.00);
        // Crown rings above appear only at 1:5000 or closer, and squares only between 1:800000 and
        // 1:5000, so when zoomed in close the squares give way to the rings and polygons.
        quads.setMinScale(800000);
        quads.setMaxScale(5000);

        // Hinzufügen zur MapView
        overlay_polygon_edit = new GraphicsOverlay();
        // Later overlays in the map view's list are drawn above earlier ones, so the edit overlays
        // lie lowest and the measures and the displayer lie on top.
        mapView.getGraphicsOverlays().add(overlay_polygon_edit);

        overlay_points = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(overlay_points);

        mapView.getGraphicsOverlays().add(flaechen);

        mapView.getGraphicsOverlays().add(kronendms);
        mapView.getGraphicsOverlays().add(baeume);
        mapView.getGraphicsOverlays().add(quads);

        mapView.getGraphicsOverlays().add(massnahmen);
        mapView.getGraphicsOverlays().add(displayer);

        TimeSetter.start();
        // The caches must be filled before any graphic is added, because
        // getFilterColorForSingleBaum reads them for every symbol built during the load.
        dringlichkeiten = CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);
        kvs_guids = LocalDBHandler.getInstance().queryAllGuidsFromKVS();
        baum_properties = LocalDBHandler.getInstance().queryAllGuidsFromMassnahmen();
        nKontrolleTexte = LocalDBHandler.getInstance().queryAllnKontrolleTexte();

        // The overlays stay hidden during the bulk add and are shown again once all graphics are
        // in place.
        baeume.setVisible(false);
        flaechen.setVisible(false);
        quads.setVisible(false);
        massnahmen.setVisible(false);

        // Trees and areas must be loaded first, since this also builds baumIndexItemList; measures
        // follow.
        addGraphicsToMap(LocalDBHandler.getInstance().queryBaeume());
        addMassnahmenToMap(LocalDBHandler.getInstance().queryMassnahmenXY());

        baeume.setVisible(true);
        flaechen.setVisible(true);
        quads.setVisible(true);
        massnahmen.setVisible(true);
        TimeSetter.stop("the layer creation");
    }

    /**
     * Gängige Methoden zum Abrufen der Overlays fuer Einzelbaeume, Flaechen, Massnahmen und Quadrate.
     *
     * @return das jeweilige GraphicsOverlay
     */
    public GraphicsOverlay getBaeume() {
        return baeume;
    }

    public GraphicsOverlay getFlaechen() {
        return flaechen;
    }

    public GraphicsOverlay getMassnahmen() {
        return massnahmen;
    }

    public GraphicsOverlay getQuads() {
        return quads;
    }

    /**
     * Erstellt eine Bounding-Box der Geometrien, damit direkt nur allle Geometrien auf der Karte angezeigt werden.
     *
     * @return Eine Bounding-Box aus den Koordinaten
     */
    public Envelope getBaeumeLayerExtent() {
        // Only the X and Y columns of tbl_Baum count, fetched in four separate queries.
        double x_max = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MAX(X) FROM tbl_Baum;");
        double x_min = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MIN(X) FROM tbl_Baum;");
        double y_max = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MAX(Y) FROM tbl_Baum;");
        double y_min = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MIN(Y) FROM tbl_Baum;");
        // All four values at zero is taken as an empty table, leaving a zero-sized envelope at the
        // origin; otherwise each side grows by 100 map units, so X from 1000 to 2000 becomes 900
        // to 2100.
        if (!(x_max == 0 && x_min == 0 && y_max == 0 && y_min == 0)) {  // Es sind schon Daten gefuellt
            x_max += 100;
            x_min -= 100;
            y_max += 100;
            y_min -= 100;
        }
        // Coordinates are read as Web Mercator, the reference used for all geometry in this class.
        return new Envelope(x_min, y_min, x_max, y_max, SpatialReferences.getWebMercator());
    }

    /**
     * Fuegt die Graphics aus GraphicsOverlay "Baeume" und "Flaechen" in eine Liste zusammen.
     *
     * @return Die Liste bestehend aus GraphicsOverlay "Baeume" und "Flaechen"
     */
    private List<Graphic> getGraphics() {
        // A new list is returned, so callers may iterate while the overlays change; single trees
        // come before areas.
        List<Graphic> graphics = new ArrayList<>(baeume.getGraphics());
        graphics.addAll(flaechen.getGraphics());
        return graphics;
    }

    /**
     * Leaves the two editing overlays, baumIndexItemList and all caches unchanged.
     */
    public void clearGraphics() {
        baeume.getGraphics().clear();
        kronendms.getGraphics().clear();
        flaechen.getGraphics().clear();
        quads.getGraphics().clear();
        massnahmen.getGraphics().clear();
        displayer.getGraphics().clear();
    }

    /**
     * Erstellt ein Symbol je nach ID_Baum_Kategorie
     *
     * @param color    Farbe des Symbols
     * @param category ID_Baum_Kategorie
     * @return Symbol fuer die Darstellung in der MapView
     */
    private Symbol getSymbol(int color, CSelectedBaum.Category category) {
        // Markers use the colour as given, while area fills get a translucent copy through
        // getAlphaColor, so callers pass the opaque colour for every category.
        if (category == CSelectedBaum.Category.Einzelbaum) {
            SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, color, 20);
            symbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
            return symbol;
        } else if (category == CSelectedBaum.Category.Quad) {
            SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.SQUARE, color, 20);
            symbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
            return symbol;
        } else {
            SimpleFillSymbol symbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(color),
                    new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
            return symbol;
        }
    }

    /**
     * Symbole nach Filter fuer das Hinzufuegen von neuen Graphics
     *
     * @param category = Kategorie des Baumes
     * @return Symbol je nach FILTER und Kategorie
     */
    private Symbol getFilterSymbolForNewGraphic(CSelectedBaum.Category category) {
        // A new item has no check text, a false KVS flag and no measures, so it gets the colour an
        // existing item in that state would get: red or blue for check date, grey for KVS and
        // measures, light green otherwise.
        switch (SELECTED_FILTER) {
            case KONTROLLDATUM:
                // The red_green preference swaps red for blue in every overdue or damaged colour.
                boolean red_green = PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false);
                if (red_green)
                    return getSymbol(RP.color(R.color.tree_blue), category);
                else
                    return getSymbol(RP.color(R.color.tree_red), category);
            case KVS:
            case MASSNAHME:
                return getSymbol(RP.color(R.color.tree_grey), category);
        }
        return getSymbol(RP.color(R.color.tree_light_green), category);
    }

    /**
     * Nach dem Filter wird die Farbe des Symbols bestimmt
     *
     * @param attributes Alle Attribute eines Graphics
     * @param category   ID_Baum_Kategorie des Symbols
     * @return Farbe des Graphics nach gewählten Filter
     */
    private int getFilterColorForSingleBaum(Map<String, Object> attributes, CSelectedBaum.Category category) {
        // The GUID string is the key for all three caches used below.
        String guid = CUtil.makeObjectToString(attributes.get(RP.string(R.string.guid_baum)));
        switch (SELECTED_FILTER) {
            case KONTROLLDATUM:
                // The shared interval helper is reset to now on each call, because
                // getColorBynKontrolleText moves it on to the next interval.
                CArbokatCalcTimeInterval.getInstance().set(Calendar.getInstance().getTime());
                return getColorBynKontrolleText(nKontrolleTexte.get(guid), category);
            // Example: an absent GUID gives green, one mapped to false gives grey, and one mapped
            // to true gives red, or blue with red_green set.
            case KVS:
                if (kvs_guids.containsKey(guid)) { // GraphicId ist in der DB zu finden
                    if (!kvs_guids.get(guid)) { // KVS_Grad ableiten, mit der Farbe Grau beginnen, wenn es nicht mal in der Kontrolle war
                        return getColorForSymbol(RP.color(R.color.tree_grey), category);
                    } else {
                        boolean red_green = PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false);
                        if (red_green) { // Wenn schadhaft
                            return getColorForSymbol(RP.color(R.color.tree_blue), category);
                        } else { // Wenn schadhaft
                            return getColorForSymbol(RP.color(R.color.tree_red), category);
                        }
                    }
                }
                return getColorForSymbol(RP.color(R.color.tree_green), category);

            case MASSNAHME:
                // The colour comes from the tree's highest measure urgency, grey when it has none.
                return getColorForSymbolMassnahme(guid, category, dringlichkeiten);
        }
        // NO_FILTER, and any filter without a case above, colours everything light green.
        return getColorForSymbol(RP.color(R.color.tree_light_green), category);
    }

    /**
     * Infos zum Symbol
     *
     * @param color    Farbe
     * @param category ID_Baum_Kategorie des Graphics
     * @return Farbe, bei Flaechen transparent
     */
    private int getColorForSymbol(int color, CSelectedBaum.Category category) {
        // Only group and stand areas are made translucent; single trees and quads keep the opaque
        // colour.
        if (category == CSelectedBaum.Category.Baumgruppe || category == CSelectedBaum.Category.Baumbestand)
            return getAlphaColor(color);
        else
            return color;
    }

    /**
     * Farbe nach der hoechsten Dringlichkeit der Massnahmen eines Baumes
     *
     * @param guid            GUID des Baumes
     * @param category        ID_Baum_Kategorie des Graphics
     * @param dringlichkeiten Liste der Dringlichkeiten
     * @return Farbe des Symbols
     */
    private int getColorForSymbolMassnahme(String guid, CSelectedBaum.Category category, List<String> dringlichkeiten) {
        // Grey stays when the GUID has no entry or its highest urgency is null or empty; otherwise
        // the colour follows that urgency's place in dringlichkeiten.
        int color = RP.color(R.color.tree_grey);
        if (baum_properties.containsKey(guid) && !TextUtils.isEmpty(baum_properties.get(guid).getMassnahmen_max_dringlichkeit())) {
            BaumPropertyItem item = baum_properties.get(guid);
            color = CUtil.getColorForValue(FieldNames.dringlichkeit, dringlichkeiten, item.getMassnahmen_max_dringlichkeit(), false);
        }
        return getColorForSymbol(color, category);
    }

    /**
     * Sucht bei positivem Filter nach der Farbe je nach fälligem Kontrolle
     *
     * @param nKontrolleText = Text der Kontrolle
     * @param category       ID_Baum_Kategorie des Graphics
     * @return Farbe des Symbols
     */
    private int getColorBynKontrolleText(String nKontrolleText, CSelectedBaum.Category category) {

        // A missing check text is compared as the empty string, which sorts before any non-empty
        // interval text, so such a tree shows as overdue.
        if (nKontrolleText == null) {
            nKontrolleText = "";
        }
        // Plain String.compareTo is used, so the texts must sort in time order for greater to mean
        // later; setNext changes the shared helper, so the second comparison is made against the
        // next interval.
        int compareKontrollIntervallText = nKontrolleText.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());
        CArbokatCalcTimeInterval.getInstance().setNext(Calendar.getInstance().getTime());
        int compareNextKontrollIntervallText = nKontrolleText.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());
        // Equal to the current interval is due now and yellow; later and equal to the next
        // interval is light green; later still is green; earlier is red, or blue with red_green.
        if (compareKontrollIntervallText == 0) {
            return getColorForSymbol(RP.color(R.color.tree_yellow), category);
        } else if (compareKontrollIntervallText > 0) {
            if (compareNextKontrollIntervallText == 0) {
                return getColorForSymbol(RP.color(R.color.tree_light_green), category);
            } else {
                return getColorForSymbol(RP.color(R.color.tree_green), category);
            }
        } else {
            boolean red_green = PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false);
            if (red_green) {
                return getColorForSymbol(RP.color(R.color.tree_blue), category);
            } else {
                return getColorForSymbol(RP.color(R.color.tree_red), category);
            }
        }
    }

    /**
     * Liefert das Triangle-Symbol der Massnahme
     *
     * @param dringlichkeiten Liste der Dringlichkeiten
     * @param dringlichkeit   Dringlichkeit der Massnahme
     * @return Symbol der Massnahme
     */
    private Symbol getMassnahmenSymbol(List<String> dringlichkeiten, String dringlichkeit) {
        // Triangle coloured by urgency, size 15, smaller than the 20-pixel tree and quad markers.
        SimpleMarkerSymbol symbol =
                new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.TRIANGLE,
                        CUtil.getColorForValue
                                (FieldNames.dringlichkeit, dringlichkeiten, dringlichkeit, false), 15);
        symbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
        return symbol;
    }

    /**
     * Gibt das Symbol fuer das Hinzufuegen zu GraphicsOverlay zurueck
     *
     * @return GraphicsOverlay Symbol fuer das Hinzufuegen
     */
    private Symbol getDisplayerSymbol() {
        // Grey cross marking a tapped location that is not saved yet.
        SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CROSS, Color.GRAY, 20);
        symbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
        return symbol;
    }

    /**
     * Transparente Farbe
     *
     * @param color = Aktuelle Farbe, die noch transparent gemacht wird
     * @return Transparente Farbe
     */
    private int getAlphaColor(int color) {
        // Keeps the RGB part and replaces alpha with 75; opaque red 0xFFFF0000 becomes 0x4BFF0000.
        return (Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
    }


    /**
     * priorisierung der Farbe, was bei Überlagerung oben liegen sollte
     *
     * @param symbol = Symbol bezogen auf die Farbe
     * @return Prioritaet
     */
    private int getZindexBySymbol(Symbol symbol) {

        // Higher values are drawn on top, so more urgent colours cover calmer ones: light green
        // 5/6, grey 7/8, yellow 9/10, bright orange 11/12, dark orange 13/14, red or blue 15/16. A
        // marker always gets one more than a fill of the same colour. Colours outside this list
        // give 4 for markers and 1 for fills. Measures use 20 and lie above all of these. The
        // match is an exact comparison of the int ARGB value, a fill's taken as opaque.
        int color = RP.color(R.color.tree_green);
        // A symbol that is neither marker nor fill keeps the tree_green start colour and counts as
        // a marker, so it is ranked as a tree_green marker.
        boolean isMarker = true;
        if (symbol instanceof SimpleMarkerSymbol) {
            color = ((SimpleMarkerSymbol) symbol).getColor();
        } else if (symbol instanceof SimpleFillSymbol) {
            // Fills are drawn translucent, so only their RGB part is compared.
            color = ((SimpleFillSymbol) symbol).getColor() | 0xFF000000;
            isMarker = false;
        }
        if (color == RP.color(R.color.tree_light_green)) {
            return isMarker ? 6 : 5;
        } else if (color == RP.color(R.color.tree_grey)) {
            return isMarker ? 8 : 7;
        } else if (color == RP.color(R.color.tree_yellow)) {
            return isMarker ? 10 : 9;
        } else if (color == RP.color(R.color.tree_orange_bright)) {
            return isMarker ? 12 : 11;
        } else if (color == RP.color(R.color.tree_orange_dark)) {
            return isMarker ? 14 : 13;
        } else if (color == RP.color(R.color.tree_blue) || color == RP.color(R.color.tree_red)) {
            return isMarker ? 16 : 15;
        }
        return isMarker ? 4 : 1;
    }

    /**
     * Such-Funktion nach Index
     *
     * @param guidBaum = Guid des Baumes, nach der gesucht wird
     * @return Index des gefundenen Eintrags
     */
    public int searchBaumIndexByGUID_Baum(String guidBaum) {
        // Linear scan, since the list is ordered by BaumIndexItem's natural order rather than by
        // GUID; a null list or a null entry GUID ends in the catch and gives -1.
        try {
            for (int i = 0; i < baumIndexItemList.size(); i++) {
                if (baumIndexItemList.get(i).guid_baum.equals(guidBaum))
                    return i;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return -1;
    }

    /**
     * Sucht den Index eines Eintrags anhand der Baumnummer.
     *
     * @param baum_nr ist die Nummer des Baumes, der gefiltert werden soll
     * @return der Index bzw. die Position
     */
    private int searchBaumIndexByBaum_Nr(int baum_nr) {

        // Probe with empty GUID and plakette; binarySearch finds an entry only if
        // BaumIndexItem.compareTo treats the probe as equal, and only while the list is sorted.
        BaumIndexItem item_to_find = new BaumIndexItem("",
                baum_nr, "");
        int index = Collections.binarySearch(baumIndexItemList, item_to_find);

        if (index >= 0) {
            return index;
        } else {
            return -1; // if no index found
        }
    }

    /**
     * Methode zum Zurueckgeben der guid eines gefundenen BaumNr`s
     *
     * @param baum_nr ist die Nummer des Baumes, der gefiltert werden soll
     * @return guid des Baumes
     */
    public String getGUID_BaumByNummer(int baum_nr) {
        // Stays null when no entry matches the number.
        String guid_baum = null;

        BaumIndexItem item_to_find = new BaumIndexItem("",
                baum_nr, "");
        int index = Collections.binarySearch(baumIndexItemList, item_to_find);

        if (index >= 0) {
            guid_baum = baumIndexItemList.get(index).guid_baum;
        }

        return guid_baum;
    }

    /**
     * Methode zum Zurueckgeben der guid eines gefundenen Plakette`s
     *
     * @param plakette ist die Plakette, die gefiltert werden soll
     * @return guid des Baumes
     */
    public String getGUID_BaumByPlakette(String plakette) {
        String guid_baum = null;

        // The probe carries number -1, so whether a plakette alone finds an entry depends on how
        // BaumIndexItem.compareTo weighs plakette against number.
        BaumIndexItem item_to_find = new BaumIndexItem("",
                -1, plakette);
        int index = Collections.binarySearch(baumIndexItemList, item_to_find);

        if (index >= 0) {
            guid_baum = baumIndexItemList.get(index).guid_baum;
        }

        return guid_baum;
    }

    /**
     * Methode zum Zurueckgeben des Graphic des uebergebenen GUID_Baum
     *
     * @param guid_Baum ist die GUID_Baum der zu suchenden Geometrie
     * @return Graphic aus den Einzelbaeumen oder Flaechen
     */
    public Graphic getGraphicByGUID_Baum(String guid_Baum) {
        // Searches trees first, then areas, and returns the first match; every graphic must carry
        // a GUID attribute, or toString throws.
        for (Graphic graphic : getGraphics()) { // Baeume oder Flaechen
            if (graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString().equals(guid_Baum)) {
                return graphic;
            }
        }
        return null;
    }

    private Graphic getQuadByGuidBaum(String guid_baum) {
        // Linear search over the squares; null when the area has none.
        for (Graphic graphic : quads.getGraphics()) {
            if (graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString().equals(guid_baum))
                return graphic;
        }
        return null;
    }

    /**
     * Fuegt alle Einzelbaeume oder Flaechen in die List ein, anhand der GUID_Baum/Baum_Kategorie kann man die Geometrieart identifizieren
     *
     * @param baeume alle Baeume oder Flaechen
     */
    private void addGraphicsToMap(List<Baum> baeume) {
        // Any exception ends the load: graphics added so far stay, the index list stays partial
        // and unsorted, and the error is only logged.
        try {
            // Progress advances one step per database row.
            Progress.setMax(baeume.size());
            Progress.setProgress(0);
            int i = 0;
            // The index list is rebuilt from scratch and sorted once after the loop.
            baumIndexItemList = new ArrayList<>();
            for (Baum baum : baeume) {
                Progress.setProgress(i + 1);
                Point point = CUtil.getPointFromCursor(baum.getX(), baum.getY());
                Map<String, Object> attributes = baum.getAttributes();
                // A row without a category attribute throws here and ends the whole load in the
                // catch.
                String baum_kategorie = attributes.get(RP.string(R.string.id_baum_kategorie)).toString();
                String guid = CUtil.makeObjectToString(attributes.get(RP.string(R.string.guid_baum)));
                Graphic graphic;
                BaumIndexItem baumIndexItem;
                // Any category text other than Einzelbaum is built as an area with a square.
                if (baum_kategorie.equals(CSelectedBaum.Category.Einzelbaum.toString())) {

                    // The colour comes from the current filter with the single-tree category, so
                    // it is opaque; the z-index then follows from that colour.
                    graphic = new Graphic(point, attributes, getSymbol(getFilterColorForSingleBaum(attributes, CSelectedBaum.Category.Einzelbaum), CSelectedBaum.Category.Einzelbaum));

                    graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
                    this.baeume.getGraphics().add(graphic);

                    baumIndexItem = new BaumIndexItem(guid,
                            CUtil.makeObjectToInt(attributes.get(RP.string(R.string.id_nummer))),
                            CUtil.makeObjectToString(attributes.get(RP.string(R.string.id_plakette))));
                    baumIndexItemList.add(baumIndexItem);
                } else {
                    // Flaeche erzeugen
                    List<Geometrie> geometrien = TblGeometrien.getInstance().getPunkte(guid);
                    PointCollection pointCollection = new PointCollection(SpatialReference.create(102100));
                    // Area corners come from TblGeometrien by GUID; the stored ring repeats its
                    // first corner at the end, as insertArea and updateGeometryArea write it, so
                    // the last row is skipped and five rows give four corners.
                    for (int k = 0; k < geometrien.size(); k++) {
                        if (k < geometrien.size() - 1) {
                            Geometrie geometrie = geometrien.get(k);
                            pointCollection.add(new Point(geometrie.getX(), geometrie.getY()));
                        }
                    }
                    // The polygon closes itself, so no closing vertex is needed.
                    Polygon polygon = new Polygon(pointCollection, SpatialReferences.getWebMercator());

                    // The opaque single-tree colour is passed, and getSymbol with the Baumgruppe
                    // category makes the fill translucent.
                    graphic = new Graphic(polygon, attributes, getSymbol(getFilterColorForSingleBaum(attributes, CSelectedBaum.Category.Einzelbaum), CSelectedBaum.Category.Baumgruppe));
                    graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
                    this.flaechen.getGraphics().add(graphic);

                    // Quadrat (Mittelpunkt) erzeugen
                    Map<String, Object> quadAttribute = new HashMap<>();
                    // The square carries only the GUID and the category Quad, so
                    // isGraphicEinzelbaum is false for it.
                    quadAttribute.put(RP.string(R.string.guid_baum), guid);
                    quadAttribute.put(RP.string(R.string.id_baum_kategorie), CSelectedBaum.Category.Quad.toString());

                    // The square sits at the row's X and Y, and its colour uses the area's
                    // attributes.
                    graphic = new Graphic(point, quadAttribute, getSymbol(getFilterColorForSingleBaum(attributes, CSelectedBaum.Category.Einzelbaum), CSelectedBaum.Category.Quad));

                    graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
                    this.quads.getGraphics().add(graphic);
                    baumIndexItem = new BaumIndexItem(guid,
                            CUtil.makeObjectToInt(attributes.get(RP.string(R.string.id_nummer))),
                            CUtil.makeObjectToString(attributes.get(RP.string(R.string.id_plakette))));
                    baumIndexItemList.add(baumIndexItem);
                }
                i++;
            }

            // Sorting must happen before any binary search in searchBaumIndexByBaum_Nr,
            // getGUID_BaumByNummer, getGUID_BaumByPlakette or getNextFreeBaumNr.
            Collections.sort(baumIndexItemList);
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Geht die Maßnahmen Liste durch und setzt die Triangle Symbole.
     *
     * @param massnahmenItems = Liste von Maßnahmen Elementen
     */
    private void addMassnahmenToMap(List<MassnahmenItem> massnahmenItems) {
        // The urgency list is read from the code tables again here rather than from the field.
        List<String> dringlichkeiten = CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);
        for (MassnahmenItem massnahmenItem : massnahmenItems) {
            Graphic graphic;

            graphic = new Graphic(massnahmenItem.getGeometry(), getMassnahmenSymbol(dringlichkeiten, massnahmenItem.getDringlichkeit()));
            // Z-index 20 places measures above every tree and area, whose highest rank is 16.
            graphic.setZIndex(20);

            Map<String, Object> maps = massnahmenItem.getAttributesForGraphic();
            // The graphic's own attribute map is emptied and refilled, so it holds exactly the
            // item's attributes.
            graphic.getAttributes().clear();
            graphic.getAttributes().putAll(maps);

            this.massnahmen.getGraphics().add(graphic);
        }
    }

    /**
     * Anlegen eines Graphics an der angetippten Stelle, beim Hinzufuegen.
     *
     * @param mapPoint   angetippte Stelle
     * @param attributes Attribute des Graphics, oder null
     */
    public void showTappedLocation(final Point mapPoint, Map<String, Object> attributes) {
        // Null attributes become an empty map; a filled map is kept on the graphic and later
        // serves as the base for addDisplayedBaum.
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        Graphic graphic = new Graphic(mapPoint, attributes, getDisplayerSymbol());
        // Z-index 11 for the tapped cross.
        graphic.setZIndex(11);
        this.displayer.getGraphics().add(graphic);
    }

    /**
     * Hinzufuegen des angezeigten Graphic`s als neuer Einzelbaum
     */
    public void addDisplayedBaum() {
        // Does nothing when no location was tapped; only the first displayer graphic becomes the
        // tree.
        if (displayer.getGraphics().size() > 0) {
            Graphic graphic = displayer.getGraphics().get(0);
            graphic.setZIndex(10);
            Point point = (Point) graphic.getGeometry();
            String guid = UUID.randomUUID().toString();
            // Works on the graphic's own attribute map, so values passed to showTappedLocation are
            // kept wherever the field default lets them through.
            Map<String, Object> attributes = graphic.getAttributes();
            attributes.put("GUID_Baum", guid);
            attributes.put("GUID_Baum_Version", "null");
            attributes.put(RP.string(R.string.id_bearbeiter), CurrentUser.getInstance().getBearbeiter());
            attributes.put(RP.string(R.string.id_zeitstempel), "");
            attributes.put(RP.string(R.string.id_baum_kategorie), CSelectedBaum.Category.Einzelbaum.toString());

            // ControlFelder.getdefaultValue receives the field name and the current value, and its
            // result replaces the value.
            attributes.put(RP.string(R.string.id_nummer),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.nummer,
                            attributes.containsKey(RP.string(R.string.id_nummer)) ?
                                    attributes.get(RP.string(R.string.id_nummer)) : null));

            // Bei uebernommenen Attributen die naechste freie Baumnummer vergeben
            if (attributes.size() > 10 && ControlKatastereinstellungen.getInstance().showBaumnummer()) {
                attributes.put(RP.string(R.string.id_nummer),
                        ControlFelder.getInstance().getdefaultValue(FieldNames.nummer,
                                getNextFreeBaumNr(CUtil.makeObjectToInt(attributes.get(RP.string(R.string.id_nummer))))
                        ));
            }
            // Plakette is always reset to its default and never taken over.
            attributes.put(RP.string(R.string.id_plakette),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.plakette, null));
            attributes.put(RP.string(R.string.art_botanisch),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.art_b,
                            attributes.containsKey(RP.string(R.string.art_botanisch)) ?
                                    attributes.get(RP.string(R.string.art_botanisch)) : null
                    ));

            attributes.put(RP.string(R.string.art_deutsch),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.art_d,
                            attributes.containsKey(RP.string(R.string.art_deutsch)) ?
                                    attributes.get(RP.string(R.string.art_deutsch)) : null
                    ));
            attributes.put(RP.string(R.string.jahr_pflanzung),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.jahr_pflanzung,
                            attributes.containsKey(RP.string(R.string.jahr_pflanzung)) ?
                                    attributes.get(RP.string(R.string.jahr_pflanzung)) : null
                    ));

            // A null field name is passed for fields that have no ControlFelder entry.
            attributes.put(RP.string(R.string.jahr_alter),
                    ControlFelder.getInstance().getdefaultValue(null,
                            attributes.containsKey(RP.string(R.string.jahr_alter)) ?
                                    attributes.get(RP.string(R.string.jahr_alter)) : null));
            attributes.put(RP.string(R.string.id_lebensalter),
                    ControlFelder.getInstance().getdefaultValue(null,
                            attributes.containsKey(RP.string(R.string.id_lebensalter)) ?
                                    attributes.get(RP.string(R.string.id_lebensalter)) : null));

            // Zustand
            attributes.put(RP.string(R.string.id_hoehe),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.hoehe,
                            attributes.containsKey(RP.string(R.string.id_hoehe)) ?
                                    attributes.get(RP.string(R.string.id_hoehe)) : null));
            // Diameter and circumference are resolved together: if only one is set, the other is
            // computed from it, so a given circumference with a null diameter yields
            // CUtil.calculateDurchmesser of that circumference; the given value must be integer
            // text for Integer.parseInt.
            Object durchmesser = ControlFelder.getInstance().getdefaultValue(FieldNames.durchmesser,
                    attributes.containsKey(RP.string(R.string.id_durchmesser)) ?
                            attributes.get(RP.string(R.string.id_durchmesser)) : null);
            Object umfang = ControlFelder.getInstance().getdefaultValue(FieldNames.umfang,
                    attributes.containsKey(RP.string(R.string.id_umfang)) ?
                            attributes.get(RP.string(R.string.id_umfang)) : null);
            if (durchmesser == null && umfang == null) {// if both values are null
                attributes.put(RP.string(R.string.id_durchmesser), null);
                attributes.put(RP.string(R.string.id_umfang), null);
            } else if (durchmesser == null) {
                attributes.put(RP.string(R.string.id_durchmesser), CUtil.calculateDurchmesser(Integer.parseInt(umfang.toString())));
                attributes.put(RP.string(R.string.id_umfang), umfang);
            } else if (umfang == null) {
                attributes.put(RP.string(R.string.id_durchmesser), durchmesser);
                attributes.put(RP.string(R.string.id_umfang), CUtil.calculateUmfang(Integer.parseInt(durchmesser.toString())));
            } else { // if both values are not equals null
                attributes.put(RP.string(R.string.id_durchmesser), durchmesser);
                attributes.put(RP.string(R.string.id_umfang), umfang);
            }

            attributes.put(RP.string(R.string.id_kronendurchmesser),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.kronen_dm,
                            attributes.containsKey(RP.string(R.string.id_kronendurchmesser)) ?
                                    attributes.get(RP.string(R.string.id_kronendurchmesser)) : null));

            // Crown shape, vitality, physiology, safety expectation and the ratings always start
            // from their defaults and are not taken over.
            attributes.put(RP.string(R.string.id_kronenform),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.k_form, null));
            attributes.put(RP.string(R.string.id_vitalitaet),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.vitalitaet, null));
            attributes.put(RP.string(R.string.id_physiologie),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.physiologie, null));
            attributes.put(RP.string(R.string.id_sicherheitserwartung),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.sicherheitserwartung, null));
            attributes.put(RP.string(R.string.id_sonstiges),
                    ControlFelder.getInstance().getdefaultValue(null, null));

            // Bewertung
            attributes.put(RP.string(R.string.bewertung_krone),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
            attributes.put(RP.string(R.string.bewertung_stamm),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
            attributes.put(RP.string(R.string.bewertung_wurzel),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));

            // KVS
            attributes.put(RP.string(R.string.nkontrolle_datum), null);
            // A new tree has no check scheduled; under the check-date filter the empty text makes
            // it overdue.
            attributes.put(RP.string(R.string.nkontrolle_text), "");

            attributes.put(RP.string(R.string.alg01),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg01,
                            attributes.containsKey(RP.string(R.string.alg01)) ?
                                    attributes.get(RP.string(R.string.alg01)) : null));
            attributes.put(RP.string(R.string.alg02),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg02,
                            attributes.containsKey(RP.string(R.string.alg02)) ?
                                    attributes.get(RP.string(R.string.alg02)) : null));
            attributes.put(RP.string(R.string.alg03),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg03,
                            attributes.containsKey(RP.string(R.string.alg03)) ?
                                    attributes.get(RP.string(R.string.alg03)) : null));
            attributes.put(RP.string(R.string.alg04),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg04,
                            attributes.containsKey(RP.string(R.string.alg04)) ?
                                    attributes.get(RP.string(R.string.alg04)) : null));
            attributes.put(RP.string(R.string.alg05),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg05,
                            attributes.containsKey(RP.string(R.string.alg05)) ?
                                    attributes.get(RP.string(R.string.alg05)) : null));
            attributes.put(RP.string(R.string.alg06),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg06,
                            attributes.containsKey(RP.string(R.string.alg06)) ?
                                    attributes.get(RP.string(R.string.alg06)) : null));
            attributes.put(RP.string(R.string.alg07),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg07,
                            attributes.containsKey(RP.string(R.string.alg07)) ?
                                    attributes.get(RP.string(R.string.alg07)) : null));
            attributes.put(RP.string(R.string.alg08),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg08,
                            attributes.containsKey(RP.string(R.string.alg08)) ?
                                    attributes.get(RP.string(R.string.alg08)) : null));
            attributes.put(RP.string(R.string.alg09),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.alg09,
                            attributes.containsKey(RP.string(R.string.alg09)) ?
                                    attributes.get(RP.string(R.string.alg09)) : null));
            attributes.put(RP.string(R.string.bw01),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.bw01,
                            attributes.containsKey(RP.string(R.string.bw01)) ?
                                    attributes.get(RP.string(R.string.bw01)) : null));
            attributes.put(RP.string(R.string.bw02),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.bw02,
                            attributes.containsKey(RP.string(R.string.bw02)) ?
                                    attributes.get(RP.string(R.string.bw02)) : null));
            attributes.put(RP.string(R.string.so01),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.so01,
                            attributes.containsKey(RP.string(R.string.so01)) ?
                                    attributes.get(RP.string(R.string.so01)) : null));
            attributes.put(RP.string(R.string.so02),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.so02,
                            attributes.containsKey(RP.string(R.string.so02)) ?
                                    attributes.get(RP.string(R.string.so02)) : null));
            attributes.put(RP.string(R.string.so03),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.so03,
                            attributes.containsKey(RP.string(R.string.so03)) ?
                                    attributes.get(RP.string(R.string.so03)) : null));

            // Area-only fields stay null for a single tree.
            attributes.put(RP.string(R.string.area_gis), null); // Baumgruppen
            attributes.put(RP.string(R.string.area), null); // Baumgruppen
            attributes.put(RP.string(R.string.baum_anzahl), null); // Baumbestand

            // Create attributes for easier access
            attributes.put("X", point.getX());
            attributes.put("Y", point.getY());

            // The symbol matches the fresh state, since the caches hold nothing for this GUID
            // apart from the false KVS flag set below.
            graphic.setSymbol(getFilterSymbolForNewGraphic(CSelectedBaum.Category.Einzelbaum));
            displayer.getGraphics().clear();
            // Order: the graphic goes into the overlay, gets a ring if rings are on, is written as
            // new and is then selected; selectGraphic clears the displayer again through
            // clearSelection.
            this.baeume.getGraphics().add(graphic);
            addBuffer(graphic, false);
            LocalDBHandler.getInstance().updateBaum(graphic, null, null, null, "new");
            selectGraphic(graphic);
            // Marks the tree as created without a check, so the KVS filter shows it grey and the
            // statistics count it as new.
            kvs_guids.put(guid, false);
            // Inserts the index entry and resorts the list, so the new number is taken when the
            // next free number is searched.
            updateBaumIndexItemList(guid, false,
                    CUtil.makeObjectToInt(attributes.get(RP.string(R.string.id_nummer))),
                    CUtil.makeObjectToString(attributes.get(RP.string(R.string.id_plakette))));

        }
    }

    /**
     * Entfernt das angezeigte Graphic von der Karte.
     */
    public void removeDisplayedGraphic() {
        displayer.getGraphics().clear();
    }

    /**
     * Entfernt die grafisch angezeigte Geometrie samt zugehoerigen Graphics.
     *
     * @param graphic zu entfernendes Graphic
     */
    private void removeGraphic(Graphic graphic) {
        // A single tree also loses its crown ring, while an area loses its measure triangles and
        // its square; the selection is cleared in both cases.
        if (isGraphicEinzelbaum(graphic.getAttributes())) {
            baeume.getGraphics().remove(graphic);
            Graphic kronendm = getKronenDMGraphicByGUID(graphic.getAttributes().get("GUID_Baum").toString());
            if (kronendm != null)
                kronendms.getGraphics().remove(kronendm);
        } else {
            // Massnahme loeschen (optional)
            List<Graphic> massnahmenGraphics = getMassnahmenByGuid(CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.guid_baum))));
            if (massnahmenGraphics.size() > 0) {
                for (Graphic massnahmeGraphic : massnahmenGraphics) {
                    massnahmen.getGraphics().remove(massnahmeGraphic);
                }
            }
            flaechen.getGraphics().remove(graphic);
            quads.getGraphics().remove(getQuadByGuidBaum(graphic.getAttributes().get("GUID_Baum").toString()));
        }
        clearSelection();
    }

    /**
     * Wird nach dem editieren aufgerufen, um den Eintrag in der Datenbank zu speichern und auf der Karte zu visualisieren.
     *
     * @param graphic   welches in der Datenbank gespeichert werden soll
     * @param symptomeWurzel Symptome der Wurzel
     * @param symptomeStamm  Symptome des Stamms
     * @param symptomeKrone  Symptome der Krone
     */
    public void updateBaum(Graphic graphic, List<String> symptomeWurzel, List<String> symptomeStamm, List<String> symptomeKrone) {
        // The database is written first; then the crown ring is replaced, the index updated and
        // the colour and z-index recomputed from the caches.
        LocalDBHandler.getInstance().updateBaum(graphic, symptomeWurzel, symptomeStamm, symptomeKrone, "edit");
        addBuffer(graphic, true);
        updateBaumIndexItemList(graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString(), false,
                CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.id_nummer))),
                CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_plakette))));
        checkSymbology(graphic);
    }

    /**
     * Aktualisiert die Flaeche in der Datenbank und die Darstellung in der MapView.
     *
     * @param graphic      welches in der Datenbank gespeichert werden soll
     * @param listItems    Eckpunkte der Flaeche
     * @param symptomGv    Symptome der Gruppe
     * @param arten        Arten der Flaeche
     */
    public void updateArea(Graphic graphic, List<Geometrie> listItems, List<String> symptomGv, List<Art> arten) {
        // The corners and the other data are written by the database handler; the polygon on the
        // map is not changed here.
        LocalDBHandler.getInstance().updateFlaeche(graphic, listItems, symptomGv, arten, "edit");
        String guidBaum = graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString();
        Object nummer = graphic.getAttributes().get(RP.string(R.string.id_nummer));
        String plakette = CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_plakette)));
        updateBaumIndexItemList(guidBaum, false,
                CUtil.makeObjectToInt(nummer), plakette);
        checkSymbology(graphic);
    }

    /**
     * Aktualisiert die Geometrie in einem Graphic
     *
     * @param listSymptomGV    Symptome der Gruppe
     * @param listArten        Arten der Flaeche
     */
    private void updateGeometryArea(List<String> listSymptomGV, List<Art> listArten) {
        // Only the first part of the edited polygon is read.
        Polygon polygon = (Polygon) editingGraphic.getGeometry();

        List<Geometrie> listItems = new ArrayList<>();
        ImmutablePart part = polygon.getParts().get(0);
        // Each segment adds its start point and the last one also its end, so n segments give n +
        // 1 rows with the first corner repeated at the end, the layout addGraphicsToMap reads
        // back.
        for (int k = 0; k < part.size(); k++) {
            Segment segment = part.get(k);
            listItems.add(new Geometrie(k, segment.getStartPoint().getX(), segment.getStartPoint().getY()));
            if (k == part.size() - 1) {
                listItems.add(new Geometrie(k + 1, segment.getEndPoint().getX(), segment.getEndPoint().getY()));
            }
        }
        TblGeometrien.getInstance().addPunkte(CUtil.makeObjectToString(editingGraphic.getAttributes().get(RP.string(R.string.guid_baum))), listItems);

        Envelope buffer = polygon.getExtent();
        // Web Mercator stretches lengths by 1/cos of the latitude and areas by its square; at 60
        // degrees the factor is 2, so 400 square map units become 100 square metres.
        double area = Math.abs(GeometryEngine.area(polygon) / Math.pow(getWMScaleFactor(buffer.getCenter()), 2)); //m2 - realarea in WGS84
        editingGraphic.getAttributes().put(RP.string(R.string.area_gis), CUtil.roundTwoDecimals(area));
        // Position des Graphics setzen
        editingGraphic.getAttributes().put("X", polygon.getExtent().getCenter().getX());
        editingGraphic.getAttributes().put("Y", polygon.getExtent().getCenter().getY());

        // The square moves to the centre of the extent; an area without a square would throw here.
        Graphic quadGraphic = getQuadByGuidBaum(editingGraphic.getAttributes().get(RP.string(R.string.guid_baum)).toString());
        quadGraphic.setGeometry(polygon.getExtent().getCenter());

        // The database is written after area and position are set, so both are saved with it.
        LocalDBHandler.getInstance().updateFlaeche(editingGraphic, listItems, listSymptomGV, listArten, "edit");
        editingGraphic.setVisible(true);
        selectGraphic(editingGraphic);
    }


    /**
     * Legt eine neue Flaeche in der Datenbank an und zeigt sie auf der Karte an.
     *
     * @param graphic für das Anlegen der Geometrie
     */
    private void insertArea(Graphic graphic) {
        Polygon polygon = (Polygon) graphic.getGeometry();
        List<Geometrie> listItems = new ArrayList<>();
        ImmutablePart part = polygon.getParts().get(0);
        // Same ring layout as updateGeometryArea: n segments give n + 1 rows, the last repeating
        // the first corner.
        for (int k = 0; k < part.size(); k++) {
            Segment segment = part.get(k);
            listItems.add(new Geometrie(k, segment.getStartPoint().getX(), segment.getStartPoint().getY()));
            if (k == part.size() - 1) {
                listItems.add(new Geometrie(k + 1, segment.getEndPoint().getX(), segment.getEndPoint().getY()));
            }
        }
        String guid = UUID.randomUUID().toString();

        // With a selected tree or area, a copy of its attributes is the base, so the new area
        // takes over its values where the defaults allow; otherwise the new graphic's own map is
        // filled in place.
        Map<String, Object> attributes = getSelectedGraphic() != null ? new HashMap<>(getSelectedGraphic().getAttributes()) : graphic.getAttributes();
        attributes.put(RP.string(R.string.guid_baum), guid);
        attributes.put(RP.string(R.string.guid_baum_version), "null");
        attributes.put(RP.string(R.string.id_bearbeiter), CurrentUser.getInstance().getBearbeiter());
        attributes.put(RP.string(R.string.id_zeitstempel), "");
        // Drawn areas always get the category Baumgruppe.
        attributes.put(RP.string(R.string.id_baum_kategorie), CSelectedBaum.Category.Baumgruppe.toString());

        attributes.put(RP.string(R.string.id_nummer),
                ControlFelder.getInstance().getdefaultValue(FieldNames.nummer,
                        attributes.containsKey(RP.string(R.string.id_nummer)) ?
                                attributes.get(RP.string(R.string.id_nummer)) : null));

        // Bei uebernommenen Attributen die naechste freie Baumnummer vergeben
        if (attributes.size() > 10 && ControlKatastereinstellungen.getInstance().showBaumnummer()) {
            attributes.put(RP.string(R.string.id_nummer),
                    ControlFelder.getInstance().getdefaultValue(FieldNames.nummer,
                            getNextFreeBaumNr(CUtil.makeObjectToInt(attributes.get(RP.string(R.string.id_nummer))))
                    ));
        }
        attributes.put(RP.string(R.string.id_plakette),
                ControlFelder.getInstance().getdefaultValue(FieldNames.plakette, null));

        attributes.put(RP.string(R.string.art_botanisch),
                ControlFelder.getInstance().getdefaultValue(FieldNames.art_b, null));

        attributes.put(RP.string(R.string.art_deutsch),
                ControlFelder.getInstance().getdefaultValue(FieldNames.art_d, null));

        attributes.put(RP.string(R.string.jahr_pflanzung),
                ControlFelder.getInstance().getdefaultValue(FieldNames.jahr_pflanzung,
                        attributes.containsKey(RP.string(R.string.jahr_pflanzung)) ?
                                attributes.get(RP.string(R.string.jahr_pflanzung)) : null
                ));
        attributes.put(RP.string(R.string.jahr_alter),
                ControlFelder.getInstance().getdefaultValue(null,
                        attributes.containsKey(RP.string(R.string.jahr_alter)) ?
                                attributes.get(RP.string(R.string.jahr_alter)) : null));
        attributes.put(RP.string(R.string.id_lebensalter),
                ControlFelder.getInstance().getdefaultValue(null,
                        attributes.containsKey(RP.string(R.string.id_lebensalter)) ?
                                attributes.get(RP.string(R.string.id_lebensalter)) : null));

        attributes.put(RP.string(R.string.alg01),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg01,
                        attributes.containsKey(RP.string(R.string.alg01)) ?
                                attributes.get(RP.string(R.string.alg01)) : null));
        attributes.put(RP.string(R.string.alg02),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg02,
                        attributes.containsKey(RP.string(R.string.alg02)) ?
                                attributes.get(RP.string(R.string.alg02)) : null));
        attributes.put(RP.string(R.string.alg03),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg03,
                        attributes.containsKey(RP.string(R.string.alg03)) ?
                                attributes.get(RP.string(R.string.alg03)) : null));
        attributes.put(RP.string(R.string.alg04),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg04,
                        attributes.containsKey(RP.string(R.string.alg04)) ?
                                attributes.get(RP.string(R.string.alg04)) : null));
        attributes.put(RP.string(R.string.alg05),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg05,
                        attributes.containsKey(RP.string(R.string.alg05)) ?
                                attributes.get(RP.string(R.string.alg05)) : null));
        attributes.put(RP.string(R.string.alg06),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg06,
                        attributes.containsKey(RP.string(R.string.alg06)) ?
                                attributes.get(RP.string(R.string.alg06)) : null));
        attributes.put(RP.string(R.string.alg07),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg07,
                        attributes.containsKey(RP.string(R.string.alg07)) ?
                                attributes.get(RP.string(R.string.alg07)) : null));
        attributes.put(RP.string(R.string.alg08),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg08,
                        attributes.containsKey(RP.string(R.string.alg08)) ?
                                attributes.get(RP.string(R.string.alg08)) : null));
        attributes.put(RP.string(R.string.alg09),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg09,
                        attributes.containsKey(RP.string(R.string.alg09)) ?
                                attributes.get(RP.string(R.string.alg09)) : null));

        attributes.put(RP.string(R.string.id_kronendurchmesser),
                ControlFelder.getInstance().getdefaultValue(FieldNames.kronen_dm,
                        attributes.containsKey(RP.string(R.string.id_kronendurchmesser)) ?
                                attributes.get(RP.string(R.string.id_kronendurchmesser)) : null));

        attributes.put(RP.string(R.string.id_kronenform),
                ControlFelder.getInstance().getdefaultValue(FieldNames.k_form, null));
        attributes.put(RP.string(R.string.id_vitalitaet),
                ControlFelder.getInstance().getdefaultValue(FieldNames.vitalitaet, null));
        attributes.put(RP.string(R.string.id_physiologie),
                ControlFelder.getInstance().getdefaultValue(FieldNames.physiologie, null));
        attributes.put(RP.string(R.string.id_sicherheitserwartung),
                ControlFelder.getInstance().getdefaultValue(FieldNames.sicherheitserwartung, null));
        attributes.put(RP.string(R.string.id_sonstiges),
                ControlFelder.getInstance().getdefaultValue(null, null));

        // Bewertung
        attributes.put(RP.string(R.string.bewertung_krone),
                ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
        attributes.put(RP.string(R.string.bewertung_stamm),
                ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
        attributes.put(RP.string(R.string.bewertung_wurzel),
                ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
        attributes.put(RP.string(R.string.bewertung_gruppe),
                ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));

        // Kontrolle
        attributes.put(RP.string(R.string.nkontrolle_datum), null);
        attributes.put(RP.string(R.string.nkontrolle_text), null);

        attributes.put(RP.string(R.string.alg01),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg01,
                        attributes.containsKey(RP.string(R.string.alg01)) ?
                                attributes.get(RP.string(R.string.alg01)) : null));
        attributes.put(RP.string(R.string.alg02),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg02,
                        attributes.containsKey(RP.string(R.string.alg02)) ?
                                attributes.get(RP.string(R.string.alg02)) : null));
        attributes.put(RP.string(R.string.alg03),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg03,
                        attributes.containsKey(RP.string(R.string.alg03)) ?
                                attributes.get(RP.string(R.string.alg03)) : null));
        attributes.put(RP.string(R.string.alg04),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg04,
                        attributes.containsKey(RP.string(R.string.alg04)) ?
                                attributes.get(RP.string(R.string.alg04)) : null));
        attributes.put(RP.string(R.string.alg05),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg05,
                        attributes.containsKey(RP.string(R.string.alg05)) ?
                                attributes.get(RP.string(R.string.alg05)) : null));
        attributes.put(RP.string(R.string.alg06),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg06,
                        attributes.containsKey(RP.string(R.string.alg06)) ?
                                attributes.get(RP.string(R.string.alg06)) : null));
        attributes.put(RP.string(R.string.alg07),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg07,
                        attributes.containsKey(RP.string(R.string.alg07)) ?
                                attributes.get(RP.string(R.string.alg07)) : null));
        attributes.put(RP.string(R.string.alg08),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg08,
                        attributes.containsKey(RP.string(R.string.alg08)) ?
                                attributes.get(RP.string(R.string.alg08)) : null));
        attributes.put(RP.string(R.string.alg09),
                ControlFelder.getInstance().getdefaultValue(FieldNames.alg09,
                        attributes.containsKey(RP.string(R.string.alg09)) ?
                                attributes.get(RP.string(R.string.alg09)) : null));
        attributes.put(RP.string(R.string.bw01),
                ControlFelder.getInstance().getdefaultValue(FieldNames.bw01, null));
        attributes.put(RP.string(R.string.bw02),
                ControlFelder.getInstance().getdefaultValue(FieldNames.bw02, null));
        attributes.put(RP.string(R.string.so01),
                ControlFelder.getInstance().getdefaultValue(FieldNames.so01, null));
        attributes.put(RP.string(R.string.so02),
                ControlFelder.getInstance().getdefaultValue(FieldNames.so02, null));
        attributes.put(RP.string(R.string.so03),
                ControlFelder.getInstance().getdefaultValue(FieldNames.so03, null));

        // area_gis receives the full value and area the nearest whole number, so 123.6 square
        // metres is stored as 124.
        double area = GeometryEngine.area(polygon) / Math.pow(getWMScaleFactor(polygon.getExtent().getCenter()), 2);
        attributes.put(RP.string(R.string.area_gis), area);
        attributes.put(RP.string(R.string.area), Math.round(area)); // Baumgruppen

        attributes.put(RP.string(R.string.baum_anzahl), null); // Baumbestand

        // Create attributes for easier access
        attributes.put("X", polygon.getExtent().getCenter().getX());
        attributes.put("Y", polygon.getExtent().getCenter().getY());

        // Copies the collected values into the graphic; when a selected graphic was the source,
        // this is the first time they reach it.
        graphic.getAttributes().putAll(attributes);
        // The corner rows are stored under the new GUID before the graphic is shown.
        TblGeometrien.getInstance().addPunkte(guid, listItems);

        // The symbol matches the fresh state, as in addDisplayedBaum.
        graphic.setSymbol(getFilterSymbolForNewGraphic(CSelectedBaum.Category.Baumgruppe));
        graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
        this.flaechen.getGraphics().add(graphic);

        // Quadrat (Mittelpunkt) erzeugen
        Map<String, Object> quadAttribute = new HashMap<>();
        quadAttribute.put(RP.string(R.string.guid_baum), guid);
        quadAttribute.put(RP.string(R.string.id_baum_kategorie), CSelectedBaum.Category.Quad.toString());
        // The square sits at the centre of the extent and is coloured opaque from the new
        // attributes.
        Graphic quadGraphic = new Graphic(polygon.getExtent().getCenter(), quadAttribute,
                getSymbol(getFilterColorForSingleBaum(attributes, CSelectedBaum.Category.Einzelbaum), CSelectedBaum.Category.Quad));

        quadGraphic.setZIndex(getZindexBySymbol(quadGraphic.getSymbol()));
        quads.getGraphics().add(quadGraphic);

        // Written as a new record without symptoms or species.
        LocalDBHandler.getInstance().updateFlaeche(graphic, listItems, null, null, "new");
        selectGraphic(graphic);
        kvs_guids.put(guid, false);
        updateBaumIndexItemList(guid, false,
                CUtil.makeObjectToInt(attributes.get(RP.string(R.string.id_nummer))),
                CUtil.makeObjectToString(attributes.get(RP.string(R.string.id_plakette))));

        // Clears the background fallback, so getSelectedGraphic returns the newly selected area.
        setGraphicBackground(null);
    }

    /**
     * Fuegt eine neue Massnahme aus dem Displayer hinzu oder aktualisiert die Attribute und das Symbol einer vorhandenen.
     *
     * @param newItem neue Massnahme
     * @param oldItem bisherige Massnahme
     */
    public void updateMassnahme(MassnahmenItem newItem, MassnahmenItem oldItem) {
        // geometry is set when displayer has a graphic (new massnahme)
        if (displayer.getGraphics().size() > 0) {
            // Überführen vom Graphic aus dem Displayer in die Massnahmen-Liste
            Graphic graphic = displayer.getGraphics().get(0);
            // New measure: the tapped point's coordinates are copied into newItem before its
            // attribute map is built.
            Point pt = (Point) graphic.getGeometry();
            newItem.setX(pt.getX());
            newItem.setY(pt.getY());

            // Z-index 11 for a measure added here.
            graphic.setZIndex(11);
            Map<String, Object> maps = newItem.getAttributesForGraphic();
            graphic.getAttributes().clear();
            graphic.getAttributes().putAll(maps);
            graphic.setSymbol(getMassnahmenSymbol(CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit), newItem.getDringlichkeit()));

            // The same graphic object moves from the displayer into the measures overlay.
            displayer.getGraphics().clear();
            massnahmen.getGraphics().add(graphic);
        }
        // update after added geometry
        else if (newItem.hasCoordinates()) {

            // Existing measure: it is found by tree GUID and recording date and updated only while
            // its stored X and Y still equal the old item's; otherwise nothing changes on the map.
            Graphic graphic = getMassnahmeFromMassnahmen(oldItem);
            if (graphic != null && oldItem.getX() == CUtil.makeObjectToDouble(graphic.getAttributes().get("X")) &&
                    oldItem.getY() == CUtil.makeObjectToDouble(graphic.getAttributes().get("Y"))) {
                graphic.getAttributes().clear();
                graphic.getAttributes().putAll(newItem.getAttributesForGraphic());
                graphic.setSymbol(getMassnahmenSymbol(CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit), newItem.getDringlichkeit()));

            }
        }
        // Recolours the selected tree or area; with nothing selected, checkSymbology only prints
        // the resulting exception.
        checkSymbology(getSelectedGraphic());
    }

    /**
     * Hat das Element eine maximale Dringlichkeit, wird es zu den Baum Properties hinzugefuegt, sonst wird es geloescht.
     *
     * @param item Eigenschaften des Baumes
     */
    public void updateBaumPropertyItem(BaumPropertyItem item) {
        String guid = item.getGuid_baum();
        String maxDringlichkeit = item.getMassnahmen_max_dringlichkeit();
        // The old entry is always dropped, and a new one is kept only with a non-null highest
        // urgency; an empty urgency is stored but still colours grey.
        baum_properties.remove(item.getGuid_baum());
        if (maxDringlichkeit != null) {
            baum_properties.put(guid, item);
        }
        checkSymbology(getSelectedGraphic());
    }

    /**
     * Entfernt das Graphic einer Massnahme, falls sie Koordinaten hat.
     *
     * @param massnahme zu entfernende Massnahme
     */
    public void checkRemoveMassnahmeGraphic(MassnahmenItem massnahme) {
        // geometry is set when geometry exist
        if (massnahme.hasCoordinates()) {
            // Only a measure with coordinates has a triangle on the map to remove.
            Graphic graphic = getMassnahmeFromMassnahmen(massnahme);
            massnahmen.getGraphics().remove(graphic);
        }
        checkSymbology(getSelectedGraphic());
    }

    /**
     * Wird nur fuer Kontrolle gebraucht. Entspricht die Bewertung nicht der ersten KVS, wird der Baum entsprechend markiert.
     *
     * @param guidBaum GUID des Baumes
     * @param kvsItem  Kontrolle
     */
    public void insertKontrolle(String guidBaum, KVSItem kvsItem) {
        // A rating equal to the first KVS value removes the GUID, which colours green under the
        // KVS filter and drops the tree from both KVS counts; any other rating marks it true.
        if (kvsItem.getKontrolle_Bewertung().equals(CodeTables.getInstance().getFirstKVS())) {
            kvs_guids.remove(guidBaum);
        } else {
            kvs_guids.put(guidBaum, true);
        }
        // The next-check text is replaced as well, so the check-date colour follows the new check.
        nKontrolleTexte.put(guidBaum, kvsItem.getnKontrolle_Text());
        checkSymbology(getSelectedGraphic());
    }

    /**
     * Entfernt die Geometrie und markiert den Baum in der Datenbank als gefaellt.
     *
     * @param graphic     welches "gefaellt" wird
     * @param stringValue Grund der Faellung z.B (gefaellt, gerodet, usw.)
     */
    public void cutGraphic(Graphic graphic, String stringValue) {
        // The GUID is read before the database call; then the check text, index entry and map
        // graphics are removed in turn.
        String guidBaum = graphic.getAttributes().get("GUID_Baum").toString();
        LocalDBHandler.getInstance().cutTree(graphic, stringValue);
        nKontrolleTexte.remove(guidBaum);
        updateBaumIndexItemList(guidBaum, true, //remove
                CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.id_nummer))),
                CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_plakette))));
        removeGraphic(graphic);
    }

    /**
     * Loescht den "neuen" Eintrag aus der Datenbank und von der Karte.
     *
     * @param graphic welches auf der Karte angezeigt wird zum loeschen
     */
    public void deleteAddedGraphicInDB(Graphic graphic) {
        // Also clears the displayer before the graphic and its ring or square are removed.
        LocalDBHandler.getInstance().deleteAddedBaum(graphic);
        String guidBaum = graphic.getAttributes().get("GUID_Baum").toString();
        nKontrolleTexte.remove(guidBaum);
        displayer.getGraphics().clear();
        updateBaumIndexItemList(guidBaum, true, //remove
                CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.id_nummer))),
                CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_plakette))));

        removeGraphic(graphic);
    }

    /**
     * Hebt die bisherige Auswahl auf und selektiert das uebergebene Graphic.
     *
     * @param graphic zu selektierendes Graphic
     */
    public void selectGraphic(Graphic graphic) {
        // Only a graphic found by equals in baeume or flaechen is marked; anything else, squares
        // included, leaves nothing selected.
        clearSelection();
        if (isGraphicEinzelbaum(graphic.getAttributes())) {
            int indexOf = baeume.getGraphics().indexOf(graphic);
            if (indexOf >= 0) {
                Graphic found = baeume.getGraphics().get(indexOf);
                found.setSelected(true);
            }
        } else {

            int indexOf = flaechen.getGraphics().indexOf(graphic);
            if (indexOf >= 0) {
                Graphic found = flaechen.getGraphics().get(indexOf);
                found.setSelected(true);
            }
        }
    }

    /**
     * Set to null by insertArea after an area is saved.
     */
    public void setGraphicBackground(Graphic value) {
        graphicBackground = value;
    }

    /**
     * Selektiert die Massnahme und merkt sich den zugehoerigen Baum als Hintergrund-Graphic.
     *
     * @param massnahmeGraphic Graphic der Massnahme
     */
    public void selectMassnahme(Graphic massnahmeGraphic) {
        // Looks the measure up again by GUID and recording date, so the marked graphic is the one
        // in the overlay; currentMassnahme is overwritten even when none is found.
        String guidBaum = massnahmeGraphic.getAttributes().get(RP.string(R.string.guid_baum)).toString();
        Graphic graphic = getMassnahmeFromMassnahmen(new MassnahmenItem(massnahmeGraphic.getAttributes()));
        currentMassnahme = graphic;
        if (graphic != null) {
            graphic.setSelected(true);
            // The tree becomes the background graphic, so getSelectedGraphic returns it while only
            // the measure is selected.
            graphicBackground = getGraphicByGUID_Baum(guidBaum);
        }
    }

    public Graphic getSelectedMassnahme() {
        return currentMassnahme;
    }

    private Graphic getMassnahmeFromMassnahmen(MassnahmenItem massnahme) {
        // A match needs both GUID and recording date, and the first match is returned, so two
        // measures of one tree with the same date are not told apart.
        for (Graphic graphic : massnahmen.getGraphics()) {
            if (graphic.getAttributes().containsKey(RP.string(R.string.guid_baum))
                    && graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString().equals(massnahme.getGuid_baum())
                    && CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.aufnahme_datum))).equals(
                    massnahme.getAufnahme_datum()))
                return graphic;
        }
        return null;
    }

    /**
     * Collects every measure of the tree; removeGraphic uses this when an area is removed.
     */
    private List<Graphic> getMassnahmenByGuid(String guid_baum) {
        List<Graphic> graphics = new ArrayList<>();
        for (Graphic graphic : massnahmen.getGraphics()) {
            if (graphic.getAttributes().containsKey(RP.string(R.string.guid_baum))
                    && graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString().equals(guid_baum))
                graphics.add(graphic);
        }
        return graphics;
    }

    /**
     * Highlight wird geloescht (clearSelections) und auf false gesetzt.
     */
    public void clearSelection() {
        // Also removes the tapped cross and the measure selection together with its background
        // tree.
        if (baeume != null) {
            baeume.clearSelection();
        }
        if (flaechen != null) {
            flaechen.clearSelection();
        }
        removeDisplayedGraphic();
        clearSelectionMassnahme();
    }

    private void clearSelectionMassnahme() {
        // graphicBackground is reset only when a measure was selected.
        if (currentMassnahme != null) {
            currentMassnahme.setSelected(false);
            currentMassnahme = null;
            graphicBackground = null;
        }
    }

    /**
     * Setzt den Filter und faerbt die Symbole der Graphics im Hintergrund neu ein.
     *
     * @param filter gewaehlter Filter
     */
    public void colorGraphics(FILTER filter) {
        // Only the static filter is set here; the repaint runs in AsynTaskGraphicsRenderer, which
        // receives this instance and true, while showKronenDM passes false.
        SELECTED_FILTER = filter;
        new AsynTaskGraphicsRenderer(this, true).execute(new Object[1]);
    }

    /**
     * Bestimmt fuer alle Graphics die Farbe je nach Filter.
     */
    public void colorGraphics() {
        // Recolours trees and areas, and each area also recolours its square; measures and crown
        // rings keep their symbols.
        TimeSetter.start();
        baeume.setVisible(false);
        flaechen.setVisible(false);
        quads.setVisible(false);
        for (Graphic graphic : getGraphics()) {
            checkSymbology(graphic);
        }
        baeume.setVisible(true);
        flaechen.setVisible(true);
        quads.setVisible(true);
        TimeSetter.stop("filter");
    }

    /**
     * Zeigt die Baumnummer oder Plakette als Text auf den Baeumen an
     *
     * @param showTreeNr = soll es angezeigt werden oder nicht
     */
    public void showBaumnummerLabels(boolean showTreeNr) {
        try {
            // Label definitions are created once; later calls only switch labels on or off, so the
            // field chosen from showBaumnummer at that first call stays.
            SHOWNUMMERN = showTreeNr;
            if (showTreeNr) {

                if (baeume.getLabelDefinitions().size() == 0) {
                    String item;
                    if (ControlKatastereinstellungen.getInstance().showBaumnummer()) {
                        item = "Nummer";
                    } else {
                        item = "Plakette";
                    }
                    // The expression returns the Nummer or Plakette attribute, and minScale 5000
                    // shows labels only at 1:5000 or closer.
                    String labels_einzelbaum = "{\"allowOverrun\": true,\"deconflictionStrategy\":\"none\",\"labelExpressionInfo\": {\"expression\": \"return $feature." + item + ";\"},\"labelPlacement\": \"esriServerPointLabel" +
                            "PlacementAboveCenter\",\"minScale\": " + 5000.0 + ",\"maxScale\": 0,\"symbol\": {\"color\": [0,0,0,255],\"font\": {\"size\": 10},\"backgroundCo" +
                            "lor\": [255,255,255,100],\"rightToLeft\": false,\"angle\": 0,\"xoffset\": 0,\"yoffset\": 0,\"type\": \"esriTS\"}}";
                    String labels_baumgruppen = "{\"labelExpressionInfo\": {\"expression\": \"return $feature." + item + ";\"},\"labelPlacement\": \"esriServerPolygonPlacementAlwaysHorizontal" +
                            "\",\"minScale\": " + 5000.0 + ",\"maxScale\": 0,\"symbol\": {\"color\": [0,0,0,255],\"font\": {\"size\": 10},\"backgroundCol" +
                            "or\": [255,255,255,100],\"rightToLeft\": false,\"angle\": 0,\"xoffset\": 0,\"yoffset\": 0,\"type\": \"esriTS\"}}";

                    final LabelDefinition TBL_Baum = LabelDefinition.fromJson(labels_einzelbaum);
                    final LabelDefinition TBL_Flaeche = LabelDefinition.fromJson(labels_baumgruppen);

                    baeume.getLabelDefinitions().add(TBL_Baum);
                    flaechen.getLabelDefinitions().add(TBL_Flaeche);
                }

                baeume.setLabelsEnabled(true);
                flaechen.setLabelsEnabled(true);
            } else {
                baeume.setLabelsEnabled(false);
                flaechen.setLabelsEnabled(false);
            }
        } catch (Exception e) {
            // A failed label setup is only logged, while SHOWNUMMERN is already set.
            ExceptionController.logException(e);
        }
    }

    /**
     * Hauptmethode fuer das Anzeigen von KronenDM als Rings auf der Karte.
     *
     * @param showKronenDM = soll der Kronendurchmesser angezeigt werden oder nicht
     */
    public void showKronenDM(boolean showKronenDM) {
        // Only the flag is set here; the rings are handled in the renderer task.
        SHOWKRONENDM = showKronenDM;
        new AsynTaskGraphicsRenderer(this, false).execute(new Object[1]);
    }

    /**
     * Zaehlt die Baeume, deren naechste Kontrolle im aktuellen Intervall oder frueher faellig ist.
     **/
    private int getCountControlsBynKontrolleLabel() {
        // Counts graphics whose check text equals or sorts before the current interval, the yellow
        // and the red or blue cases of getColorBynKontrolleText.
        int count = 0;
        for (Graphic graphic : getGraphics()) {

            String guidBaum = graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString();

            // Reset on every pass because setNext below moves the shared helper on.
            CArbokatCalcTimeInterval.getInstance().set(Calendar.getInstance().getTime());
            String nKontrollText = nKontrolleTexte.get(guidBaum);
            if (nKontrollText == null) {
                nKontrollText = "";
            }
            int compareKontrollIntervallText = nKontrollText.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());
            CArbokatCalcTimeInterval.getInstance().setNext(Calendar.getInstance().getTime());
            if (compareKontrollIntervallText == 0 || compareKontrollIntervallText < 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Setzt die Farbe des Symbols in Bezug auf den Filter
     *
     * @param graphic zu pruefendes Graphic
     */
    public void checkSymbology(final Graphic graphic) {
        try {
            // A missing category, a null graphic or a symbol of another type throws here and is
            // only printed.
            CSelectedBaum.Category category = CSelectedBaum.getInstance().getCategory(graphic.getAttributes().get(RP.string(R.string.id_baum_kategorie)).toString());
            int color = getFilterColorForSingleBaum(graphic.getAttributes(), category);
            // Symbols are recoloured in place, so the graphic keeps its symbol object.
            if (category == CSelectedBaum.Category.Einzelbaum) {
                ((SimpleMarkerSymbol) graphic.getSymbol()).setColor(color);
            } else // Quadrat / Fläche
            {
                ((SimpleFillSymbol) graphic.getSymbol()).setColor(color);
                // The fill is translucent through the area category, while the square gets the
                // opaque single-tree colour of the same filter result.
                int quadColor = getFilterColorForSingleBaum(graphic.getAttributes(), CSelectedBaum.Category.Einzelbaum);
                ((SimpleMarkerSymbol) getQuadByGuidBaum(graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString()).getSymbol()).setColor(quadColor);
            }
            // The z-index follows the new colour; the square's z-index is left as it was.
            graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<BaumIndexItem> getBaumIndexItemList() {
        return baumIndexItemList;
    }

    private void updateBaumIndexItemList(String guidBaum, boolean remove, int baumNummer, String plakette) {
        try {
            // Removal and lookup rely on BaumIndexItem.equals matching the stored entry.
            if (remove) {
                baumIndexItemList.remove(new BaumIndexItem(guidBaum, //delete
                        baumNummer, plakette));
            } else {
                int index = baumIndexItemList.indexOf(new BaumIndexItem(guidBaum, //search
                        baumNummer, plakette));
                if (index >= 0) { // update
                    // On an existing entry only baum_nr is changed.
                    baumIndexItemList.get(index).baum_nr = baumNummer;
                } else {   // insert
                    baumIndexItemList.add(new BaumIndexItem(guidBaum, //add
                            baumNummer, plakette));
                }
            }
            // Resorted after every change, so the binary searches stay valid.
            Collections.sort(baumIndexItemList);
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }


    /**
     * Gibt das Graphic, welches das momentane Element darstellt.
     *
     * @return das ausgewaehlte Graphic, sonst das Hintergrund-Graphic
     */
    public Graphic getSelectedGraphic() {
        // Trees are checked before areas, so with several selected the first tree wins.
        List<Graphic> graphics = new ArrayList<>(baeume.getSelectedGraphics());
        graphics.addAll(flaechen.getSelectedGraphics());
        if (graphics.size() > 0)
            return graphics.get(0);
        return graphicBackground;
    }

    /**
     * Wird benötigt, um zu entscheiden welche Attributen dargestellt werden, anhand des gewaehlten Elements.
     *
     * @return true bei Einzelbaum, false bei Fläche
     */
    public boolean isSelectedGraphicEinzelbaum() {
        // Needs a selected or background graphic; with neither, getSelectedGraphic returns null
        // and this throws.
        Map<String, Object> attributes = getSelectedGraphic().getAttributes();
        return isGraphicEinzelbaum(attributes);
    }

    /**
     * Ueberschneidungs Check des ausgewaehlten Graphics mit einem Punkt.
     *
     * @return Ueberschneidet sich: true, wenn nicht false
     */
    public boolean intersects(Point mapPoint) {
        if (getSelectedGraphic() == null)
            return false;
        if (getSelectedGraphic().getGeometry() instanceof Point) {
            // The point is rebuilt in Web Mercator, and two points intersect only at the same
            // location, so this is true only when the tap lands exactly on the tree's coordinates.
            Point graphic_mapPoint = (Point) getSelectedGraphic().getGeometry();
            return GeometryEngine.intersects(
                    mapPoint,
                    new Point(graphic_mapPoint.getX(), graphic_mapPoint.getY(), SpatialReferences.getWebMercator()));
        } else if (getSelectedGraphic().getGeometry() instanceof Polygon) {
            Polygon polygon = (Polygon) getSelectedGraphic().getGeometry();
            // A point inside or on the area's boundary counts as a hit.
            boolean intersects = GeometryEngine.intersects(mapPoint, polygon);
            return intersects;
        }
        return false;
    }

    private Graphic getKronenDMGraphicByGUID(String guidBaum) {
        if (kronendms.getGraphics().size() > 0) {
            for (Graphic graphic : kronendms.getGraphics()) {
                if (graphic.getAttributes().get("GUID_Baum").toString().equals(guidBaum))
                    return graphic;
            }
        }
        return null;
    }

    /**
     * Stellt Kreise je nach Kronendurchmesser dar. Ob etwas angezeigt wird, haengt davon ab ob SHOWKRONENDM (boolean) auf true gesetzt wurde.
     */
    public void generateKronenDms() {
        try {
            // When rings are on, all of them are removed and rebuilt from the current trees while
            // the overlay is hidden; when off, they are only hidden and not removed.
            if (SHOWKRONENDM) {
                kronendms.setVisible(false);
                kronendms.getGraphics().clear();
                for (Graphic graphic : this.baeume.getGraphics()) {
                    addBuffer(graphic, false);
                }
            }
            kronendms.setVisible(SHOWKRONENDM);
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void addBuffer(Graphic graphic, boolean remove) {
        // Does nothing while rings are off.
        if (SHOWKRONENDM) {
            String guidBaum = graphic.getAttributes().get("GUID_Baum").toString();
            Graphic kronendmGraphic = null;
            // A missing or non-positive crown diameter gives no ring.
            double durchmesser = CUtil.makeObjectToDouble(graphic.getAttributes().get("Kronendurchmesser"));
            if (durchmesser > 0) {
                // The radius is half the diameter times the Web Mercator factor, so 10 m at 60
                // degrees latitude gives 5 * 2 = 10 map units; the graphic must be a Point.
                double scale = getWMScaleFactor((Point) graphic.getGeometry());
                Polygon polygon = GeometryEngine.buffer(graphic.getGeometry(), durchmesser / 2 * scale);
                SimpleFillSymbol symbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(RP.color(R.color.tree_green)),
                        new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, RP.color(R.color.tree_green), 2));

                kronendmGraphic = new Graphic(polygon, symbol);
                // Z-index 3 keeps rings below every tree marker.
                kronendmGraphic.setZIndex(3);
            }
            // With remove set the old ring goes first, so a diameter changed to zero leaves the
            // tree without a ring.
            if (remove) {
                Graphic oldRing = getKronenDMGraphicByGUID(guidBaum);
                if (oldRing != null) {
                    kronendms.getGraphics().remove(oldRing);
                }
            }
            if (kronendmGraphic != null) {
                kronendmGraphic.getAttributes().put("GUID_Baum", guidBaum);
                this.kronendms.getGraphics().add(kronendmGraphic);
            }
        }
    }

    private double getWMScaleFactor(Point point) {
        // Projects to WGS84 to get the latitude in degrees; the factor 1/cos of latitude is 1 at
        // the equator and about 1.556 at 50 degrees.
        Point latlon = new Point(point.getX(), point.getY(), SpatialReferences.getWebMercator());
        point = (Point) GeometryEngine.project(latlon, SpatialReferences.getWgs84());
        return 1 / Math.cos(((point.getY() / 180) * Math.PI));
    }

    /**
     * Statistik der Baeume, Flaechen, faelligen Kontrollen und Massnahmen
     *
     * @return Zaehler der Statistik
     */
    public int[] getTreeStatistics() {
        // The counters are assigned to their slots at the end; slot 0 holds all trees and areas
        // together.
        int[] result = new int[8];
        int bNr = 0;
        int bGr = 0;
        int bSu = 0;
        int bbNr = 0;
        int km = 0, ko = 0;

        List<Graphic> graphics = getGraphics();
        int bSg = graphics.size();
        // Due checks are counted in a separate pass over the same graphics.
        int btCount = getCountControlsBynKontrolleLabel();
        result[0] = bSg;
        for (Graphic graphic : graphics) {
            String guidBaum = graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString();
            if (kvs_guids.containsKey(guidBaum)) {
                if (!kvs_guids.get(guidBaum)) {
                    ko++;
                } else {
                    km++;
                }
            }
            if (baum_properties.containsKey(guidBaum)) {
                bbNr++;
            }
            if (isGraphicEinzelbaum(graphic.getAttributes())) {
                bNr++;
            } else {
                bGr++;
                // Adds up the tree-count attribute of each area via CUtil.getIntFromAttribute.
                bSu += CUtil.getIntFromAttribute(graphic.getAttributes().get(RP.string(R.string.baum_anzahl)));
            }
        }

        result[1] = bNr; // Einzelbäume
        result[2] = bGr; // Flächen
        result[3] = bSu; // Summe der Bäume nach Anzahl
        result[4] = btCount; // Kontrolle faellig
        result[5] = bbNr; // Baum Elemente mit Massnahme
        result[6] = km; // KVS-Bewertung nicht die erste
        result[7] = ko; // neu angelegt, noch ohne Kontrolle

        return result;
    }

    /**
     * Durchsucht die Baumindexliste nach einer freien Baumnummer
     *
     * @param startNumber = Startpunkt zum Suchen
     * @return freie Baumnummer
     */
    private Long getNextFreeBaumNr(int startNumber) {
        // if max already exceeded
        if (startNumber >= Integer.MAX_VALUE) {
            // A start of Integer.MAX_VALUE would overflow on the + 1, so null is returned.
            return null;
        }
        int freeNumber = startNumber + 1;
        long result = freeNumber;
        try {
            // The last entry of the sorted list is taken as the highest number; with an empty list
            // get(0) throws, the catch logs it and start + 1 is returned.
            int index = baumIndexItemList.size() > 0 ? baumIndexItemList.size() - 1 : baumIndexItemList.size();
            int maxNr = baumIndexItemList.get(index).baum_nr;
            // Scans upward from start + 1 for the first number without an entry; with numbers 1,
            // 2, 3 and 5, start 1 gives 4, start 4 reaches the maximum 5 and gives 6, and start 5
            // skips the loop and gives 6.
            for (; freeNumber < maxNr; freeNumber++) {
                if (searchBaumIndexByBaum_Nr(freeNumber) == -1) { // erste freie Nummer nach dem Startpunkt
                    result = freeNumber;
                    break;
                }
            }
            // The candidate reached the highest number, so the number after it is used.
            if (freeNumber == maxNr) {
                freeNumber++;
                result = freeNumber;
            }
            // With start -1 the first candidate is 0; if that is free, null is returned instead of
            // 0.
            if (startNumber == -1 && result == 0)
                return null;
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return result;
    }

    /**
     * Prueft, ob Einzelbaeume oder Flaechen in den GraphicsOverlays vorhanden sind.
     *
     * @return true Wenn alle Graphics > 0, false wenn alle Graphics 0
     */
    public boolean hasBaeume() {
        return baeume.getGraphics().size() > 0 || flaechen.getGraphics().size() > 0;
    }

    /**
     * true = Einzelbaum
     * false = Flaeche
     *
     * @param attributes von einem Graphic, um den Typ zu bestimmen
     * @return true wenn Einzelbaeume false bei Flaechen
     */
    public boolean isGraphicEinzelbaum(Map<String, Object> attributes) {
        // A missing category counts as not a single tree, and squares give false as well.
        if (attributes.containsKey(RP.string(R.string.id_baum_kategorie))) {
            return attributes.get(RP.string(R.string.id_baum_kategorie)).toString().equals("Einzelbaum");
        }
        return false;
    }

    /**
     * Create Polygon
     */
    public void create(Point mapPoint) {
        // The tap position is rebuilt in Web Mercator.
        Point graphicPoint = new Point(mapPoint.getX(), mapPoint.getY(), SpatialReferences.getWebMercator());

        // A null temporaryGraphic marks the first tap, and the builder starts with this point.
        if (temporaryGraphic == null) {

            PointCollection points = new PointCollection(SpatialReferences.getWebMercator());
            points.add(graphicPoint);
            polygonBuilder = new PolygonBuilder(points);

            // A pending tapped cross is reused as the polygon graphic; drawLatestGeometry replaces
            // its point geometry below.
            if (displayer.getGraphics().size() > 0) {
                temporaryGraphic = displayer.getGraphics().get(0);
                temporaryGraphic.setSymbol(getEditSymbol());
                displayer.getGraphics().clear();
            } else {
                // Create a graphic to display the polygon
                temporaryGraphic = new Graphic(polygonBuilder.toGeometry(), getEditSymbol());
            }
            // Z-index 2 within the edit overlay.
            temporaryGraphic.setZIndex(2);

            // Add the frame graphic to our user-drawn overlay
            // This path will move every time the user touches the screen
            overlay_polygon_edit.getGraphics().add(temporaryGraphic);

            // Put a little blinky circle at the location they touched to show
            // that the tap was actually recognized
            Graphic tempPointGraphic = new Graphic(graphicPoint, getCircle(true, 15));
            overlay_points.getGraphics().add(tempPointGraphic);
            drawLatestGeometry();

        } else {

            // If we already have a graphic, we'll add the new point to it
            addPointToEnd(graphicPoint);

            // Put a little blinky circle at the location they touched to show
            // that the tap was actually recognized
            Graphic tempPointGraphic = new Graphic(graphicPoint, getCircle(true, 15));
            overlay_points.getGraphics().add(tempPointGraphic);

            drawLatestGeometry();

            // More than two circles means at least three vertices, the fewest a polygon can be
            // saved with; undo is allowed from the second tap on.
            final int pointsSize = overlay_points.getGraphics().size();
            if (pointsSize > 2) {
                ((MainActivity) CContext.getContext()).setSaveable(true);
            }
            ((MainActivity) CContext.getContext()).setUndo(true);
        }
    }

    /**
     * Beendet das Anlegen eines Polygons; bei save wird die Flaeche gespeichert.
     *
     * @param save soll die Flaeche gespeichert werden
     */
    public void stopCreatingMode(boolean save) {
        // The drawn circles and the temporary polygon are removed whether or not the area is
        // saved.
        if (overlay_points != null) {
            temporaryGraphic = null;
            overlay_points.getGraphics().clear();
            overlay_polygon_edit.getGraphics().clear();
            if (save) {
                // GeometryEngine.simplify normalises the drawn ring before saving; insertArea then
                // sets the final symbol and z-index.
                Polygon polygonSimplified = GeometryEngine.simplify(polygonBuilder.toGeometry());
                Graphic graphic = new Graphic(polygonSimplified,
                        getSymbol(RP.color(R.color.tree_light_green), CSelectedBaum.Category.Baumgruppe));
                graphic.setZIndex(1);
                insertArea(graphic);
            }
            polygonBuilder = null;
        }
    }

    /**
     * Setzt, ob gerade ein Polygon erstellt wird.
     */
    public void setCreating(boolean isCreating) {
        this.isCreating = isCreating;
    }

    public boolean isInCreatingMode() {
        return isCreating;
    }

    /**
     * Anzeigen der Geometrie und auch der Eckpunkte zur weiteren Bearbeitung und Positionierung von Geometrie-Punkten.
     */
    public void showEditingPolygon() {
        // The selected graphic must be an area, since a tree's Point would fail the cast below.
        isEditing = true;
        displayer.getGraphics().clear();
        this.editingGraphic = getSelectedGraphic();
        Polygon polygon = (Polygon) editingGraphic.getGeometry();
        ImmutablePart part = polygon.getParts().get(0);
        PointCollection points = new PointCollection(new Part(part));

        // letzter Punkt entspricht dem ersten
        points.remove(points.size() - 1);
        for (int i = 0; i < points.size(); i++) {
            Graphic tempPointGraphic = new Graphic(points.get(i), getCircle(false, 15));
            overlay_points.getGraphics().add(tempPointGraphic);
        }
        polygonBuilder = new PolygonBuilder(points);
        // Fills overlay_points with corners at even indexes and the midpoint of each edge at odd
        // indexes.
        addMovingPoints();
        // The original area is hidden while its copy is edited; stopEditMode shows it again.
        editingGraphic.setVisible(false);
        // Create a graphic to display the polygon
        temporaryGraphic = new Graphic(polygonBuilder.toGeometry(), getEditSymbol());
        temporaryGraphic.setZIndex(2);
        // Add the frame graphic to our user-drawn overlay
        // This path will move every time the user touches the screen
        overlay_polygon_edit.getGraphics().add(temporaryGraphic);
    }

    public void findMovingPoint(final MotionEvent motionEvent) {
        // The touch position in screen pixels, as the identify call expects.
        android.graphics.Point screenPoint = new android.graphics.Point(Math.round(motionEvent.getX()), Math.round(motionEvent.getY()));
        // We'll consider only the very first result
        final int maxResults = 1;
        // Identifies within 10 pixels, on the circles only, with at most one result.
        final ListenableFuture<IdentifyGraphicsOverlayResult> identifyFuture = ((MainActivity) CContext.getContext()).mMapView.
                identifyGraphicsOverlayAsync(overlay_points, screenPoint, 10, false, maxResults);

        // Add a listener to the future
        identifyFuture.addDoneListener(() -> {
            try {
                // Runs when the identify finishes, after this method has returned, and tells the
                // touch listener whether a circle was hit.
                IdentifyGraphicsOverlayResult result = identifyFuture.get();
                List<Graphic> graphics = result.getGraphics();
                if (graphics.size() > 0) {
                    ((IdentifyGraphicsOverlayTouchListener) ((MainActivity) CContext.getContext()).mMapView
                            .getOnTouchListener()).setGraphicFound(true);
                    currentMoving = graphics.get(0);
                    currentMoving.setSymbol(getCircle(true, 15));
                    // The previously released circle goes back to grey, large for corners and
                    // small for midpoints.
                    if (oldMoving != null) {
                        if (!currentMoving.equals(oldMoving)) { // avoid setting symbol if same graphic
                            if (oldMoving.getAttributes().containsKey("isCorner")) {
                                oldMoving.setSymbol(getCircle(false, 15));
                            } else {
                                oldMoving.setSymbol(getCircle(false, 10));
                            }
                        }
                    }
                    // Deleting is offered only above six circles, that is more than three corners
                    // with their midpoints, and only for a corner.
                    int size = overlay_points.getGraphics().size();
                    if (size > 6)
                        ((MainActivity) CContext.getContext()).setDeleteCorner(currentMoving.getAttributes().containsKey("isCorner"));
                    else
                        ((MainActivity) CContext.getContext()).setDeleteCorner(false);
                } else {
                    ((IdentifyGraphicsOverlayTouchListener) ((MainActivity) CContext.getContext()).mMapView
                            .getOnTouchListener()).setGraphicFound(false);
                }
            } catch (InterruptedException | ExecutionException e) {
                ExceptionController.logException(e);
            }
        });
    }

    /**
     * Positioniert die Geometrie-Punkte neu, nachdem sie an eine andere Position gezogen wurden. Danach wird ein Neuzeichnen der Geometrie vorgenommen.
     *
     * @param motionEvent Touch-Ereignis
     */
    public void moveCornerPosition(MotionEvent motionEvent) {
        // Lifting the finger ends the drag: index_poly is reset for the next drag, and the circle
        // is kept in oldMoving for deleteCorner.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            index_poly = -1;
            oldMoving = currentMoving;
            currentMoving = null;
        }
        if (currentMoving != null) {
            try {
                currentMoving.setSymbol(getCircle(true, 15));
                // Circle positions are read in overlay order; the moved circle is found by its
                // location and put back at the same index with the new location.
                PointCollection pointCollection = new PointCollection(SpatialReferences.getWebMercator());
                PointCollection collection_polygon = new PointCollection(new Part(polygonBuilder.getParts().get(0)));
                for (Graphic graphic : overlay_points.getGraphics()) {
                    pointCollection.add((Point) graphic.getGeometry());
                }
                // Part 0 is emptied here and refilled from collection_polygon further down.
                polygonBuilder.getParts().get(0).clear();
                int index = pointCollection.indexOf(currentMoving.getGeometry().getExtent().getCenter());
                overlay_points.getGraphics().remove(index);
                pointCollection.remove(index);
                currentMoving.setGeometry(CUtil.mapPointFrom(motionEvent));
                pointCollection.add(index, (Point) currentMoving.getGeometry());
                overlay_points.getGraphics().add(index, currentMoving);
                // On the first move event of a drag, index_poly is derived once from the circle
                // index and the vertex is placed; later events only replace that vertex.
                if (index_poly == -1) {
                    // Index im Polygon aus dem Index der Punktliste ableiten
                    index_poly = index / 2;
                    index_poly += index + 1 % 2 != 0 ? 1 : 0;
                    if (index_poly == 0) index_poly = 1;
                    else if (index_poly < 0) index_poly = collection_polygon.size() - 1;

                    // if selectedPoint is border point
                    if (overlay_points.getGraphics().get(index).getAttributes().containsKey("isCorner")) {
                        // For a corner, the vertex one below is removed and the new position takes
                        // its place; for a midpoint nothing is removed, so a new vertex is
                        // inserted.
                        index_poly = index_poly - 1;
                        collection_polygon.remove(index_poly);
                    }

                    if (collection_polygon.size() == index_poly) {
                        collection_polygon.add((Point) currentMoving.getGeometry());
                    } else {
                        collection_polygon.add(index_poly, (Point) currentMoving.getGeometry());
                    }

                } else {
                    // Later events replace the vertex at index_poly while it is in range.
                    if (index_poly < collection_polygon.size() && index_poly >= 0) {
                        // Update the position of the point in the digitized graphic
                        collection_polygon.remove(index_poly);
                        collection_polygon.add(index_poly, (Point) currentMoving.getGeometry());
                    }
                    int size = overlay_points.getGraphics().size();
                    if (size > 6)
                        ((MainActivity) CContext.getContext()).setDeleteCorner(currentMoving.getAttributes().containsKey("isCorner"));
                    else
                        ((MainActivity) CContext.getContext()).setDeleteCorner(false);
                }
                polygonBuilder.addPointsToPart(0, collection_polygon);

                temporaryGraphic.setGeometry(polygonBuilder.toGeometry());
                // The neighbouring midpoints follow the moved circle, and a dragged midpoint
                // becomes a corner with two new midpoints.
                addTwoMovingPoints();
                if (overlay_polygon_edit.getGraphics().size() == 0)
                    overlay_polygon_edit.getGraphics().add(temporaryGraphic);

                // Check if a geometry can be stored
                int size = polygonBuilder.toGeometry().getParts().get(0).size();
                // Saving is enabled once the ring has more than two vertices.
                if (size > 2) {
                    ((EditOrDeleteGraphicFragment) ((MainActivity) CContext.getContext()).getSupportFragmentManager().findFragmentByTag("editordelete")).setSpeichernEnabled();
                }
            }
            catch (Exception e) {
                ExceptionController.logException(e);
            }
        }
    }

    /**
     * Loescht einzelne Eckpunkte und zeichnet die Geometrie neu
     */
    public void deleteCorner() {
        // Needs a circle released by moveCornerPosition; every vertex at that location is dropped,
        // and the corners and midpoints are rebuilt.
        if (oldMoving != null) {
            PointCollection pointCollection = new PointCollection(SpatialReferences.getWebMercator());
            for (int i = 0; i < polygonBuilder.toGeometry().getParts().get(0).size(); i++) {
                Point point = (Point) polygonBuilder.toGeometry().getParts().get(0).getPoint(i);
                if (!point.equals((Point) oldMoving.getGeometry())) {
                    pointCollection.add(point);
                }
            }
            polygonBuilder.getParts().get(0).clear();
            polygonBuilder.addPointsToPart(0, pointCollection);
            addMovingPoints();
            temporaryGraphic.setGeometry(polygonBuilder.toGeometry());

            if (overlay_polygon_edit.getGraphics().size() == 0)
                overlay_polygon_edit.getGraphics().add(temporaryGraphic);

            ((MainActivity) CContext.getContext()).setDeleteCorner(false);
            ((EditOrDeleteGraphicFragment) ((MainActivity) CContext.getContext()).getSupportFragmentManager().findFragmentByTag("editordelete")).setSpeichernEnabled();
        }
    }

    /**
     * Beendet die Bearbeitung eines Polygons. Je nachdem wird auch ein Update der Geometrie ausgefuehrt.
     *
     * @param shouldSave soll die Geometrie gespeichert werden
     */
    public void stopEditMode(boolean shouldSave) {
        // Resets the editing state; with shouldSave, the builder's polygon is written to the area
        // and the database together with the symptom and species lists held by CSelectedBaum.
        if (overlay_points != null) {
            isEditing = false;
            temporaryGraphic = null;
            currentMoving = null;
            overlay_points.getGraphics().clear();
            overlay_polygon_edit.getGraphics().clear();

            if (shouldSave) {
                // The geometry must be set first, since updateGeometryArea reads it from
                // editingGraphic.
                editingGraphic.setGeometry(polygonBuilder.toGeometry());
                updateGeometryArea(
                        CSelectedBaum.getInstance().getListe_Symptome_Gruppe(),
                        CSelectedBaum.getInstance().getListe_Arten()
                );
            }
            polygonBuilder = null;
            // The area is shown again whether or not it was saved.
            if (editingGraphic != null) {
                editingGraphic.setVisible(true);
            }
        }
    }

    /**
     * Gibt zurueck, ob gerade ein Polygon bearbeitet wird.
     *
     * @return true im Bearbeitungsmodus
     */
    public boolean isInEditMode() {
        return isEditing;
    }

    /**
     * Fuegt die Eckpunkte zur Geometrie hinzu
     *
     * @param newPoint neuer Eckpunkt
     */
    private void addPointToEnd(Point newPoint) {
        polygonBuilder.getParts().get(0).addPoint(newPoint);
    }

    /**
     * The last circle is highlighted red, marking the most recent vertex.
     */
    private void drawLatestGeometry() {
        temporaryGraphic.setGeometry(polygonBuilder.toGeometry());
        setCurrentCircleRed(overlay_points.getGraphics().size() - 1);
    }

    /**
     * Entfernt den zuletzt gesetzten Punkt beim Anlegen des Polygons
     */
    public void undo() {
        // Only while drawing: removes the last vertex and its circle, then redraws.
        if (isCreating) {
            if (polygonBuilder.getParts().isEmpty()) {
                ((MainActivity) CContext.getContext()).setSaveable(false);
            } else {
                int pointsSize = polygonBuilder.getParts().get(0).size();
                if (pointsSize > 0) {
                    polygonBuilder.getParts().get(0).remove(pointsSize - 1);
                    overlay_points.getGraphics().remove(overlay_points.getGraphics().size() - 1);
                    drawLatestGeometry();
                    // If at most two vertices existed before the removal, saving is switched off.
                    if (pointsSize <= 2) {
                        if (pointsSize == 1) {
                            polygonBuilder.addPoint((Point) overlay_points.getGraphics().get(0).getGeometry());
                            ((MainActivity) CContext.getContext()).setUndo(false);
                        }
                        ((MainActivity) CContext.getContext()).setSaveable(false);
                    }
                }
            }
        }
    }

    private void addMovingPoints() {
        overlay_points.getGraphics().clear();
        // Corner i is added, then the midpoint of edge i, giving corners the even indexes and
        // midpoints the odd ones; edge i runs from corner i to the next, and the last edge runs
        // back to the first.
        ImmutablePart part = polygonBuilder.toGeometry().getParts().get(0);
        PolylineBuilder polylineBuilder = new PolylineBuilder(polygonBuilder.toPolyline());
        for (int i = 0; i < part.size(); i++) {
            Point graphic_mapPoint = (Point) part.getPoint(i);
            SimpleMarkerSymbol cornerSymbol = getCircle(false, 15);
            Graphic cornerGraphic = new Graphic(graphic_mapPoint, cornerSymbol);
            // isCorner tells corners from midpoints in findMovingPoint, setCurrentCircleRed and
            // addTwoMovingPoints.
            cornerGraphic.getAttributes().put("isCorner", true);
            overlay_points.getGraphics().add(cornerGraphic);
            Point pointMiddle = getMiddlePoint(polylineBuilder.toGeometry().getParts().get(0).get(i).getStartPoint(),
                    polylineBuilder.toGeometry().getParts().get(0).get(i).getEndPoint());
            overlay_points.getGraphics().add(new Graphic(pointMiddle, getCircle(false, 10)));
        }
    }

    /**
     * Aktualisiert die Mittelpunkte neben dem verschobenen Punkt bzw. fuegt neue hinzu, wenn ein Mittelpunkt zum Eckpunkt wird.
     */
    private void addTwoMovingPoints() {
        ListenableList<Graphic> pointsGraphics = overlay_points.getGraphics();
        // Finds the moved circle by its location; for a corner, its two adjacent midpoints are
        // recomputed from the corners two places away, wrapping at both ends.
        for (int i = 0; i < pointsGraphics.size(); i++) {
            Point end_mapPoint = (Point) pointsGraphics.get(i).getGeometry();
            Point center_mapPoint = (Point) currentMoving.getGeometry();
            if (end_mapPoint.equals(center_mapPoint)) {
                if (currentMoving.getAttributes().containsKey("isCorner")) {
                    // First corner: the next corner is at index 2 and the last corner at size - 2,
                    // so the midpoints at 1 and at the last index are moved.
                    if (i == 0) {
                        Point start_mapPoint = (Point) overlay_points.getGraphics().get(2).getGeometry();
                        Point end2_mapPoint = (Point) overlay_points.getGraphics().get(pointsGraphics.size() - 2).getGeometry();
                        Point centerStart_mapPoint = getMiddlePoint(start_mapPoint, center_mapPoint);
                        Point centerEnd_mapPoint = getMiddlePoint(center_mapPoint, end2_mapPoint);
                        overlay_points.getGraphics().get(1).setGeometry(centerStart_mapPoint);
                        overlay_points.getGraphics().get(pointsGraphics.size() - 1).setGeometry(centerEnd_mapPoint);
                    } else if (i == pointsGraphics.size() - 2) {
                        // Last corner: the following corner is the one at index 0.
                        Point start_mapPoint = (Point) overlay_points.getGraphics().get(i - 2).getGeometry();
                        Point end2_mapPoint = (Point) overlay_points.getGraphics().get(0).getGeometry();
                        Point centerStart_mapPoint = getMiddlePoint(start_mapPoint, center_mapPoint);
                        Point centerEnd_mapPoint = getMiddlePoint(center_mapPoint, end2_mapPoint);
                        overlay_points.getGraphics().get(i - 1).setGeometry(centerStart_mapPoint);
                        overlay_points.getGraphics().get(i + 1).setGeometry(centerEnd_mapPoint);
                    } else {
                        Point start_mapPoint = (Point) overlay_points.getGraphics().get(i - 2).getGeometry();
                        Point end2_mapPoint = (Point) overlay_points.getGraphics().get(i + 2).getGeometry();
                        Point centerStart_mapPoint = getMiddlePoint(start_mapPoint, center_mapPoint);
                        Point centerEnd_mapPoint = getMiddlePoint(center_mapPoint, end2_mapPoint);
                        overlay_points.getGraphics().get(i - 1).setGeometry(centerStart_mapPoint);
                        overlay_points.getGraphics().get(i + 1).setGeometry(centerEnd_mapPoint);
                    }

                } else {
                    // Moving (non-corner) Point surrounded by points which are the lines
                    // Check if it is the last entry (close polygon)
                    if (i == pointsGraphics.size() - 1) {
                        // For a dragged midpoint, two new midpoints are inserted, one between it
                        // and each neighbour.
                        Point start_mapPoint = (Point) overlay_points.getGraphics().get(i - 1).getGeometry();
                        Point end2_mapPoint = (Point) overlay_points.getGraphics().get(0).getGeometry();
                        Point centerStart_mapPoint = getMiddlePoint(start_mapPoint, center_mapPoint);
                        Point centerEnd_mapPoint = getMiddlePoint(center_mapPoint, end2_mapPoint);
                        overlay_points.getGraphics().add(i, new Graphic(centerStart_mapPoint, getCircle(false, 10)));
                        overlay_points.getGraphics().add(new Graphic(centerEnd_mapPoint, getCircle(false, 10)));
                    } else {
                        Point start_mapPoint = (Point) overlay_points.getGraphics().get(i - 1).getGeometry();
                        Point end2_mapPoint = (Point) overlay_points.getGraphics().get(i + 1).getGeometry();
                        Point centerStart_mapPoint = getMiddlePoint(start_mapPoint, center_mapPoint);
                        Point centerEnd_mapPoint = getMiddlePoint(center_mapPoint, end2_mapPoint);
                        overlay_points.getGraphics().add(i, new Graphic(centerStart_mapPoint, getCircle(false, 10)));
                        overlay_points.getGraphics().add(i + 2, new Graphic(centerEnd_mapPoint, getCircle(false, 10)));
                    }
                    // From here on it is treated as a corner.
                    currentMoving.getAttributes().put("isCorner", true);
                }
            }
        }
    }

    private void setCurrentCircleRed(int position) {
        ListenableList<Graphic> graphics = overlay_points.getGraphics();
        // A position of -1 highlights nothing.
        for (int i = 0; i < graphics.size(); i++) {
            Graphic graphic = graphics.get(i);
            if (i == position) {
                graphic.setSymbol(getCircle(true, 15));
            } else if (graphic.getAttributes().containsKey("isCorner")) {
                graphic.setSymbol(getCircle(false, 15));
            } else {
                graphic.setSymbol(getCircle(false, 10));
            }
        }
    }

    /**
     * Symbol des Polygons waehrend des Anlegens und Bearbeitens.
     */
    private SimpleFillSymbol getEditSymbol() {
        SimpleLineSymbol outlineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
                RP.color(R.color.colorPrimaryDark), 2);
        // Fixed translucent green fill, alpha 100 of 255, with a dark primary outline.
        return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(100, 112, 173, 71), outlineSymbol);
    }

    /**
     * Darstellung eines Kreises auf der MapView. Je nachdem wie die boolean gesetzt ist, wird die Farbe veraendert (auch anhand der Groesse).
     *
     * @param active ist die Farbe (Rot/Grau)
     * @param size   Groesse des Kreissymbols
     */
    private SimpleMarkerSymbol getCircle(boolean active, int size) {
        SimpleMarkerSymbol red;
        // Active circles are red, inactive ones grey; both have a white outline.
        if (active) {
            red = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, RP.color(R.color.tree_red), size);
        } else {
            red = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.GRAY, size);
        }
        red.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
        return red;
    }

    /**
     * Geometrische Hilfsmethode.
     *
     * @param point1 erster Punkt
     * @param point2 zweiter Punkt
     * @return Mittelpunkt der beiden Punkte
     */
    private Point getMiddlePoint(Point point1, Point point2) {
        // Plain average of map coordinates, so (0,0) and (10,4) give (5,2).
        double middleX = (point1.getX() + point2.getX()) / 2;
        double middleY = (point1.getY() + point2.getY()) / 2;
        return new Point(middleX, middleY, SpatialReferences.getWebMercator());
    }

    /**
     * The filters select the colour rule: none, next check date, highest measure urgency or KVS
     * rating.
     */
    public enum FILTER {
        NO_FILTER,
        KONTROLLDATUM,
        MASSNAHME,
        KVS
    }
}
