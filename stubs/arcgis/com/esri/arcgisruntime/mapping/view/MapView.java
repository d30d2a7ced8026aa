// Stand-in for the ArcGIS Runtime SDK class MapView.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.util.ListenableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Keeps the view state (Web Mercator centre, scale, rotation) and answers identify; draws no map.
public class MapView extends View {

    // Scale of the whole world in one 256-pixel tile at 96 dpi.
    private static final double WORLD_SCALE = 591657527.591555;
    private static final double METERS_PER_INCH = 0.0254;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ListenableList<GraphicsOverlay> graphicsOverlays = new GraphicsOverlay.SyncList<>();
    private final List<MapScaleChangedListener> scaleListeners = new CopyOnWriteArrayList<>();
    private final List<MapRotationChangedListener> rotationListeners = new CopyOnWriteArrayList<>();
    private final SelectionProperties selectionProperties = new SelectionProperties();
    private final LocationDisplay locationDisplay = new LocationDisplay();
    private volatile ArcGISMap map;
    private volatile Viewpoint viewpoint;
    private volatile double centerX;
    private volatile double centerY;
    private volatile double mapScale = WORLD_SCALE;
    private volatile double mapRotation;
    private OnTouchListener onTouchListener;

    public MapView(Context context) {
        super(context);
        setOnTouchListener(new DefaultMapViewOnTouchListener(context, this));
    }

    public void setMap(ArcGISMap map) {
        this.map = map;
        if (map != null)
            map.loadAsync();
    }

    /**
     * Does nothing here, while ArcGIS Runtime resumes drawing the map.
     */
    public void resume() {
    }

    /**
     * Does nothing here, while ArcGIS Runtime pauses drawing the map.
     */
    public void pause() {
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        onTouchListener = listener;
        super.setOnTouchListener(listener);
    }

    public OnTouchListener getOnTouchListener() {
        return onTouchListener;
    }

    public ListenableList<GraphicsOverlay> getGraphicsOverlays() {
        return graphicsOverlays;
    }

    public SelectionProperties getSelectionProperties() {
        return selectionProperties;
    }

    public LocationDisplay getLocationDisplay() {
        return locationDisplay;
    }

    public void addMapScaleChangedListener(MapScaleChangedListener listener) {
        scaleListeners.add(listener);
    }

    public void addMapRotationChangedListener(MapRotationChangedListener listener) {
        rotationListeners.add(listener);
    }

    public double getMapScale() {
        return mapScale;
    }

    public double getMapRotation() {
        return mapRotation;
    }

    /**
     * Turns at once and completes with true, while ArcGIS Runtime animates the turn and completes
     * when it ends.
     */
    public ListenableFuture<Boolean> setViewpointRotationAsync(double angle) {
        if (angle != mapRotation) {
            mapRotation = angle;
            MapRotationChangedEvent event = new MapRotationChangedEvent(this);
            for (MapRotationChangedListener listener : rotationListeners)
                mainHandler.post(() -> listener.mapRotationChanged(event));
        }
        return ListenableFuture.completed(true);
    }

    /**
     * Jumps at once and completes with true, while ArcGIS Runtime animates the move and completes
     * when it ends.
     */
    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) {
        this.viewpoint = viewpoint;
        applyViewpoint();
        return ListenableFuture.completed(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyViewpoint();
    }

    // A viewpoint without a scale fits its extent once the view has a size.
    private void applyViewpoint() {
        Viewpoint vp = viewpoint;
        if (vp == null || vp.getTargetGeometry() == null)
            return;
        Envelope extent = GeometryEngine.project(vp.getTargetGeometry(), SpatialReferences.getWebMercator()).getExtent();
        centerX = extent.getCenter().getX();
        centerY = extent.getCenter().getY();
        double scale = vp.getTargetScale();
        double width = extent.getXMax() - extent.getXMin(), height = extent.getYMax() - extent.getYMin();
        if (Double.isNaN(scale) && getWidth() > 0 && getHeight() > 0 && (width > 0 || height > 0))
            scale = Math.max(width / getWidth(), height / getHeight()) * dpi() / METERS_PER_INCH;
        if (scale > 0 && scale != mapScale) {
            mapScale = scale;
            MapScaleChangedEvent event = new MapScaleChangedEvent(this);
            for (MapScaleChangedListener listener : scaleListeners)
                mainHandler.post(() -> listener.mapScaleChanged(event));
        }
    }

    private double dpi() {
        return Math.max(1, getResources().getDisplayMetrics().densityDpi);
    }

    private double resolution() {
        return mapScale * METERS_PER_INCH / dpi();
    }

    public Point screenToLocation(android.graphics.Point screen) {
        double r = Math.toRadians(mapRotation), res = resolution();
        double dx = (screen.x - getWidth() / 2.0) * res, dy = (getHeight() / 2.0 - screen.y) * res;
        return new Point(centerX + dx * Math.cos(r) + dy * Math.sin(r), centerY - dx * Math.sin(r) + dy * Math.cos(r),
                SpatialReferences.getWebMercator());
    }

    public android.graphics.Point locationToScreen(Point location) {
        double r = Math.toRadians(mapRotation), res = resolution();
        double mx = (location.getX() - centerX) / res, my = (location.getY() - centerY) / res;
        return new android.graphics.Point((int) Math.round(getWidth() / 2.0 + mx * Math.cos(r) - my * Math.sin(r)),
                (int) Math.round(getHeight() / 2.0 - (mx * Math.sin(r) + my * Math.cos(r))));
    }

    public Polygon getVisibleArea() {
        SpatialReference webMercator = SpatialReferences.getWebMercator();
        PointCollection corners = new PointCollection(webMercator);
        corners.add(screenToLocation(new android.graphics.Point(0, 0)));
        corners.add(screenToLocation(new android.graphics.Point(getWidth(), 0)));
        corners.add(screenToLocation(new android.graphics.Point(getWidth(), getHeight())));
        corners.add(screenToLocation(new android.graphics.Point(0, getHeight())));
        return new Polygon(corners, webMercator);
    }

    public ListenableFuture<IdentifyGraphicsOverlayResult> identifyGraphicsOverlayAsync(GraphicsOverlay overlay,
            android.graphics.Point screenPoint, double tolerance, boolean returnPopupsOnly, int maximumResults) {
        // returnPopupsOnly is ignored here, so graphics come back even when it is true, unlike
        // ArcGIS Runtime.
        return ListenableFuture.completed(new IdentifyGraphicsOverlayResult(identify(overlay, screenPoint, tolerance, maximumResults)));
    }

    // Overlays with a hit, topmost overlay first.
    public ListenableFuture<List<IdentifyGraphicsOverlayResult>> identifyGraphicsOverlaysAsync(android.graphics.Point screenPoint,
            double tolerance, boolean returnPopupsOnly, int maximumResultsPerOverlay) {
        List<IdentifyGraphicsOverlayResult> results = new ArrayList<>();
        List<GraphicsOverlay> overlays = new ArrayList<>(graphicsOverlays);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            List<Graphic> hits = identify(overlays.get(i), screenPoint, tolerance, maximumResultsPerOverlay);
            if (!hits.isEmpty())
                results.add(new IdentifyGraphicsOverlayResult(hits));
        }
        return ListenableFuture.completed(results);
    }

    // Tolerance and marker size are in dp; the topmost graphic (highest z-index, then last added) comes first.
    private List<Graphic> identify(GraphicsOverlay overlay, android.graphics.Point screenPoint, double tolerance, int maximumResults) {
        List<Graphic> hits = new ArrayList<>();
        if (!overlay.isShownAt(mapScale))
            return hits;
        Point location = screenToLocation(screenPoint);
        double mapUnitsPerDp = resolution() * getResources().getDisplayMetrics().density;
        List<Graphic> graphics = new ArrayList<>(overlay.getGraphics());
        for (int i = graphics.size() - 1; i >= 0; i--) {
            Graphic graphic = graphics.get(i);
            if (!graphic.visible || graphic.geometry == null)
                continue;
            double reach = tolerance;
            // Only a marker's size widens the hit area; line widths and other symbols are not
            // counted, while ArcGIS Runtime tests against the drawn symbol.
            if (graphic.symbol instanceof SimpleMarkerSymbol)
                reach += ((SimpleMarkerSymbol) graphic.symbol).getSize() / 2;
            if (GeometryEngine.distanceBetween(location, graphic.geometry) <= reach * mapUnitsPerDp)
                hits.add(graphic);
        }
        hits.sort((a, b) -> Integer.compare(b.zIndex, a.zIndex));
        return maximumResults > 0 && hits.size() > maximumResults ? new ArrayList<>(hits.subList(0, maximumResults)) : hits;
    }
}
