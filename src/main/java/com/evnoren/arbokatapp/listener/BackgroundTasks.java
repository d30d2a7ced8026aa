/*
 * Callbacks that BitmapWorkerTask and OpenPictureTask invoke from their worker threads.
 */
package com.evnoren.arbokatapp.listener;

import com.evnoren.arbokatapp.model.Drawable;

public interface BackgroundTasks {

    void getFotos();

    void showFotoActivity(Drawable... params);
}
