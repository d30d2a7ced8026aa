/*
 * Inflates the ArcGIS platform layout and adds no behaviour of its own.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;

public class ArcGISPlatformFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's own root layout attributes are not applied against
        // container.
        return inflater.inflate(R.layout.fragment_arcgisplatform,null);
    }
}
