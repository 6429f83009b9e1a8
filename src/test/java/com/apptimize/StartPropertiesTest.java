package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPropertiesTest {

    @Test
    public void validatePropertiesRejectsUnknownAndTrimsKnown() {
        Properties unknown = new Properties();
        unknown.setProperty("no_such_property", "1");
        assertThrows(InvalidPropertyException.class, () -> ApptimizeSession.validateProperties(unknown));

        // The allowed names come from the SDK's (empty) string table, so the one known name is "".
        Properties known = new Properties();
        known.setProperty("", "  value  ");
        ApptimizeSession.validateProperties(known);
        assertEquals("value", known.getProperty(""));
    }
}
