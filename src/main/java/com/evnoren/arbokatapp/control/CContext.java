/*
 * Static holder for the current Context together with a flag saying whether it is the main
 * activity. getActivity casts by that flag, so setContext must receive an instance of the matching
 * activity, or the cast throws ClassCastException. Before setContext is called, both getters
 * return null.
 */
package com.evnoren.arbokatapp.control;

import android.app.Activity;
import android.content.Context;

import com.evnoren.arbokatapp.activities.LoginActivity;
import com.evnoren.arbokatapp.activities.MainActivity;

public class CContext {

    private static Context ctx;
    private static boolean isMA;

    public static void setContext(Context context, boolean isMainActivity)
    {
        ctx = context;
        isMA = isMainActivity;
    }

    public static Context getContext()
    {
        return ctx;
    }

    public static Activity getActivity() {
        if (isMA)
            return (MainActivity)ctx;
        return (LoginActivity)ctx;
    }
}
