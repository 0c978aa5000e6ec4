package com.norvelor.encuratecore.maps;

import androidx.fragment.app.Fragment;

import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.models.LocationModel;

// SKELETON: written out in issue 6.
public class MapFragment extends Fragment {
    public static MapFragment newInstance() { return new MapFragment(); }
    public void setSelectedLocationsFromSearch(LocationModel[] locations) { }
    public void setSelectedSearchItem(MapSearchItem item) { }
}
