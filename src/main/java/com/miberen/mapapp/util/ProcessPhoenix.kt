/*
 * One static call, usable from Java, builds an intent for the start activity with the NEW_TASK and
 * CLEAR_TASK flags, so the old activity stack is dropped, and then kills its own process id.
 */
package com.miberen.mapapp.util

import android.content.Context
import android.content.Intent
import android.os.Process
import com.miberen.mapapp.MapAppStartActivity2

/** Restarts the app: opens the start activity in a fresh task, then ends the current process. */
object ProcessPhoenix {

    @JvmStatic
    fun restart(ctx: Context) {
        val intent = Intent(ctx, MapAppStartActivity2::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ctx.startActivity(intent)
        // Must follow startActivity, because nothing runs after the process is killed.
        Process.killProcess(Process.myPid())
    }
}
