/*
 * Shows a checkable list of values for one field name and, for massnahme_afh, saves the checked
 * names as a single string through the activity callback. onCreate loads the values, narrowed by a
 * "massnahme" argument when one is given. onCreateView builds the CheckBoxListItem array and its
 * adapter once per fragment instance and toggles an item on each click. The same array feeds the
 * adapter, the click handler and the save handler. Save starts grayed out and not clickable until
 * the first toggle.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.adapter.CheckboxAdapter;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.List;

public class CheckListViewFragment extends Fragment {
    private FragmentListenersMA mCallback;
    private FieldNames fieldName;
    private CheckboxAdapter checkboxAdapter;
    /**
     * Values shown as rows, loaded once in onCreate.
     */
    private List<String> allValues;
    /**
     * Shared by the adapter, the click listener and the save handler; it is filled only for
     * massnahme_afh.
     */
    private CheckBoxListItem[] checkBoxListItems;
    private Button button_Speichern;
    /**
     * Stays null unless the arguments contain the key, which selects the plain value list.
     */
    private String massnahme=null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is to MainActivity, so any other host fails here even if it implements
            // FragmentListenersMA.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fieldName= (FieldNames) getArguments().get("field_name");
            if (getArguments().containsKey("massnahme"))
                massnahme=getArguments().getString("massnahme");
        }

        // With a massnahme the values come from getAllStringValuesRelation for that measure;
        // otherwise every value of the field is used.
        if (massnahme!=null)
            allValues = CodeTables.getInstance().getAllStringValuesRelation(fieldName, massnahme);
        else
            allValues = CodeTables.getInstance().getAllStringValues(fieldName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.check_list_view, null);
        TextView header=view.findViewById(R.id.header_txt);

        header.setText(ControlFelder.getInstance().getAlias(fieldName));

        try{


            ListView listViewSymptome = view.findViewById(R.id.list_view_symptome);

            // The adapter and items are kept in fields, so a recreated view shows the checked
            // states the user already set.
            if (checkboxAdapter == null) {

                if (fieldName==FieldNames.massnahme_afh) {
                    checkBoxListItems = new CheckBoxListItem[allValues.size()];
                    for (int i = 0; i < allValues.size(); i++)
                        checkBoxListItems[i] = new CheckBoxListItem(allValues.get(i), false);
                }



                checkboxAdapter = new CheckboxAdapter(getActivity(), checkBoxListItems);
            }


            listViewSymptome.setAdapter(checkboxAdapter);

            listViewSymptome.setOnItemClickListener((parent, view1, position, id) -> {
                // Flips the tapped item's flag in the shared array, enables save and redraws the
                // list.
                boolean isChecked=checkBoxListItems[position].isChecked();
                checkBoxListItems[position].setChecked(!isChecked);
                setSpeichernButtonClickable();
                checkboxAdapter.notifyDataSetChanged();
            } );

            button_Speichern=view.findViewById(R.id.button_speichern);

            // Joins the checked names in list order. For example, with "A" and "C" checked the
            // result is "A, C", and with none checked it is an empty string. The separator stays
            // empty until after the first name.
            button_Speichern.setOnClickListener(v -> {
                    if (fieldName==FieldNames.massnahme_afh){
                        String sym;
                        StringBuilder symptome=new StringBuilder();
                        String separator="";

                        for (CheckBoxListItem item:checkBoxListItems){
                            if (item.isChecked()){
                                sym=item.getName();
                                symptome.append(separator);
                                symptome.append(sym);
                                separator=", ";
                            }
                        }
                        mCallback.oAS_Massnahme_SaveAFH(symptome.toString());
                    }
            });
            // Once a toggle has made save clickable it stays clickable, even if every item is
            // unchecked again.
            setSpeichernButtonUnClickable();

        }
        catch (Exception e){
            ExceptionController.logException(e);
        }
        return view;
    }

    /**
     * Gray background and setClickable(false) are set together so the look matches whether clicks
     * are handled.
     */
    private void setSpeichernButtonUnClickable(){
        UIEvents.setBackgroundColor(button_Speichern,R.color.gray );
        button_Speichern.setClickable(false);
    }

    public void setSpeichernButtonClickable(){
        UIEvents.setBackgroundColor(button_Speichern, R.color.colorPrimary );
        button_Speichern.setClickable(true);
    }
}
