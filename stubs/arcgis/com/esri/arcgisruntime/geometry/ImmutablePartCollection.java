// Stand-in for the ArcGIS Runtime SDK class ImmutablePartCollection.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.List;

public final class ImmutablePartCollection extends AbstractList<ImmutablePart> {

    private final List<List<Point>> parts;
    private final boolean closed;

    ImmutablePartCollection(List<List<Point>> parts, boolean closed) {
        this.parts = parts;
        this.closed = closed;
    }

    @Override
    public ImmutablePart get(int index) {
        return new ImmutablePart(parts.get(index), closed);
    }

    @Override
    public int size() {
        return parts.size();
    }
}
