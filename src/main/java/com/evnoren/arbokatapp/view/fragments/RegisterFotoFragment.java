/*
 * Lists the current tree's photos in a ListView through FotoAdapter, using the fotoItems list
 * object owned by MainActivity. The take-picture button, item taps and long presses are routed to
 * the activity through oAS_RegisterFotos, each with an action key. The activity then calls
 * addFoto, deleteFoto or refreshGrid to change the list and refresh the adapter.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.adapter.FotoAdapter;
import com.evnoren.arbokatapp.control.ArbokatCamera;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.FileController;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.Drawable;
import com.evnoren.arbokatapp.model.FieldNames;

import java.io.File;
import java.util.ArrayList;

public class RegisterFotoFragment extends Fragment {

    // Liste für die Fotos
    private ArrayList<Drawable> fotoItems;
    // Adapter
    private FotoAdapter fotoAdapter;
    // Listener
    private FragmentListenersMA mCallback;

    // Creates a new instance of this fragment.
    public static RegisterFotoFragment newInstance() {
        return new RegisterFotoFragment();
    }

    // Attach Callback-Activity.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Zur Übersicht der Fotos

        View rootView = inflater.inflate(R.layout.register_fotos, null);

        // Get MainActivity from Context
        MainActivity mainActivity = (MainActivity) CContext.getContext();

        // This is the activity's own list object, so additions and removals made here change the
        // activity's list as well.
        fotoItems = mainActivity.fotoItems;

        // Action => Button zum Aufnehmen eines Fotos
        Button action_takePictureButton = rootView.findViewById(R.id.take_picture_button);

        action_takePictureButton.setOnClickListener(v -> {
            // The camera action is requested only for editor or Pflege users. Other users' taps do
            // nothing.
            if (CurrentUser.getInstance().isEditorOrPflegeUser()) {
                mCallback.oAS_RegisterFotos(FieldNames.take_picture, null);
            }
        });

        fotoAdapter = new FotoAdapter(getContext(), fotoItems);
        final ListView listview_foto = rootView.findViewById(R.id.listview_foto);
        listview_foto.setAdapter(fotoAdapter);

        listview_foto.setOnItemClickListener((parent, view, position, id) -> {
            // Zeige bearbeitungsmöglichkeiten des ausgewählten fotos.
            Drawable selectedFoto = fotoItems.get(position);
            mCallback.oAS_RegisterFotos(FieldNames.show_picture, selectedFoto);
        });
        // Long-press delete is registered only for editors. This is decided once, when the view is
        // created.
        if (CurrentUser.getInstance().isEditor()) {
            listview_foto.setOnItemLongClickListener((parent, view, position, id) -> {
                Drawable selectedFoto = fotoItems.get(position);
                mCallback.oAS_RegisterFotos(FieldNames.delete, selectedFoto);
                return true;
            });
        }
        return rootView;
    }

    public void deleteFoto(Drawable selectedFoto) {
        // Removes the photo by equality from the shared list, then redraws the list.
        fotoItems.remove(selectedFoto);
        fotoAdapter.notifyDataSetChanged();
    }

    public void addFoto(String id, String picName, String title) {
        Bitmap photo = ArbokatCamera.getRotatedBitmap(getContext(), new
                File(FileController.getPathFoto(getContext()), picName), true, 0, 0);
        // Inserting at index 0 puts the newest photo at the top of the list.
        fotoItems.add(0, new Drawable(photo, picName, title, id, true));
        fotoAdapter.notifyDataSetChanged();
    }

    public void refreshGrid() {
        // MainActivity from Context
        MainActivity mainActivity = (MainActivity) CContext.getContext();

        // Re-reads the list reference from the activity, which may hold a different list object by
        // now.
        fotoItems = mainActivity.fotoItems;
        // fotoAdapter is still null if this runs before onCreateView.
        if (fotoAdapter != null) {
            fotoAdapter.notifyDataSetChanged();
        }
    }
}
