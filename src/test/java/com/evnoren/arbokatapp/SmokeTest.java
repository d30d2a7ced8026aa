package com.evnoren.arbokatapp;

import com.evnoren.arbokatapp.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SmokeTest extends AppHarness {
    @Test
    public void opensMainWithTrees() throws Exception {
        MainActivity main = startMain();
        assertEquals(7, main.graphicsOverlay.getBaumIndexItemList().size());
    }
}
