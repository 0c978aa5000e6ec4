package com.norvelor.encuratecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.LocaleList;

import com.norvelor.encuratecore.logging.ConsoleLogger;
import com.norvelor.encuratecore.logging.EventLogger;
import com.norvelor.encuratecore.models.AppModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The rules the screens rest on: loading the config and choosing its locale. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Builds a fresh AppModel instead of the shared one, so these loads leave the app's own config
     * alone. The console logger is added because the test below reads the load errors back from
     * the log.
     */
    private static AppModel load(String json) throws Exception {
        EventLogger logger = new EventLogger();
        logger.add(new ConsoleLogger());
        return new JSONDataLoader("test.json", logger).loadFromJSON(new AppModel(), new JSONObject(json));
    }

    @Test
    public void badKeysAreLoggedAndSkippedAlone() throws Exception {
        // Each bad value sits beside good keys at the same level and in a nested tour, to show
        // that only the bad key is skipped.
        AppModel app = load("{id:'a', colour:'red', showHomeLikesButton:'maybe', showSurveyQuestions:'often',"
                + " tours:[{id:'t', timeEstimate:'long', fullName:'T'}]}");
        assertEquals("a", app.getID());
        // "maybe" is not a boolean, so the default of true stays.
        assertTrue(app.getShowHomeLikesButton());
        assertEquals(AppModel.ShowSurveyOptions.none, app.getShowSurveyQuestions());
        assertEquals("T", app.getTour("t").getFullName());

        List<String> keys = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("app-LoadError")) {
            // Keeps only what is inside key:'...'. (?s) lets .* run across line breaks in a
            // message.
            keys.add(item.msg.replaceAll("(?s).*key:'([^']*)'.*", "$1").trim());
        }
        // Sorted so the check does not depend on the order the loader logs in.
        keys.sort(null);
        assertEquals("[colour, showHomeLikesButton, showSurveyQuestions, tours/0/timeEstimate]", keys.toString());
    }

    @Test
    public void missingKeysKeepTheDefaults() throws Exception {
        AppModel app = load("{fullName:'The Grove'}");
        // With no short name given, the full name stands in for it.
        assertEquals("The Grove", app.getShortName());
        assertTrue(app.getShowHomeEventsButton() && app.getShowHomeLikesButton() && app.getShowHomeHelpButton());
        assertFalse(app.getAllowLiveEvents());
        assertEquals(AppModel.ShowSurveyOptions.none, app.getShowSurveyQuestions());
        assertEquals(0, app.getTours().length);
        assertEquals(0, app.getLocators().length);
        assertTrue(app.getStyle() != null && app.getListStyle() == null);
    }

    private static String localeFor(String language, String... defined) throws Exception {
        // AppManager reads the defined locales from content/locales.json, which this app does not ship
        Method localeToUse = AppManager.class.getDeclaredMethod("localeToUse", List.class, String.class);
        localeToUse.setAccessible(true);
        return (String) localeToUse.invoke(AppManager.getInstance(), Arrays.asList(defined), language);
    }

    @Test
    public void theLocaleFollowsThePreferredLocalesOfTheAppLanguage() throws Exception {
        // The device's preferred locales: French first, then British English.
        LocaleList.setDefault(new LocaleList(Locale.FRANCE, Locale.UK));
        // a preferred locale in another language never wins; lang-COUNTRY before lang
        assertEquals("en-GB", localeFor("en", "fr", "en", "en-GB"));
        // the bare language when the country is not listed
        assertEquals("en", localeFor("en", "fr", "en-US", "en"));
        // no preferred locale of the language: the first listed one of it
        assertEquals("de-AT", localeFor("de", "fr-FR", "de-AT", "de"));
        // none of the language at all: the last one listed
        assertEquals("es", localeFor("pt", "fr", "es"));
    }
}
