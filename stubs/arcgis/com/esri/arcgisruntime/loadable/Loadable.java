// Stand-in for the ArcGIS Runtime SDK class Loadable.
package com.esri.arcgisruntime.loadable;

import android.os.Handler;
import android.os.Looper;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// A file-based resource loads when its file or folder exists; an online one loads without fetching.
public abstract class Loadable {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> doneListeners = new ArrayList<>();
    private final List<LoadStatusChangedListener> statusListeners = new ArrayList<>();
    private final String source;
    private final boolean fileBased;
    private LoadStatus loadStatus = LoadStatus.NOT_LOADED;
    private ArcGISRuntimeException loadError;

    protected Loadable(String source, boolean fileBased) {
        this.source = source;
        this.fileBased = fileBased;
    }

    protected String getSource() {
        return source;
    }

    /**
     * Status jumps from NOT_LOADED to its final value inside this call, so listeners never get
     * LOADING, unlike the SDK, which loads in the background and reports LOADING first.
     */
    public void loadAsync() {
        List<Runnable> done;
        List<LoadStatusChangedListener> changed;
        synchronized (this) {
            if (loadStatus != LoadStatus.NOT_LOADED)
                return;
            if (!fileBased || (source != null && new File(source).exists())) {
                loadStatus = LoadStatus.LOADED;
            } else {
                loadStatus = LoadStatus.FAILED_TO_LOAD;
                loadError = new ArcGISRuntimeException("File not found: " + source);
            }
            done = new ArrayList<>(doneListeners);
            doneListeners.clear();
            changed = new ArrayList<>(statusListeners);
        }
        LoadStatusChangedEvent event = new LoadStatusChangedEvent(loadStatus);
        for (LoadStatusChangedListener listener : changed)
            mainHandler.post(() -> listener.loadStatusChanged(event));
        for (Runnable listener : done)
            mainHandler.post(listener);
    }

    public synchronized void addDoneLoadingListener(Runnable listener) {
        if (loadStatus == LoadStatus.NOT_LOADED)
            doneListeners.add(listener);
        else
            mainHandler.post(listener);
    }

    public synchronized void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
        statusListeners.add(listener);
    }

    public synchronized LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public synchronized ArcGISRuntimeException getLoadError() {
        return loadError;
    }
}
