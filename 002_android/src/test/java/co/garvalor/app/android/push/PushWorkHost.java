package co.garvalor.app.android.push;

import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The host's parts for the HMS and queued-push tests: WorkManager with a driver that stands for
 * the device meeting constraints and delays, and the app's own Huawei service.
 */
final class PushWorkHost {

    private PushWorkHost() {
    }

    /** The app's service named by Garvalor.APP_HUAWEI_SERVICE, receiving messages not from Garvalor. */
    public static class HostHuaweiService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * A fresh app process with push on, Firebase and WorkManager started as the app starts them,
     * and the SDK initialised from the manifest meta-data with the local server as its server.
     */
    static void startSdk(LocalServer server) throws Exception {
        TestHost.resetSdk();
        initWorkManager();
        TestHost.initFirebase();
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-push");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        metaData.putBoolean("Garvalor.ENABLE_PUSH", true);
        metaData.putString("Garvalor.APP_HUAWEI_SERVICE", HostHuaweiService.class.getName());
        TestHost.setMetaData(metaData);
        GarvalorHelper.getInstance(TestHost.app()).init(TestHost.app());
        TestHost.awaitConfig();
    }

    /** WorkManager as the app's start-up initialises it; work runs when {@link #run} lets it. */
    static void initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(TestHost.app());
    }

    static List<WorkInfo> infos(Class<?> worker) {
        return get(WorkManager.getInstance(TestHost.app()).getWorkInfosByTag(worker.getName()));
    }

    static List<WorkInfo> unique(String name) {
        return get(WorkManager.getInstance(TestHost.app()).getWorkInfosForUniqueWork(name));
    }

    private static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs every enqueued work of the worker class, as when its network and delay come (a retry
     * of one-time work follows at once); returns the states of the works run.
     */
    static List<WorkInfo> run(Class<?> worker) throws Exception {
        return run(infos(worker));
    }

    /** Runs each of the given works that is enqueued; returns their states afterwards. */
    static List<WorkInfo> run(List<WorkInfo> works) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(TestHost.app());
        List<WorkInfo> after = new ArrayList<>();
        for (WorkInfo info : works) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                driver.setInitialDelayMet(info.getId());
                try {
                    driver.setPeriodDelayMet(info.getId());
                } catch (IllegalArgumentException notPeriodic) {
                    // one-time work has no period
                }
                driver.setAllConstraintsMet(info.getId());
                after.add(get(WorkManager.getInstance(TestHost.app()).getWorkInfoById(info.getId())));
            }
        }
        return after;
    }

    /** Requests recorded so far, waiting until one to pathPrefix has come. */
    static List<LocalServer.Request> requests(LocalServer server, String pathPrefix) throws Exception {
        List<LocalServer.Request> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (seen.stream().noneMatch(r -> r.path.startsWith(pathPrefix))) {
            assertTrue("no request to " + pathPrefix, System.currentTimeMillis() < end);
            seen.addAll(server.drain(50));
        }
        return seen;
    }
}
