// Stand-in for the ArcGIS Runtime SDK class Job.
package com.esri.arcgisruntime.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.security.Credential;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Job<T> {

    public enum Status { NOT_STARTED, STARTED, PAUSED, SUCCEEDED, FAILED, CANCELING }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> doneListeners = new ArrayList<>();
    private final List<Runnable> progressListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> changedListeners = new CopyOnWriteArrayList<>();
    private volatile Status status = Status.NOT_STARTED;
    private volatile int progress;
    private volatile T result;
    private volatile ArcGISRuntimeException error;
    private Credential credential;

    // Produces the job's output; runs on the main thread after start().
    protected abstract T run() throws Exception;

    // Leaves an empty file at path, the output of a job that writes one file.
    protected static void createEmptyFile(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        if (!file.exists() && !file.createNewFile())
            throw new IOException("Cannot create " + path);
    }

    public synchronized boolean start() {
        if (status != Status.NOT_STARTED)
            return false;
        status = Status.STARTED;
        // run() is posted to the main looper, so nothing runs until that looper is idled. The SDK
        // runs jobs off the UI thread instead.
        mainHandler.post(this::execute);
        return true;
    }

    private void execute() {
        changedListeners.forEach(Runnable::run);
        Status end;
        try {
            result = run();
            progress = 100;
            progressListeners.forEach(Runnable::run);
            end = Status.SUCCEEDED;
        } catch (Exception e) {
            error = new ArcGISRuntimeException(String.valueOf(e.getMessage()), e);
            end = Status.FAILED;
        }
        List<Runnable> done;
        synchronized (this) {
            status = end;
            done = new ArrayList<>(doneListeners);
            doneListeners.clear();
        }
        changedListeners.forEach(Runnable::run);
        done.forEach(Runnable::run);
    }

    public synchronized void addJobDoneListener(Runnable listener) {
        if (status == Status.SUCCEEDED || status == Status.FAILED)
            mainHandler.post(listener);
        else
            doneListeners.add(listener);
    }

    public void addProgressChangedListener(Runnable listener) {
        progressListeners.add(listener);
    }

    public void addJobChangedListener(Runnable listener) {
        changedListeners.add(listener);
    }

    public int getProgress() {
        return progress;
    }

    public Status getStatus() {
        return status;
    }

    public T getResult() {
        return result;
    }

    public ArcGISRuntimeException getError() {
        return error;
    }

    /**
     * The credential is only stored and never used here, whereas the SDK uses it to authenticate
     * the job's requests.
     */
    public void setCredential(Credential credential) {
        this.credential = credential;
    }
}
