/*
 * Checks that the string id pinned in StringResIds resolves, through the Robolectric application
 * context, to its expected English text.
 */
package com.miberen.mapapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun pinnedStringIdLoadsItsText() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("Help", ctx.getString(StringResIds.help))
    }
}
