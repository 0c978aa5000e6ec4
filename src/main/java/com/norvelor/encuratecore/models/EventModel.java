/*
 * Holds one event loaded from JSON and decides whether, and in what order, it is displayed.
 * setFieldFromJSON fills the fields key by key, builds a nested StyleModel through the loader and
 * turns millisecond timestamps into Calendar display dates. shouldBeShownOn tests a moment against
 * those dates and treats the end date as covering its whole day. compareTo orders events by end
 * date, then by start date, and a missing date sorts first.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventModel implements JSONLoadable, Comparable<EventModel> {
    private final AppModel app;

    public EventModel(AppModel app) {
        this.app = app;
    }

    // fields from the JSON data:

    private String id = "";
    public String getId() { return id; }

    private String fullName = "";
    public String getFullName() { return fullName; }

    private String shortName = null;
    /**
     * Falls back to fullName when no shortName key was loaded.
     */
    public String getShortName() { return (this.shortName == null) ? this.fullName : this.shortName; }

    private String imageAssetID = "";
    public String getImageAssetID() { return imageAssetID; }

    public AssetModel getImageAsset() {
        return app.getAsset(imageAssetID);
    }

    private StyleModel style = null;
    public StyleModel getStyle() { return style; }


    private String description = "";
    public String getDescription() { return description; }

    private String dateAndTimeText = "";
    public String getDateAndTimeText() { return dateAndTimeText; }

    /**
     * Both display dates stay null until loaded, and a null date leaves that side of the display
     * window open in shouldBeShownOn.
     */
    private Calendar displayStartDate = null;
    public Calendar getDisplayStartDate() { return displayStartDate; }
    private Calendar displayEndDate = null;
    public Calendar getDisplayEndDate() { return displayEndDate; }

    public boolean shouldBeShownOn(Calendar d) {
        // An event whose start lies after d is hidden, while a start equal to d still shows it.
        if (this.displayStartDate != null && this.displayStartDate.after(d)) {
            return false;
        }
        if (this.displayEndDate != null) {
            // The display date is inclusive of the entire day, so that when the display is ending on date, we need
            // to display the event at any time on that day (even after the hours it's displayed in the actual event.
            // Therefore, we set the check date to the end of the day.
            Calendar endOfDay = (Calendar) this.displayEndDate.clone();
            endOfDay.set(Calendar.HOUR_OF_DAY, 23);
            endOfDay.set(Calendar.MINUTE, 59);
            endOfDay.set(Calendar.SECOND, 59);
            endOfDay.set(Calendar.MILLISECOND, 999);

            // Example: an end date of 10:00 on some day becomes 23:59:59.999 of that day, so a
            // check at 18:00 on the same day still returns true.
            if (endOfDay.before(d)) {
                return false;
            }
        }
        return true;
    }

    // methods based on processed fields:

    @Override
    public int compareTo(EventModel other) {
        Calendar otherEnd = other.getDisplayEndDate();
        // Events without an end date sort before events with one. When both end dates are equal,
        // or both are absent, the start date decides.
        if (this.displayEndDate != null) {
            if (otherEnd != null) {
                int result = this.displayEndDate.compareTo(otherEnd);
                if (result != 0) {
                    return result;
                }
                else {
                    return this.compareStartDateTo(other.getDisplayStartDate());
                }
            }
            else {
                return 1;
            }
        }
        else if (otherEnd != null) {
            return -1;
        }
        else {
            return this.compareStartDateTo(other.getDisplayStartDate());
        }
    }

    /**
     * Follows the same null rule as compareTo: a missing start sorts first, and two missing starts
     * compare as equal and return 0.
     */
    private int compareStartDateTo(Calendar otherStart) {
        if (this.displayStartDate != null) {
            if (otherStart != null) {
                return this.displayStartDate.compareTo(otherStart);
            }
            else {
                return 1;
            }
        }
        else if (otherStart != null) {
            return -1;
        }
        return 0;
    }

    // JSON loading:

    @Override
    public void setFieldFromJSON(String key, JSONObject value, JSONDataLoader loader) throws JSONException {
        switch (key) {
        case "id":
            this.id = value.getString(key);
            break;
        case "fullName":
            this.fullName = value.getString(key);
            break;
        case "shortName":
            this.shortName = value.getString(key);
            break;
        case "image":
            this.imageAssetID = value.getString(key);
            break;

        case "style":
            // The nested style object goes to the loader, which loads it into a fresh StyleModel
            // that shares this event's AppModel.
            this.style = loader.loadFromJSON(new StyleModel(this.app), value.getJSONObject(key));
            break;

        case "description":
            this.description = value.getString(key);
            break;
        case "dateAndTimeText":
            this.dateAndTimeText = value.getString(key);
            break;
        case "displayStartDate":
        {
            Calendar cal = Calendar.getInstance();
            // The default time zone's offset is subtracted from the JSON millisecond value. The
            // offset is taken for the current instant, because cal still holds the time set by
            // getInstance. With an offset of one hour, 86400000 becomes 82800000.
            cal.setTimeInMillis(value.getLong(key) - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
            this.displayStartDate = cal;
            break;
        }
        case "displayEndDate":
        {
            Calendar cal = Calendar.getInstance();
            // Applies the same conversion as displayStartDate, here to the end date.
            cal.setTimeInMillis(value.getLong(key) - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
            this.displayEndDate = cal;
            break;
        }
        default:
            loader.keyNotFound(key);
            break;
        }
    }
}
