/*
 * Robolectric test of geofencing, from scheduling the job to the report. With geofencing on in the
 * meta-data, scheduleJob must leave a periodic, persisted job for LocationUpdateJobService. The
 * test then calls the service's onStartJob itself, first without and then with the fine-location
 * permission; only the second call registers a passive-provider PendingIntent. A simulated fix
 * then goes through that intent to the receiver, and the JVM's HTTP proxy properties send its GET
 * request to the LocalServer.
 */
package co.garvalor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import co.garvalor.app.android.geofencepush.LocationUpdateJobService;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private LocalServer server;
    /**
     * Snapshot of the system properties taken when the test object is created. tearDown restores
     * it so the proxy settings set below do not reach later tests.
     */
    private final Properties savedProperties = (Properties) System.getProperties().clone();

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        System.setProperties(savedProperties);
        server.close();
    }

    @Test
    public void theScheduledJobRegistersForFixesAndEachFixIsReported() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-geo");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        metaData.putBoolean("Garvalor.ENABLE_GEOFENCE", true);
        TestHost.setMetaData(metaData);
        GarvalorHelper helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init(TestHost.app());
        TestHost.awaitConfig();
        // The advertising id that the report must carry as advid.
        Utils.getInstance(TestHost.app()).setStringInSharedPrefs("advId", "adv-1");

        helper.scheduleJob(TestHost.app());
        JobInfo job = TestHost.app().getSystemService(JobScheduler.class).getPendingJob(LemConstants.LEM_JOB_ID);
        assertEquals(LocationUpdateJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());

        // The system starts the job; without the location permission it registers nothing.
        LocationManager locations = TestHost.app().getSystemService(LocationManager.class);
        LocationUpdateJobService service = Robolectric.buildService(LocationUpdateJobService.class).create().get();
        // onStartJob returns false both times, so the job ends at once. The second call still
        // leaves its location registration in place.
        assertFalse(service.onStartJob(null));
        assertTrue(shadowOf(locations).getLocationUpdatePendingIntents().isEmpty());
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(service.onStartJob(null));
        assertEquals(1, shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size());

        // The geo endpoint is fixed in the code: the JVM's proxy setting sends it to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        shadowOf(locations).simulateLocation(fix);
        // Running the main looper delivers the PendingIntent broadcast, and the receiver then
        // starts its reporting thread.
        ShadowLooper.idleMainLooper();

        LocalServer.Request report = server.take("/geo", 10000);
        // The whole query is compared, so the parameter order and the way 12.5 and 77.25 are
        // written are part of the check.
        assertEquals("GET advid=adv-1&writeKey=wk-geo&lat=12.5&long=77.25&type=1", report.method + " " + report.query);
    }
}
