/*
 * Job run on a schedule that restarts DaemonService when the running-service list does not contain
 * it.
 */
package com.belrivia.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import com.wh.tools.CheckUtils;

/**
 * ShowInfoActivity 定时调度的任务：守护服务没有运行时重新启动它。
 */
public class DaemoJobService extends JobService {
    private static final String TAG = "DaemoJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        // Matches on the fully qualified class name string, so renaming or moving DaemonService
        // requires updating this literal.
        if (!CheckUtils.isServiceWork(this, "com.belrivia.service.DaemonService")) {
            Log.d(TAG, "DaemonService booting...");
            startService(new Intent(this, DaemonService.class));
        }
        // Returning false tells the scheduler the work finished inside this call; onStopJob
        // returning false asks for no retry.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
