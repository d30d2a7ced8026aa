/*
 * Logs milliseconds elapsed since the last start(); a single shared static start value means
 * overlapping timings overwrite each other.
 */
package com.evnoren.arbokatapp.control;

public class TimeSetter {

    private static long start;

    public static void start(){
        start = System.currentTimeMillis();
    }

    public static void stop(String message){
        ExceptionController.logMessage( message + " time is " + (System.currentTimeMillis() - start) +" miliseconds" );
    }
}
