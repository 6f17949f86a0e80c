// Stand-in for Google Play services Maps' MapFragment (com.google.android.gms.maps), which is not
// served in a version the app can use (getMap() is gone from the served versions). A platform
// fragment, placed by a <fragment> tag, whose view is a plain light panel with the map's camera
// target and marker titles; getMap() hands out its stand-in GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
        view.setGravity(Gravity.CENTER);
        map.view = view;
        map.show();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    /**
     * Never null, unlike the Maps SDK's getMap before the view is ready.
     */
    public GoogleMap getMap() {
        return map;
    }
}
