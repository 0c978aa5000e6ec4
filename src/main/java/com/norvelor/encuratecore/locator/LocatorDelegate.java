/*
 * Callbacks a locator scanner uses to set, query and clear the current and active locators, get
 * its logger and map beacon ids to a locator.
 */
package com.norvelor.encuratecore.locator;

import com.norvelor.encuratecore.logging.EventLogger;
import com.norvelor.encuratecore.models.LocatorModel;

public interface LocatorDelegate {

    boolean doesSetCurrentLocator(LocatorModel locator);
    String getCurrentLocatorID();
    void clearCurrentLocator();

    boolean doesSetActiveLocator(LocatorModel selected);
    String getActiveLocatorID();
    EventLogger getLogger();

    LocatorModel locatorModelFor(byte[] namespace, byte[] instance);

}
