/*
 * Callback contract: handle an intent, finish a job with a reschedule flag, and stop a job by id.
 */
package app.measurement.service;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallbacks {

    void handleIntent(Intent intent);

    void jobFinished(JobParameters parameters, boolean shouldReschedule);

    boolean stopJob(int jobId);
}
