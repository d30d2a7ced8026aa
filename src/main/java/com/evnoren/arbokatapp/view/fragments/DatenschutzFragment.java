/*
 * Shows the privacy text under a header. When the "showSend" argument is true, it adds an agree
 * checkbox that gates a send button. While the box is checked, the button calls
 * oAS_DatenschutzFragment on the FragmentListeners host. Without the argument both controls are
 * hidden and the screen is read-only.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListeners;

public class DatenschutzFragment extends Fragment {
    private FragmentListeners mCallback;
    /**
     * getBoolean yields false when the key is missing, so hiding the controls is the default.
     */
    private boolean showSend=false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (FragmentListeners) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListeners");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showSend= getArguments().getBoolean("showSend");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_datenschutz, container, false);
        ((TextView)view.findViewById(R.id.header_txt)).setText(RP.string(R.string.menu_icon_datenschutz));
        CheckBox cb_agree=view.findViewById(R.id.checkBox_agree);
        Button b_senden=view.findViewById(R.id.senden_button);

        // The button changes only in the checkbox listener, so its state before the first toggle
        // comes from the layout.
        if (showSend){
            cb_agree.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    b_senden.setEnabled(true);
                    UIEvents.setBackgroundColor(b_senden,R.color.colorPrimaryDark);
                    // The click listener exists only while the box is checked and is removed on
                    // uncheck. Sending therefore needs current agreement as well as the enabled
                    // flag.
                    b_senden.setOnClickListener(view1 -> {
                        mCallback.oAS_DatenschutzFragment();
                    } );
                } else{
                    b_senden.setEnabled(false);
                    b_senden.setOnClickListener(null);
                    UIEvents.setBackgroundColor(b_senden,R.color.gray);
                }
            });


        }
        else {
            // GONE rather than INVISIBLE, so the hidden controls take no space.
            cb_agree.setVisibility(View.GONE);
            b_senden.setVisibility(View.GONE);
        }

        return view;
    }
}
