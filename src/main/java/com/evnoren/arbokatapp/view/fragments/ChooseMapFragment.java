/*
 * Lists map layers taken from a JSON string argument and returns the list when the accept button
 * is pressed. newInstance stores an id and the JSON, and onCreate parses the JSON into MapItem
 * objects with Gson. onCreateView picks the header by whether the id is the online-layer menu
 * item. It then gives the items, the listener, the accept button and the id to
 * MapRecyclerViewAdapter. The host must implement FragmentListenersMA, and the reference to it is
 * dropped on detach.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.adapter.MapRecyclerViewAdapter;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.item.MapItem;

import java.lang.reflect.Type;
import java.util.List;

public class ChooseMapFragment extends Fragment {

    /**
     * Argument key holding the JSON array of map items.
     */
    public static final String ARG_ITEMS = "items";
    /**
     * Argument key holding the menu item id that chose this list.
     */
    public static final String ARG_ID = "id";
    private FragmentListenersMA mListener;
    private List<MapItem> mapItemList;
    /**
     * Stays 0 when no arguments are set, which gives the offline header.
     */
    private int mId =0;

    /**
     * mapItemList must be the JSON of a List of MapItem. id is compared with
     * R.id.menu_item_online_layer.
     */
    public static ChooseMapFragment newInstance(int id, String mapItemList) {
        ChooseMapFragment fragment = new ChooseMapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_ITEMS, mapItemList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mId = getArguments().getInt(ARG_ID);
            Gson gson=new Gson();
            // The TypeToken carries the generic element type, so Gson builds MapItem objects
            // rather than plain maps.
            Type type=new TypeToken<List<MapItem>>() {
            }.getType();
            mapItemList=gson.fromJson(getArguments().getString(ARG_ITEMS),type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mapitem_list, container, false);
        TextView header=view.findViewById(R.id.header_txt);

        if (mId== R.id.menu_item_online_layer)
            header.setText(RP.string(R.string.menu_icon_online));
        else
            header.setText(RP.string(R.string.menu_icon_offline));


            Button btn_accept_basemap=view.findViewById(R.id.btn_accept_basemap);
            // Accept starts disabled. The adapter receives the button, so the list rows are the
            // only other code holding it.
            UIEvents.setButtonEnabled(btn_accept_basemap,false) ;


        btn_accept_basemap.setOnClickListener(v->{
            // Hands back the whole parsed list, not a single item.
            mListener.onListFragmentInteraction(mapItemList);
        });

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new MapRecyclerViewAdapter(mapItemList, mListener,btn_accept_basemap,mId));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unlike the other fragments, this checks the interface itself, so any host implementing
        // FragmentListenersMA is accepted.
        if (context instanceof FragmentListenersMA) {
            mListener = (FragmentListenersMA) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after it detaches.
        mListener = null;
    }
}
