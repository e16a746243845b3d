/*
 * Checks that the storage locations CacheRoots lists include the app's external files folder,
 * removable and labelled as primary storage. The folder is selected only when the path passed in
 * is that folder, so selection follows the argument rather than the folder alone.
 */
package com.miberen.mapapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheRootsTest {

    @Test
    fun theAppFolderIsOfferedAndTheCurrentRootIsMarked() {
        val ctx = RuntimeEnvironment.getApplication()
        val appDir = ctx.getExternalFilesDir(null)!!
        val roots = CacheRoots.listStorageLocations(ctx, appDir.absolutePath)
        val item = roots.single { it.file == appDir }
        assertTrue(item.isSelected())
        assertTrue(item.isRemovable())
        assertFalse(CacheRoots.listStorageLocations(ctx, "/elsewhere").single { it.file == appDir }.isSelected())
        assertEquals(ctx.getString(StringRes.primaryStorage), item.label)
    }
}
