// Stand-in for the ArcGIS Runtime SDK class LocationDisplay.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.location.LocationDataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// No location source is attached, so no position is ever reported.
public class LocationDisplay {

    public enum AutoPanMode { OFF, RECENTER, NAVIGATION, COMPASS_NAVIGATION }

    public interface LocationChangedListener {

        void onLocationChanged(LocationChangedEvent event);
    }

    public static class LocationChangedEvent {

        private final LocationDataSource.Location location;

        public LocationChangedEvent(LocationDataSource.Location location) {
            this.location = location;
        }

        public LocationDataSource.Location getLocation() {
            return location;
        }
    }

    private final List<LocationChangedListener> listeners = new CopyOnWriteArrayList<>();
    private volatile AutoPanMode autoPanMode = AutoPanMode.OFF;
    private volatile boolean started;

    /**
     * Only stored; the view never pans to follow a position, unlike ArcGIS Runtime.
     */
    public void setAutoPanMode(AutoPanMode autoPanMode) {
        this.autoPanMode = autoPanMode;
    }

    public void addLocationChangedListener(LocationChangedListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void startAsync() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
