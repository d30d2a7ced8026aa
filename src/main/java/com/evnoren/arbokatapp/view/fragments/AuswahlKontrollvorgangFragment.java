/*
 * Lists KontrollvorgangItem entries grouped by status and sorted alphabetically within each group,
 * and forwards picks to the host through FragmentListenersLA. The host must pass the items through
 * createSelectKontrollgebiet, and may set selectKatasterText, before the view is built, because
 * onCreateView reads both. onCreateView sorts the list, splits it into four status buckets and
 * rebuilds it in the order 0, 3, 1, 2. The adapter shows the rebuilt list and the click handler
 * indexes into it.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.adapter.KontrollvorgangAdapter;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.listener.FragmentListenersLA;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Kontrollvorgang Fragment für die View der Kontrollvorgänge im Kataster
 */
public class AuswahlKontrollvorgangFragment extends Fragment {

    /**
     * Status buckets reused on every onCreateView; they are cleared first so a recreated view does
     * not show items twice.
     */
    private final List<KontrollvorgangItem> kontrollvorgangItemList_0 = new ArrayList<>();
    private final List<KontrollvorgangItem> kontrollvorgangItemList_1 = new ArrayList<>();
    private final List<KontrollvorgangItem> kontrollvorgangItemList_2 = new ArrayList<>();
    private final List<KontrollvorgangItem> kontrollvorgangItemList_3 = new ArrayList<>();
    /**
     * After createSelectKontrollgebiet this is the caller's list object itself, so the sorting and
     * rebuilding below change that list.
     */
    private List<KontrollvorgangItem> kontrollvorgangItemList_all = new ArrayList<>();

    /**
     * Optional label for the selected cadastre; null keeps the layout's own text.
     */
    public String selectKatasterText;

    private FragmentListenersLA mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (FragmentListenersLA) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListeners");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_kontrollvorgang, null);

        try {
            final ListView listViewKontrollgebiet = view.findViewById(R.id.listview_kontrollgebiet);

            LinearLayout layoutKontrollgebiet = view.findViewById(R.id.kontrollgebiet_layout);

            final TextView kataster = view.findViewById(R.id.selectedKataster);

            // Passes the label's current text, so the host gets whatever the TextView shows at the
            // moment of the tap.
            kataster.setOnClickListener((view1) -> mCallback.oAS_SelectKatastername(kataster.getText().toString()));

            if (selectKatasterText != null) {
                kataster.setText(selectKatasterText);
            }

            // Sortieren nach ABC für jeden Status
            Collections.sort(kontrollvorgangItemList_all,
                    (p1, p2) -> p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase()));

            kontrollvorgangItemList_0.clear();
            kontrollvorgangItemList_1.clear();
            kontrollvorgangItemList_2.clear();
            kontrollvorgangItemList_3.clear();
            // The split keeps the alphabetical order because items are appended in sorted
            // sequence; any status other than 0, 1 or 2 goes to the last bucket.
            for (KontrollvorgangItem item : kontrollvorgangItemList_all) {
                if (item.getStatus() == 0) {
                    kontrollvorgangItemList_0.add(item);
                } else if (item.getStatus() == 1) {
                    kontrollvorgangItemList_1.add(item);
                } else if (item.getStatus() == 2) {
                    kontrollvorgangItemList_2.add(item);
                } else {
                    kontrollvorgangItemList_3.add(item);
                }
            }

            kontrollvorgangItemList_all.clear();

            // Alle Listen hintereinander hinzufügen
            kontrollvorgangItemList_all.addAll(kontrollvorgangItemList_0);
            // Example: Ahorn with status 2, Birke with status 0 and Eiche with status 3 end up as
            // Birke, Eiche, Ahorn.
            kontrollvorgangItemList_all.addAll(kontrollvorgangItemList_3);
            kontrollvorgangItemList_all.addAll(kontrollvorgangItemList_1);
            kontrollvorgangItemList_all.addAll(kontrollvorgangItemList_2);

            // Setzen des Adapters
            if (kontrollvorgangItemList_all != null) {
                KontrollvorgangAdapter kontrollvorgangAdapter = new KontrollvorgangAdapter(getContext(), kontrollvorgangItemList_all);
                listViewKontrollgebiet.setAdapter(kontrollvorgangAdapter);
                layoutKontrollgebiet.setVisibility(View.VISIBLE);
            }

            // Methode beim Auswählen eines Items aus der Liste
            listViewKontrollgebiet.setOnItemClickListener((parent, itemView, position, id) -> {
                // The position indexes the rebuilt list, which has the adapter's order. Only items
                // with status 0 or 3 can be picked, except for a demo user, who can pick any item.
                if (CurrentUser.getInstance().isDemoUser() || kontrollvorgangItemList_all.get(position).getStatus() == 0 ||
                        kontrollvorgangItemList_all.get(position).getStatus() == 3) {
                    mCallback.oAS_SelectKontrollvorgang(kontrollvorgangItemList_all.get(position));
                }
            });

        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        return view;
    }

    /**
     * Must run before the view is created; the list is kept by reference, not copied.
     */
    public void createSelectKontrollgebiet(List<KontrollvorgangItem> kontrollvorgangItemList) {
        kontrollvorgangItemList_all = kontrollvorgangItemList;
    }
}
