/*
 * Starts the application once for the class through the Dropwizard extension and takes
 * SettingsService from it. The tests check that getNewId hands out consecutive eight-digit ids and
 * that properties saved as strings come back parsed to the requested type or fall back to the
 * given default.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(DropwizardExtensionsSupport.class)
class SettingsServiceIT {

    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();

    @Test
    void idsAreEightDigitsAndGrow() {
        SettingsService settings = TestApp.get(APP, SettingsService.class);
        String first = settings.getNewId();
        String second = settings.getNewId();
        assertTrue(first.matches("\\d{8}"), first);
        // Two calls in a row must differ by exactly one, e.g. 00000041 then 00000042; parsing both
        // as long drops the leading zeros before the comparison.
        assertEquals(Long.parseLong(first) + 1, Long.parseLong(second));
    }

    @Test
    void propertiesAreSavedAndReadTyped() {
        SettingsService settings = TestApp.get(APP, SettingsService.class);
        // Nothing has been saved under t_flag yet, so the default true must come back.
        assertEquals(Boolean.TRUE, settings.getProperty("t_flag", Boolean.class, true));
        // Stored values are strings, and "1", "0" and "true" must all parse to Boolean. Each read
        // passes a default opposite to the expected value, so a silent fallback to the default
        // would fail the assertion.
        settings.saveProperty("t_flag", "1");
        assertEquals(Boolean.TRUE, settings.getProperty("t_flag", Boolean.class, false));
        settings.saveProperty("t_flag", "0");
        assertEquals(Boolean.FALSE, settings.getProperty("t_flag", Boolean.class, true));
        settings.saveProperty("t_flag", "true");
        assertEquals(Boolean.TRUE, settings.getProperty("t_flag", Boolean.class, false));
        settings.saveProperty("t_num", " 42 ");
        // Whitespace is ignored only for typed reads: Integer yields 42, while the String read on
        // the next line returns the raw " 42 ".
        assertEquals(42, settings.getProperty("t_num", Integer.class, 0));
        assertEquals(" 42 ", settings.getProperty("t_num", String.class, null));
        settings.saveProperty("t_num", "");
        // An empty stored value counts as absent for Integer, so the default 7 is returned instead
        // of a parse failure.
        assertEquals(7, settings.getProperty("t_num", Integer.class, 7));
        // This key is never saved in the test, so 1800 must come from data the application already
        // holds when it starts.
        assertEquals(1800, settings.getProperty("start_VDB_duration_sec", Integer.class, 0));
    }
}
