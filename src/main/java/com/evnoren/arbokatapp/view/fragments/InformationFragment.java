/*
 * Shows one of three information screens, chosen by the "type" argument: impressum, ueber or
 * hilfe. Each screen sets its header text from a string resource. hilfe also shows a title with
 * the version name from CUtil and the what's-new text. On impressum and hilfe, a hidden tap
 * sequence counted in two fields calls mCallback.oAS_InformationFragment, with true for impressum
 * and false for hilfe.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;

public class InformationFragment extends Fragment {

    private FragmentListenersMA mCallback;

    /**
     * Set from the arguments in onCreate and read once in onCreateView.
     */
    private String type;
    /**
     * Taps and long presses on the layout; each counter is reset only when its sequence completes.
     */
    private int shortClickCounter = 0;
    private int longClickCounter = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (FragmentListenersMA) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            type = getArguments().getString("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_impressum, container, false);
        // The impressum layout is inflated first. ueber and hilfe replace it with their own
        // layouts, and any other type keeps it without setting a title.
        switch (type) {
            case "impressum":
                final LinearLayout layout_impressum = view.findViewById(R.id.popup_information_layout);
                layout_impressum.setOnClickListener(v -> shortClickCounter++);
                // The check runs on each long press and fires only when the counts are exactly 12
                // and 2. Since the counters reset only on success, once taps pass 12 the sequence
                // cannot fire again in this fragment instance.
                layout_impressum.setOnLongClickListener(v -> {
                    longClickCounter++;
                    if(shortClickCounter == 12 && longClickCounter == 2) {
                        longClickCounter = 0;
                        shortClickCounter = 0;
                        mCallback.oAS_InformationFragment(true);
                    }
                    return false;
                });
                // Sound effects are switched off so the counted taps give no audible feedback.
                layout_impressum.setSoundEffectsEnabled(false);
                TextView title_impressum = view.findViewById(R.id.header_txt);
                title_impressum.setText(RP.string(R.string.menu_icon_impressum));
                break;
            case "ueber":
                view = inflater.inflate(R.layout.fragment_about, container, false);
                TextView title_über = view.findViewById(R.id.header_txt);
                title_über.setText(RP.string(R.string.menu_icon_about));
                break;
            case "hilfe":
                view = inflater.inflate(R.layout.fragment_help, container, false);
                TextView title_hilfe = view.findViewById(R.id.header_txt);

                // The title embeds the app's version name from CUtil.
                String whatsNewTitle = "What's new in Version " + CUtil.getVersionName() + "?";
                TextView whats_new_title = view.findViewById(R.id.whats_new_title);
                whats_new_title.setText(whatsNewTitle);

                TextView whats_new_text = view.findViewById(R.id.whats_new_text);
                whats_new_text.setText(CUtil.getWhatsNewText());

                final LinearLayout layout_hilfe = view.findViewById(R.id.popup_information_layout);
                layout_hilfe.setOnClickListener(v -> shortClickCounter++);
                layout_hilfe.setOnLongClickListener(v -> {
                    longClickCounter++;
                    // hilfe needs 11 taps instead of 12 and sends false instead of true.
                    if(shortClickCounter == 11 && longClickCounter == 2) {
                        longClickCounter = 0;
                        shortClickCounter = 0;
                        mCallback.oAS_InformationFragment(false);
                    }
                    return false;
                });
                layout_hilfe.setSoundEffectsEnabled(false);

                title_hilfe.setText(RP.string(R.string.menu_icon_help));
                break;
        }

        return view;
    }
}
