/*
 * Routes map touch gestures to MainActivity according to two mode flags set by its owner. In
 * creating mode, single taps and long presses start creation. In editing mode, a press-down calls
 * findMovingPoint, and later move or up events go to moveCornerPosition while graphicFound is set
 * through setGraphicFound. Otherwise, taps and long presses go to the map click handlers. Every
 * handler reaches MainActivity through CContext, so that context must be a MainActivity whenever a
 * gesture arrives.
 */
package com.evnoren.arbokatapp.listener;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.model.CurrentUser;

public class IdentifyGraphicsOverlayTouchListener extends DefaultMapViewOnTouchListener {

    private boolean isInCreatingMode = false;
    private boolean isInEditingMode = false;
    private boolean graphicFound;

    public IdentifyGraphicsOverlayTouchListener(Context context, MapView mapView) {
        super(context, mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

        if (isInCreatingMode) {
            ((MainActivity) CContext.getContext()).startCreating(motionEvent);
        } else if (!isInEditingMode) {
            ((MainActivity) CContext.getContext()).handleSingleMapClick(new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
        }

        // Returning true consumes every confirmed tap, including taps in editing mode where
        // nothing is done, and the inherited single-tap handling is never called.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        // The inherited long-press handling runs first in every mode, before the mode checks.
        super.onLongPress(motionEvent);

        if (isInCreatingMode) {
            ((MainActivity) CContext.getContext()).startCreating(motionEvent);
        } else {

            // Outside creating mode a cancelled gesture is dropped; in creating mode creation
            // starts without this check.
            if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                return;
            }

            // isInCreatingMode is already false in this branch, so a long press reaches
            // handleMapLongClick only when editing mode is off and CurrentUser reports an editor
            // or Pflege user.
            if (!isInCreatingMode && !isInEditingMode && CurrentUser.getInstance().isEditorOrPflegeUser()) {
                ((MainActivity) CContext.getContext()).handleMapLongClick(motionEvent, new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
            }

        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        super.onScaleEnd(scaleGestureDetector);
    }

    /**
     * Verschieben von Ecken
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only up and move events are intercepted, and only while graphicFound is true; they then
        // skip the inherited panning. Down and all other actions always fall through to the
        // inherited handler.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:

                if (graphicFound) {
                    ((MainActivity) CContext.getContext()).moveCornerPosition(motionEvent);
                    return true;
                }
        }

        return super.onTouch(view, motionEvent);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // In editing mode the down event is consumed after findMovingPoint and is never passed to
        // the inherited handler.
        if (isInEditingMode) {
            ((MainActivity) CContext.getContext()).graphicsOverlay.findMovingPoint(event);
        } else {
            return super.onDown(event);
        }
        return true;
    }

    // Setter
    public void setGraphicFound(boolean graphicFound) {
        this.graphicFound = graphicFound;
    }

    public void setInCreatingMode(boolean inCreatingMode) {
        isInCreatingMode = inCreatingMode;
    }

    public void setInEditingMode(boolean inEditingMode) {
        isInEditingMode = inEditingMode;

        // Turning editing off resets graphicFound, so later move or up events are no longer sent
        // to moveCornerPosition; turning it on leaves graphicFound unchanged.
        if (!isInEditingMode) {
            graphicFound = false;
        }
    }
}
