package com.evnoren.arbokatapp.model;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class LicenseException extends Exception {
    public LicenseException(String msg) {
        super(msg);
    }
}
