/*
 * Declares a single no-argument callback, oAS_DatenschutzFragment, returning nothing.
 */
package com.evnoren.arbokatapp.listener;

public interface FragmentListeners {

    void oAS_DatenschutzFragment();
}
