// Stand-in for the ArcGIS Runtime SDK class LocationDataSource.
package com.esri.arcgisruntime.location;

import com.esri.arcgisruntime.geometry.Point;

public abstract class LocationDataSource {

    /**
     * Position only, without the SDK's accuracy and time.
     */
    public static class Location {

        private final Point position;

        public Location(Point position) {
            this.position = position;
        }

        public Point getPosition() {
            return position;
        }
    }
}
