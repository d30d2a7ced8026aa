/*
 * Declares two private fields and no constructor or methods.
 */
package com.evnoren.arbokatapp.model.item;

public class VectordataItem {
    private int attribute;
    private String type;
}
