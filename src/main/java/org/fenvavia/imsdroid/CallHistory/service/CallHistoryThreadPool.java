/*
 * Runs call-history refreshes on background threads through one shared instance.
 * launchPeriodically starts a repeating job, and launchOnceTimestamp starts a one-shot job that
 * carries the current time in seconds. Each job reads the hash and login from the configuration
 * service when it runs, and asks the repository to refresh calls only if both are non-empty. stop
 * cancels both jobs and shuts down both executors. launchPeriodically calls stop first, so
 * starting the repeating job also cancels a pending one-shot job.
 */
package org.fenvavia.imsdroid.CallHistory.service;

import android.text.TextUtils;
import android.util.Log;

import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.fenvavia.imsdroid.CallHistory.repository.CallHistoryRepository;
import org.fenvavia.ngn.services.INgnConfigurationService;

public class CallHistoryThreadPool {

    private static final String TAG = CallHistoryThreadPool.class.getCanonicalName();

    // CallHistoryThreadPool requests to this repository
    private CallHistoryRepository mRepository;
    private INgnConfigurationService mConfigurationService;

    // Scheduling poolExecutorService
    public static int HISTORY_REQUEST_SCHEDULE_SLOW = 30;
    /**
     * Handles kept so stop can cancel the repeating job and the one-shot job.
     */
    private ScheduledFuture scheduledFuture, scheduledFutureTimestamp;

    private ScheduledExecutorService scheduledExecutorService, scheduledExecutorServiceTimestamp;

    private CallHistoryThreadPool() {}

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and only once, with class initialization guarding it across threads.
     */
    private static class SingletonHolder {
        private static final CallHistoryThreadPool instance = new CallHistoryThreadPool();
    }

    public static CallHistoryThreadPool getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Launch History Request periodically
     */
    public void launchPeriodically(int schedule) {

        stop();     // Stopping poolExecutorService to allow singleton

        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The jobs read this field when they run, not when they are scheduled, so a later launch
        // that replaces it also changes the instance an already scheduled job uses.
        mRepository = new CallHistoryRepository(djanah.getContext());
        mConfigurationService = Engine.getInstance().getConfigurationService();

        // An initial delay of 0 runs the first refresh at once, then one every schedule seconds;
        // for example, 30 gives runs at 0, 30 and 60 s. A period of zero or less makes this call
        // throw, runs never overlap, and an exception escaping run stops all later runs.
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.",    "");
                String login = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

                if (hashTemp.length() > 0 && login.length() > 0) {
                    mRepository.refreshCallHistory(login,"calls", hashTemp);
                }
            }
        }, 0, schedule, TimeUnit.SECONDS);
    }

    /**
     * Launch History Request once, with the current timestamp in seconds
     */
    public void launchOnceTimestamp() {

        if (scheduledExecutorServiceTimestamp != null) {
            scheduledExecutorServiceTimestamp.shutdown();
        }
        scheduledExecutorServiceTimestamp = Executors.newScheduledThreadPool(1);
        mRepository = new CallHistoryRepository(djanah.getContext());
        mConfigurationService = Engine.getInstance().getConfigurationService();

        scheduledFutureTimestamp = scheduledExecutorServiceTimestamp.schedule(new Runnable() {
            @Override
            public void run() {
                String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.",    "");
                String login = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

                if (!TextUtils.isEmpty(hashTemp) && !TextUtils.isEmpty(login)) {
                    // Integer division drops the milliseconds, so 1234567 ms becomes 1234.
                    Long tsLong = System.currentTimeMillis()/1000;
                    mRepository.refreshCallHistoryTimestamp(login,"calls", hashTemp, tsLong.toString());
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Stop pooling method
     */
    public void stop() {
        Log.d(TAG, "RECEIVED STOP COMMAND");
        if (scheduledFuture != null) {
            // cancel(true) also interrupts a refresh that is running now.
            scheduledFuture.cancel(true);
        }
        if (scheduledFutureTimestamp != null){
            scheduledFutureTimestamp.cancel(true);
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        if (scheduledExecutorServiceTimestamp != null){
               scheduledExecutorServiceTimestamp.shutdown();
        }
    }

}
