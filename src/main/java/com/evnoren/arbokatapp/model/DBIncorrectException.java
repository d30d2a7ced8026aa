/*
 * Checked exception that passes only a message string to Exception.
 */
package com.evnoren.arbokatapp.model;

public class DBIncorrectException extends Exception {
    public DBIncorrectException(String msg) {
        super(msg);
    }
}
