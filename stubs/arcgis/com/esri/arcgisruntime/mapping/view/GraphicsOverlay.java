// Stand-in for the ArcGIS Runtime SDK class GraphicsOverlay.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.util.ListenableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphicsOverlay {

    public enum RenderingMode { DYNAMIC, STATIC }

    static final class SyncList<E> extends CopyOnWriteArrayList<E> implements ListenableList<E> {
    }

    private final ListenableList<Graphic> graphics = new SyncList<>();
    private final ListenableList<LabelDefinition> labelDefinitions = new SyncList<>();
    private final RenderingMode renderingMode;
    private volatile boolean visible = true;
    private volatile boolean labelsEnabled;
    private volatile double minScale;
    private volatile double maxScale;

    public GraphicsOverlay() {
        this(RenderingMode.DYNAMIC);
    }

    /**
     * The mode is stored but never used, while ArcGIS Runtime draws static and dynamic overlays
     * differently.
     */
    public GraphicsOverlay(RenderingMode renderingMode) {
        this.renderingMode = renderingMode;
    }

    public ListenableList<Graphic> getGraphics() {
        return graphics;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    // Shown at a scale between minScale (zoomed out) and maxScale (zoomed in); 0 is no limit.
    boolean isShownAt(double scale) {
        return visible && (minScale <= 0 || scale <= minScale) && (maxScale <= 0 || scale >= maxScale);
    }

    public List<Graphic> getSelectedGraphics() {
        List<Graphic> selected = new ArrayList<>();
        for (Graphic graphic : graphics)
            if (graphic.selected)
                selected.add(graphic);
        return selected;
    }

    public void clearSelection() {
        for (Graphic graphic : graphics)
            graphic.selected = false;
    }

    public ListenableList<LabelDefinition> getLabelDefinitions() {
        return labelDefinitions;
    }

    /**
     * Only stored; nothing is drawn, so no labels ever appear, unlike ArcGIS Runtime.
     */
    public void setLabelsEnabled(boolean labelsEnabled) {
        this.labelsEnabled = labelsEnabled;
    }
}
