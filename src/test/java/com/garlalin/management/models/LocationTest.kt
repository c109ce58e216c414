/*
 * Checks the fallbacks of getSimpleAddress. A non-empty short address wins, an empty or null one
 * yields the formatted address, and with both null the result is an empty string.
 */
package com.garlalin.management.models

import org.junit.Assert.assertEquals
import org.junit.Test

class LocationTest {

    @Test
    fun `the simple address is the short one, else the formatted one, else blank`() {
        assertEquals("Main St 5", Location("Main St 5, Town", "Main St 5").getSimpleAddress())
        assertEquals("Main St 5, Town", Location("Main St 5, Town", "").getSimpleAddress())
        assertEquals("Main St 5, Town", Location("Main St 5, Town", null).getSimpleAddress())
        assertEquals("", Location(null, null).getSimpleAddress())
    }
}
