package co.garvalor.app.android.example;

import android.app.Application;
import android.os.Bundle;

import co.garvalor.app.android.AttributeBuilder;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: an app that embeds the SDK, played under Robolectric. Its manifest meta-data names the
 * write key and the server (here a local one on 127.0.0.1); at start it calls init, then tracks an
 * event, which the server receives. Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        try (LocalServer server = new LocalServer()) {
            Bundle metaData = new Bundle();
            metaData.putString("Garvalor.WRITE_KEY", "example-write-key");
            metaData.putString("Garvalor.SERVER_URL", server.url());
            TestHost.setMetaData(metaData);

            Application app = TestHost.app();
            GarvalorHelper garvalor = GarvalorHelper.getInstance(app);
            garvalor.init(app);
            TestHost.awaitConfig();
            garvalor.track("Example Opened",
                    new AttributeBuilder.Builder().addAttribute("screen", "home").build(), null);

            System.out.println("The server received: " + server.take("/analyze/analyze.php", 10000));
        }
    }
}
