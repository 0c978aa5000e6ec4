/*
 * Turns a fixed array of map search items into a filtered list for a list view, showing each match
 * as a SearchResultCell. filter rebuilds the visible list from the array and notifies the view.
 * getView binds each cell by the item's type and attaches a tap handler that passes the chosen
 * item to the hosting MapActivity and clears the search fragment. The visible list starts empty,
 * so nothing shows until a non-empty query has been filtered.
 */
package com.norvelor.encuratecore.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.LocationTypeModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewAdapter extends BaseAdapter {

    /**
     * Read once when the adapter is built; the cell style below comes from it.
     */
    private final AppModel app = AppManager.getApp();
    private Context ctx;
    private Fragment parentFragment;
    private StyleModel itemStyle = null;
    /**
     * Full set of candidates; filter only reads it and never changes it.
     */
    private MapSearchItem[] searchItemArray;
    /**
     * Items currently shown. getCount, getItem and getView all read this list, so a position
     * refers to it, not to the array.
     */
    private List<MapSearchItem> searchItemList = new ArrayList<>();
    /**
     * Last query exactly as typed, before lowercasing; it is kept only to hand to the logger when
     * a result is tapped.
     */
    private String queryString = "";

    public ListViewAdapter(Context ctx, MapSearchItem[] searchItemArray, Fragment parentFragment) {
        this.ctx = ctx;
        this.searchItemArray = searchItemArray;
        this.parentFragment = parentFragment;
        // Built once here and shared by every cell the adapter binds.
        this.itemStyle = new StyleModel(app.getStyle(), false, app.getListItemStyle());
    }

    @Override
    public int getCount() {
        return this.searchItemList.size();
    }

    @Override
    public MapSearchItem getItem(int position) {
        return this.searchItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell;

        // Reuses a recycled cell when the list offers one; the casts below assume any convertView
        // is a SearchResultCell made here.
        if(convertView == null) {
            cell = new SearchResultCell(this.ctx);
        } else {
            cell = convertView;
        }

        MapSearchItem mapSearchItem = this.searchItemList.get(position);

        // Picks the init overload that matches the item's runtime type.
        if (mapSearchItem instanceof PointOfInterestModel) {
            ((SearchResultCell) cell).init((PointOfInterestModel)mapSearchItem, this.itemStyle);
        } else if (mapSearchItem instanceof LocationModel) {
            ((SearchResultCell) cell).init((LocationModel)mapSearchItem, this.itemStyle);
        } else if (mapSearchItem instanceof LocationTypeModel) {
            ((SearchResultCell) cell).init((LocationTypeModel)mapSearchItem, this.itemStyle);
        } else if (mapSearchItem instanceof TourModel) {
            ((SearchResultCell) cell).init((TourModel)mapSearchItem, this.itemStyle);
        }



        // A new listener on each bind replaces the one a recycled cell carried. Taps do nothing
        // unless the context is a MapActivity, and parentFragment must then be a SearchFragment
        // for the cast to hold.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ctx instanceof MapActivity) {

                    AppManager.getInstance().getLogger().uxSearchResult(queryString, ((SearchItem)view).getMapSearchItem());
                    ((MapActivity) ctx).onSelectSearchResult(view);
                    ((SearchFragment)parentFragment).clearSearch();
                    // Empties the results once a choice has been made, so old matches are not kept
                    // for the next search.
                    searchItemList.clear();
                }
            }
        });

        StyledActivity.applyStyleToView(this.ctx, cell, this.itemStyle);

        return cell;
    }

    public void filter(String queryString) {

        this.queryString = queryString;

        // Matching is done on the lowercased query; for example "Cafe" is logged as "Cafe" but
        // matched as "cafe".
        queryString = queryString.toLowerCase(Locale.getDefault());

        // An empty query leaves the current list as it is, though the view is still notified
        // below.
        if (queryString.length() > 0) {
            this.searchItemList.clear();

            for(MapSearchItem mapSearchItem : this.searchItemArray) {

                // Only searchable points of interest and locations can enter the results; other
                // item types are skipped even when searchable.
                if (mapSearchItem.isSearchable() && mapSearchItem instanceof PointOfInterestModel && ((PointOfInterestModel)mapSearchItem).matchesSearchString(queryString)) {
                    this.searchItemList.add(mapSearchItem);
                } else if (mapSearchItem.isSearchable() && mapSearchItem instanceof LocationModel &&((LocationModel)mapSearchItem).matchesSearchString(queryString)) {
                    this.searchItemList.add(mapSearchItem);
                }

            }
        }

        notifyDataSetChanged();
    }

    /**
     * Empties the results but does not call notifyDataSetChanged itself.
     */
    public void clearSearch() {
        this.searchItemList.clear();
    }
}
