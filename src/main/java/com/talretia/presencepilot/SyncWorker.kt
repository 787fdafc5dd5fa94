/*
 * Runs one sync pass as background work. A license block counts as success, so it is not retried;
 * any other failure asks WorkManager to retry.
 */
package com.talretia.presencepilot

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = try {
        SyncEngine(applicationContext).run(); Result.success()
    } catch (_: LicenseBlockedException) { Result.success() } catch (_: Exception) { Result.retry() }
}
