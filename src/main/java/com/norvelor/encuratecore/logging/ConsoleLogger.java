/*
 * An event factory that writes events to the Android log. Each event's tag is a category prefix
 * joined to the event's raw value. setValue calls build the message one field at a time, and
 * record logs it at info level.
 */
package com.norvelor.encuratecore.logging;

import android.util.Log;

public class ConsoleLogger implements EventLogger.EventFactory {

    @Override
    public EventLogger.Event createEvent(EventLogger.AppEvent eventClass) {
        // A raw value of x gives the tag "app-x"; the other factories use "ux-" and "loc-".
        return new Event("app-"+eventClass.getRawValue());
    }

    @Override
    public EventLogger.Event createEvent(EventLogger.UserExperienceEvent eventClass) {
        return new Event("ux-"+eventClass.getRawValue());
    }

    @Override
    public EventLogger.Event createEvent(EventLogger.LocatorEvent eventClass) {
        return new Event("loc-"+eventClass.getRawValue());
    }

    public class Event implements EventLogger.Event {

        private final String name;
        private String message;

        public Event(String name) {
            this.name = name;
        }

        @Override
        public void record() {
            // An event with no values set logs "><".
            Log.i(this.name, this.message == null ? "><" : this.message);
        }

        @Override
        public void setValue(String value, String name) {
            // The first value is written as name='value'; later ones are appended after ", ". For
            // example, setValue("a","k") then setValue(3,"n") gives "k='a' , n:3 ".
            if (this.message == null) {
                this.message = String.format("%1$s='%2$s' ", name, value);
            } else {
                this.message = String.format("%3$s, %1$s:'%2$s' ", name, value, this.message);
            }
        }

        @Override
        public void setValue(int value, String name) {
            if (this.message == null) {
                this.message = String.format("%1$s=%2$d ", name, value);
            } else {
                this.message = String.format("%3$s, %1$s:%2$d ", name, value, this.message);
            }
        }

        @Override
        public void setValue(boolean value, String name) {
            if (this.message == null) {
                this.message = String.format("%1$s=%2$s ", name, value ? "true" : "false");
            } else {
                this.message = String.format("%3$s, %1$s:%2$s ", name, value ? "true" : "false", this.message);
            }
        }

        @Override
        public void setValue(double value, String name) {
            if (this.message == null) {
                // %f prints six decimals, so 1.5 becomes "1.500000".
                this.message = String.format("%1$s=%2$f ", name, value);
            } else {
                this.message = String.format("%3$s, %1$s:%2$f ", name, value, this.message);
            }
        }
    }
}
