/*
 * Every two days, starting two days after scheduling, removes stored message ids whose
 * time-to-live has passed. Each id in the MESSAGE_ID set maps in shared preferences to a
 * "ttl,timestamp" string. Expired ids lose that entry and their retryUrls entry, and live ids are
 * collected. Afterwards, retryUrls keeps only keys among the live ids, and the MESSAGE_ID set is
 * rewritten to hold just those ids.
 */
package co.garvalor.app.android.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.garvalor.app.android.LemConstants;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class PeriodicCleanUpWorker extends Worker {
    private Context context;

    public PeriodicCleanUpWorker(@NonNull Context context,
                        @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;


    }
    public static void enqueueRequest(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder().build();
        PeriodicWorkRequest notifReq =
                new PeriodicWorkRequest.Builder(PeriodicCleanUpWorker.class,2, TimeUnit.DAYS)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                        .setInitialDelay(2, TimeUnit.DAYS)
                        .build();



        // KEEP leaves a job already scheduled under this name untouched, so calling this on every
        // start does not reset its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("UniquePeriodicCleanUpWorkName2", ExistingPeriodicWorkPolicy.KEEP, notifReq);
    }

    @NonNull
    @Override
    public Result doWork() {
        //get all the stored mids
        Utils utils = Utils.getInstance(context);
        Set<String> mids = utils.getStringSetFromSharedPrefs(LemConstants.MESSAGE_ID);
        Set<String> newSet = new HashSet<>();
        String value;
        if (mids != null) {
            //for each mid, get the stored ttl value and compare with the current time
            for (String mid : mids) {
                // An id with no stored value is not added to newSet, so it drops out of the set.
                if ((value = utils.getStringFromSharedPrefs(mid)) != null) {
                    String[] splitValues = value.split(",");
                    long ttl = Long.parseLong(splitValues[0]);
                    long timestamp = Long.parseLong(splitValues[1]);
                    //If ttl has expired, remove from cache
                    long diff = DateTime.now().getMillis() / 1000L - timestamp / 1000L;
                    if (ttl <= diff) {
                        utils.removeSharedPreferences(mid);
                        //Remove from the retry cache too as the TTL has expired
                        HashMap<String, Set<String>> retMap = utils.getHashMap("retryUrls");
                        if (retMap.containsKey(mid)) {
                            retMap.remove(mid);
                            utils.saveHashMap("retryUrls", retMap);
                        }
                        LemLog.debug("mid : " + mid + " got removed from cache");
                    } else
                        newSet.add(mid);
                }
            }

            //Iterate and remove from retry url cache if not present in mids
            HashMap<String, Set<String>> retMap = utils.getHashMap("retryUrls");
            // This second pass also removes retry entries whose keys are not live ids, such as
            // empty or unknown mids.
            for (Iterator<String> iterator = retMap.keySet().iterator(); iterator.hasNext(); ) {
                if (!newSet.contains(iterator.next()))
                    iterator.remove();
            }
            utils.saveHashMap("retryUrls", retMap);
        }
        // The set is written even when none was stored, leaving an empty set.
        utils.setStringSetInSharedPrefs(LemConstants.MESSAGE_ID, newSet);
        return Result.success();
    }
}
