/*
 * Lets click handlers read a search view's selected locations and its item.
 */
package com.norvelor.encuratecore.maps;

import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.models.LocationModel;

public interface SearchItem {

    LocationModel[] getSelectedLocations();
    MapSearchItem getMapSearchItem();
}
