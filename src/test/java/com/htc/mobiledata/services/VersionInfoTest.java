package com.htc.mobiledata.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The software-update step's version rule: major, minor and patch decide in turn, the prefix is
 * ignored, and a part missing before a difference cannot be compared.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {
    @Test
    public void partsDecideInTurnAndAMissingPartCannotBeCompared() {
        VersionInfo running = new VersionInfo(35, "1.2@45");
        assertEquals("35-1.2@45", running.toString());
        assertEquals(Boolean.TRUE, running.compareTo(new VersionInfo("34-1.2@44")));
        assertEquals(Boolean.FALSE, running.compareTo(new VersionInfo("35-1.3@1")));
        assertNull(running.compareTo(new VersionInfo("1-1.2@45")));
        assertEquals("a difference before the missing part decides", Boolean.FALSE,
                new VersionInfo("3-1.2").compareTo(new VersionInfo("3-1.3@7")));
        try {
            running.compareTo(new VersionInfo("35-1.2"));
            fail("no patch to compare");
        } catch (NumberFormatException expected) {
            assertEquals("no CL", expected.getMessage());
        }
    }
}
