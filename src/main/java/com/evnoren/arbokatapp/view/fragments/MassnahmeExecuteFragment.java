/*
 * Shows a read-only detail view of one measure record that was carried out, changed or discarded,
 * passed in as JSON. onCreate deserialises the "massnahmeExecuteItem" argument with Gson into the
 * field. The Fragment lifecycle then calls onCreateView, which reads that field to fill the
 * inflated layout. It labels the field titles from ControlFelder aliases and picks a header text
 * from the execute status. It fills the entry and execution values, hiding the comment and quality
 * cards when their text is empty. When CSelectedBaum reports a group rather than a single tree, it
 * also fills and shows the group card.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.Date;

public class MassnahmeExecuteFragment extends Fragment {
    /**
     * Set only in onCreate when arguments exist; onCreateView reads it without a check, so the
     * fragment expects its arguments to carry this key.
     */
    private MassnahmeExecuteItem massnahmeExecuteItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Gson gson = new Gson();
            // The key must match the one used when the arguments bundle is built; Gson maps the
            // JSON properties onto the fields of MassnahmeExecuteItem.
            massnahmeExecuteItem = gson.fromJson(getArguments().getString("massnahmeExecuteItem"), MassnahmeExecuteItem.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_massnahme_execute, null);

        TextView headerTxtView = rootView.findViewById(R.id.header_txt);
        TextView dateView = rootView.findViewById(R.id.date);
        TextView aufnahmeBearbeiterView = rootView.findViewById(R.id.aufnahme_bearbeiter);
        TextView titleMassnahmeView = rootView.findViewById(R.id.title_massnahme);
        TextView titleDringlichkeitView = rootView.findViewById(R.id.title_dringlichkeit);
        TextView titleFirmaView = rootView.findViewById(R.id.title_firma);
        TextView titleKommentarView = rootView.findViewById(R.id.title_kommentar);
        TextView titleQualitaetView = rootView.findViewById(R.id.title_qualitaet);
        TextView massnahmeView = rootView.findViewById(R.id.massnahme);
        TextView kategorieView = rootView.findViewById(R.id.kategorie);
        TextView dringlichkeitView = rootView.findViewById(R.id.dringlichkeit);
        TextView firmaView = rootView.findViewById(R.id.firma);
        TextView kommentarView = rootView.findViewById(R.id.kommentar);

        TextView titleExecuteView = rootView.findViewById(R.id.title_execute);
        TextView executeDateView = rootView.findViewById(R.id.execute_date);
        TextView executeBearbeiterView = rootView.findViewById(R.id.execute_bearbeiter);
        TextView qualitaetView = rootView.findViewById(R.id.qualitaet);

        CardView cardGruppeView = rootView.findViewById(R.id.card_gruppe);
        CardView cardKommentarView = rootView.findViewById(R.id.card_kommentar);
        CardView cardKommentarQualitaetView = rootView.findViewById(R.id.card_kommentar_qualitaet);

        // Title labels come from the alias lookup keyed by FieldNames, so the captions follow the
        // configured field aliases rather than fixed layout text.
        titleMassnahmeView.setText(ControlFelder.getInstance().getAlias(FieldNames.massnahme));
        titleDringlichkeitView.setText(ControlFelder.getInstance().getAlias(FieldNames.dringlichkeit));
        titleFirmaView.setText(ControlFelder.getInstance().getAlias(FieldNames.firma));
        titleKommentarView.setText(ControlFelder.getInstance().getAlias(FieldNames.massnahme_kommentar));
        titleQualitaetView.setText(ControlFelder.getInstance().getAlias(FieldNames.qualitaet));

        // Matches the exact status strings, umlauts included; any other value falls through and
        // leaves the header with whatever text the layout gives it.
        switch (massnahmeExecuteItem.getExecute_status()){
            case "Durchgef\u00fchrt":
                headerTxtView.setText(RP.string(R.string.title_massnahme_durchgefuehrt));
                break;
            case "Ge\u00e4ndert":
                headerTxtView.setText(RP.string(R.string.title_massnahme_geaendert));
                break;
            case "Verworfen":
                headerTxtView.setText(RP.string(R.string.title_massnahme_verworfen));
                break;
        }
        // Each value view is written only if findViewById found it in the inflated layout.
        if (dateView != null) {
            // The date arrives as a string, is parsed by CUtil, and is re-rendered with the shared
            // FORMAT_DATE pattern so both dates on screen look alike.
            Date date = CUtil.getDateFromString(massnahmeExecuteItem.getAufnahme_datum());
            dateView.setText(CProperties.FORMAT_DATE.format(date));
        }

        if (aufnahmeBearbeiterView != null) {
            aufnahmeBearbeiterView.setText(massnahmeExecuteItem.getAufnahme_bearbeiter());
        }

        if (massnahmeView != null) {
            massnahmeView.setText(massnahmeExecuteItem.getMassnahme());
        }

        if (kategorieView != null) {
            kategorieView.setText(massnahmeExecuteItem.getKategorie());
        }

        if (dringlichkeitView != null) {
            dringlichkeitView.setText(massnahmeExecuteItem.getDringlichkeit());
        }

        if (kommentarView != null){
            String kommentar = massnahmeExecuteItem.getKommentar();
            // TextUtils.isEmpty is true for both null and "", and in either case the whole comment
            // card is hidden instead of showing an empty box.
            if (TextUtils.isEmpty(kommentar)){
                cardKommentarView.setVisibility(View.GONE);
            }
            else {
                kommentarView.setText(kommentar);
            }
        }

        if (titleExecuteView != null) {
            // Shows the raw status string, the same value the header switch chose from.
            titleExecuteView.setText(massnahmeExecuteItem.getExecute_status());
        }

        if (executeDateView != null){
            // Parsed and formatted the same way as the entry date above.
            Date date = CUtil.getDateFromString(massnahmeExecuteItem.getExecute_datum());
            executeDateView.setText(CProperties.FORMAT_DATE.format(date));
        }

        if (executeBearbeiterView != null){
            executeBearbeiterView.setText(massnahmeExecuteItem.getExecute_bearbeiter());
        }

        if (firmaView != null){
            firmaView.setText(massnahmeExecuteItem.getFirma());
        }

        if (qualitaetView != null){
            String qualitaet = massnahmeExecuteItem.getQualitaet();
            // Same rule as the comment: a null or empty quality text hides its card.
            if (TextUtils.isEmpty(qualitaet)){
                cardKommentarQualitaetView.setVisibility(View.GONE);
            }
            else {
                qualitaetView.setText(qualitaet);
            }
        }

        //Wenn Gruppe, Gruppeninfo anzeigen
        if (!CSelectedBaum.getInstance().isEinzelbaum()) {
            TextView anzahlView = rootView.findViewById(R.id.anzahl);
            TextView artBView = rootView.findViewById(R.id.art_b);
            TextView artDView = rootView.findViewById(R.id.art_d);
            TextView hoehenklasseView = rootView.findViewById(R.id.hoehenklasse);
            TextView markierungView = rootView.findViewById(R.id.markierung);

            // The count is turned into text by CUtil first, because a number handed straight to
            // TextView.setText would be taken as a string resource id.
            anzahlView.setText(CUtil.getStringRepresentationOfInt(massnahmeExecuteItem.getAnzahl()));

            //Wenn Art auf Blank, Alias anzeigen
            String artB = massnahmeExecuteItem.getArt_b();
            String artD = massnahmeExecuteItem.getArt_d();
            // An empty species value falls back to the field's alias; for example, an artB of ""
            // shows the alias of art_b_m, while "Ahorn" would be shown as is.
            if (TextUtils.isEmpty(artB)){
                artBView.setText(ControlFelder.getInstance().getAlias(FieldNames.art_b_m));
            }
            else {
                artBView.setText(artB);
            }
            // Same fallback for the second species field, using the alias of art_d_m.
            if (TextUtils.isEmpty(artD)){
                artDView.setText(ControlFelder.getInstance().getAlias(FieldNames.art_d_m));
            }
            else {
                artDView.setText(artD);
            }

            // Height class and marking are written without an emptiness check, so empty values
            // simply show blank.
            hoehenklasseView.setText(massnahmeExecuteItem.getHoehenklasse());
            markierungView.setText(massnahmeExecuteItem.getMarkierung());
            cardGruppeView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
