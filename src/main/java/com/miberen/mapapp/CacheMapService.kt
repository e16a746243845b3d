/*
 * Keeps a scheduled job open while an AsyncTask sleeps on a background thread. When the sleep
 * ends, onPostExecute closes the job on the main thread with jobFinished and asks for no
 * reschedule.
 */
package com.miberen.mapapp

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.AsyncTask
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import androidx.compose.runtime.internal.StabilityInferred

/**
 * Job service that waits five seconds and then finishes the job.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@StabilityInferred(parameters = 0)
class CacheMapService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        LoadTask(this).execute(params)
        // Returning true tells the scheduler the job is still running after this method returns.
        // It stays open until LoadTask calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning false asks the scheduler not to retry a job it stops early. The running
        // LoadTask is not cancelled here.
        return false
    }

    /**
     * Waits in the background, then reports the job as finished.
     */
    private class LoadTask(private val service: JobService) : AsyncTask<JobParameters, Void, JobParameters>() {
        override fun doInBackground(vararg params: JobParameters): JobParameters {
            return runDelay(*params)
        }

        override fun onPostExecute(result: JobParameters) {
            finishJob(result)
        }

        private fun runDelay(vararg params: JobParameters): JobParameters {
            SystemClock.sleep(5000)
            // Only the first parameters object is passed on; onStartJob always executes the task
            // with exactly one.
            return params[0]
        }

        private fun finishJob(jobParameters: JobParameters) {
            service.jobFinished(jobParameters, false)
        }
    }
}
