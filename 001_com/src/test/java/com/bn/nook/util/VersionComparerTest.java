package com.bn.nook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start installs a bundled page set only when its version is newer than the installed one
 */
public class VersionComparerTest {
    @Test
    public void comparesVersionPartsByNumber() {
        assertTrue(VersionComparer.compare("5.9.1", "5.10.0") < 0);
        assertTrue(VersionComparer.compare("5.2.1", "5.2") > 0);
        assertEquals(0, VersionComparer.compare("5.2", "5.2.0"));
        assertTrue(VersionComparer.compare("5.2.1b", "5.2.1a") > 0);
    }
}
