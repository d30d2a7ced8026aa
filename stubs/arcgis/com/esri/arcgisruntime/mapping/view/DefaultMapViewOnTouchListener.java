// Stand-in for the ArcGIS Runtime SDK class DefaultMapViewOnTouchListener.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.esri.arcgisruntime.mapping.Viewpoint;

// Feeds touches to Android's gesture detectors; dragging pans and pinching zooms the MapView.
public class DefaultMapViewOnTouchListener implements View.OnTouchListener, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    private final MapView mapView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
        this.mapView = mapView;
        gestureDetector = new GestureDetector(context, this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
        moveTo(mapView.getWidth() / 2f + distanceX, mapView.getHeight() / 2f + distanceY, mapView.getMapScale());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * A fling stops the map at once in this stub, while ArcGIS Runtime keeps it gliding.
     */
    @Override
    public boolean onFling(MotionEvent first, MotionEvent event, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    /**
     * A double tap does nothing here, while ArcGIS Runtime zooms in.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    /**
     * Pinching only zooms here; in ArcGIS Runtime a two-finger twist can also rotate the map.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        moveTo(mapView.getWidth() / 2f, mapView.getHeight() / 2f, mapView.getMapScale() / detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    private void moveTo(float x, float y, double scale) {
        mapView.setViewpointAsync(new Viewpoint(mapView.screenToLocation(new android.graphics.Point(Math.round(x), Math.round(y))), scale));
    }
}
