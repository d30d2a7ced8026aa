/*
 * Shows the executed measures of the selected tree as a history split into three cards by status.
 * setList copies the list from the CSelectedBaum singleton into a local list and sorts it newest
 * first. It then inflates one row per entry and appends the row to the layout for that entry's
 * status; a card is shown only when its layout got at least one row. setList runs from
 * onCreateView and again from onResume, so the views bound in onCreateView must exist before any
 * call. Tapping a row hands its entry to the host activity through mCallback, which onAttach sets.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.item.MassnahmeExecuteItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fragment fuer die Darstellung der Historie (bearbeitete Massnahmen eines
 * ausgewählten Baumes)
 * In diesem Fragment wird die Darstellung der Historie angezeigt.
 */

public class RegisterHistorieFragment extends Fragment {

    /**
     * Cards wrap the three status layouts below; setList shows or hides each card by whether its
     * layout holds rows.
     */
    private CardView card_execute_massnahmen;
    private CardView card_changed_massnahmen;
    private CardView card_canceled_massnahmen;
    private LinearLayout layout_executed_massnahmen;
    private LinearLayout layout_changed_massnahmen;
    private LinearLayout layout_canceled_massnahmen;
    /**
     * Working copy refilled on every setList call; being final, the same list object is reused and
     * only its contents change.
     */
    private final List<MassnahmeExecuteItem> executed_Massnahmen = new ArrayList<>();


    /**
     * **************************************************************************
     * ** Variablen **
     **/

    // Um aus diesem Fragment anstehende Aktivitaeten zu initiieren, muss dieses über
    // einen instanziierten FragmentListener ausgefuehrt werden. Die MainActivity implementiert
    // die FragmentListener-Methoden und ist daher als Host für bestimmte Aktionen hier zwingend
    // einzubinden.
    private FragmentListenersMA mCallback;

    /**
     * **************************************************************************
     * ** Klassen-Methoden **
     **/
    public static RegisterHistorieFragment newInstance() {
        // No arguments are stored; the fragment reads all its data from CSelectedBaum when it
        // builds the list.
        return new RegisterHistorieFragment();
    }

    /* Wird ausgefuehrt, sobald das Fragment mit seiner Hostactivity verbunden ist. Bei unkorrekter
    Initialisierung wird eine klare Fehlermeldung ausgegeben. */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast targets MainActivity, not the interface, so any other host fails here with
            // the rethrown message. mCallback is later used by every row's click listener.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    /* Wird ausgefuehrt, sobald das Fragment aktiv wird. */
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows on each resume, so the history shows the selected tree's list as it is
        // now rather than as it was in onCreateView.
        setList();
    }


    /**
     * **************************************************************************
     * ** Methoden anlegen/erzeugen **
     **/
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Fragment's Layout inflaten:
        View view = inflater.inflate(R.layout.register_historie, null);

        //init Cards for Massnahmen listing
        card_execute_massnahmen = view.findViewById(R.id.card_execute_massnahmen);
        card_changed_massnahmen = view.findViewById(R.id.card_changed_massnahmen);
        card_canceled_massnahmen = view.findViewById(R.id.card_canceled_massnahmen);

        //init Layouts for adding Massnahmen dynamically
        layout_executed_massnahmen = view.findViewById(R.id.layout_execute_massnahmen);
        layout_changed_massnahmen = view.findViewById(R.id.layout_changed_massnahmen);
        layout_canceled_massnahmen = view.findViewById(R.id.layout_canceled_massnahmen);

        // Must come after the layouts above are bound, since setList clears and fills them.
        setList();
        return view;
    }

    //sort executed Massnahmen by time (newest up)
    //update layouts grouped by status
    public void setList() {

        //set Content by Sort
        executed_Massnahmen.clear();
        // Cleared first so that repeated calls don't append the same entries again.
        executed_Massnahmen.addAll(CSelectedBaum.getInstance().getListe_Durchgefuehrte_Massnahmen());
        // The comparator compares date2 against date1 to get descending order: an entry from day 5
        // sorts before one from day 1. Both date strings are parsed again on every comparison.
        Collections.sort(executed_Massnahmen, (s1, s2) -> {
            Date   date1 = CUtil.getDateFromString(s1.getExecute_datum());
            Date date2 = CUtil.getDateFromString(s2.getExecute_datum());
            return date2.compareTo(date1);
        });

        //clear layouts
        layout_executed_massnahmen.removeAllViewsInLayout();
        layout_changed_massnahmen.removeAllViewsInLayout();
        layout_canceled_massnahmen.removeAllViewsInLayout();

        for (int i = 0; i < executed_Massnahmen.size();i++ ){
            MassnahmeExecuteItem item = executed_Massnahmen.get(i);

            //set Layout
            View layout = LayoutInflater.from(CContext.getContext()).inflate(R.layout.text_historie,null);
            // item is a fresh local in each iteration, so each row's listener opens its own entry.
            layout.setOnClickListener(v -> mCallback.prepareMassnahmeExecuteFragment(item));
            layout.setPadding(15, layout.getPaddingTop(),15, layout.getPaddingBottom());
            TextView text = layout.findViewById(R.id.historie_text);
            TextView date = layout.findViewById(R.id.historie_date);
            text.setText(item.getMassnahme());
            Date executeDate = CUtil.getDateFromString(item.getExecute_datum());
            // Renders as the formatted execution date, a dash, then the editor, e.g. "<date> -
            // <editor>".
            date.setText(CProperties.FORMAT_DATE.format(executeDate.getTime()) + " - " + item.getExecute_bearbeiter());
            // Status strings must match exactly; a row with any other status is never added, so it
            // appears in no card.
            switch (item.getExecute_status()){
                case "Durchgeführt":
                    layout_executed_massnahmen.addView(layout);
                    break;
                case "Geändert":
                    layout_changed_massnahmen.addView(layout);
                    break;
                case "Verworfen":
                    layout_canceled_massnahmen.addView(layout);
                    break;
                default: break;
            }
        }
        // Each card is visible only if the loop above added at least one row to its layout.
        UIEvents.setViewVisible(card_execute_massnahmen, layout_executed_massnahmen.getChildCount() > 0);
        UIEvents.setViewVisible(card_changed_massnahmen, layout_changed_massnahmen.getChildCount() > 0);
        UIEvents.setViewVisible(card_canceled_massnahmen, layout_canceled_massnahmen.getChildCount() > 0);
    }
}
