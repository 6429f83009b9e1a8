/*
 * Checks ApptimizeSession's static helpers that read start properties. Unknown names are rejected
 * and known values are trimmed. The region is read as given, and the poll and sync intervals are
 * raised to at least 3000 ms, with non-numbers rejected. Boolean flags are true only for "true" in
 * any case. Each helper takes a Properties object and is called directly, without starting the
 * SDK.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPropertiesTest {

    // The property names come from the SDK's (empty) string table, so each one the helpers read is "".
    private static Properties with(String value) {
        Properties properties = new Properties();
        properties.setProperty("", value);
        return properties;
    }

    @Test
    public void validatePropertiesRejectsUnknownAndTrimsKnown() {
        Properties unknown = new Properties();
        unknown.setProperty("no_such_property", "1");
        // A name the SDK doesn't know raises InvalidPropertyException rather than being ignored.
        assertThrows(InvalidPropertyException.class, () -> ApptimizeSession.validateProperties(unknown));

        Properties known = with("  value  ");
        // validateProperties changes the given Properties in place: the surrounding spaces are
        // trimmed from the stored value.
        ApptimizeSession.validateProperties(known);
        assertEquals("value", known.getProperty(""));
    }

    @Test
    public void resolverGivesTheValueGivenAndNullWithoutOne() {
        assertNull(ApptimizeSession.resolveRegion(new Properties()));
        assertEquals("eu", ApptimizeSession.resolveRegion(with("eu")));
    }

    @Test
    public void intervalsAreRaisedTo3000MsAndABadNumberIsRejected() {
        // A missing property gives null rather than a default interval.
        assertNull(ApptimizeSession.getPollIntervalMs(new Properties()));
        assertNull(ApptimizeSession.getSyncIntervalMs(new Properties()));
        // 100 and 2999 are both raised to the 3000 ms floor, while 5000 is kept as given.
        assertEquals(Long.valueOf(3000), ApptimizeSession.getPollIntervalMs(with("100")));
        assertEquals(Long.valueOf(3000), ApptimizeSession.getSyncIntervalMs(with("2999")));
        assertEquals(Long.valueOf(5000), ApptimizeSession.getPollIntervalMs(with("5000")));
        assertThrows(InvalidPropertyException.class, () -> ApptimizeSession.getPollIntervalMs(with("soon")));
        assertThrows(InvalidPropertyException.class, () -> ApptimizeSession.getSyncIntervalMs(with("soon")));
    }

    @Test
    public void booleanPropertiesReadTrueAndDefaultWhenMissing() {
        Properties none = new Properties();
        // Missing, the optional read gives null while the two flag checks give false.
        assertNull(ApptimizeSession.getOptionalBoolean(none));
        assertFalse(ApptimizeSession.isFeatureEnabled(none));
        assertFalse(ApptimizeSession.isLoggingEnabled(none));

        Properties on = with("TRUE");
        assertTrue(ApptimizeSession.getOptionalBoolean(on));
        assertTrue(ApptimizeSession.isFeatureEnabled(on));
        assertTrue(ApptimizeSession.isLoggingEnabled(on));
        // "yes" reads as false rather than null; of the values shown, only "true" in any case
        // counts.
        assertFalse(ApptimizeSession.getOptionalBoolean(with("yes")));
    }
}
