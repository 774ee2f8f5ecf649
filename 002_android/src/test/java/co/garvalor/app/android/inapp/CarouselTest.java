/*
 * Tests the carousel and its popup dialog under Robolectric. The SDK is set up with in-app enabled
 * and a server URL on loopback. The first test routes the carousel's https request through a local
 * server acting as proxy; that server cannot tunnel, so the request fails and a toast starting
 * "network issue" is expected. The test then builds the carousel's response listener by reflection
 * and feeds it a native response, checking the slides it lays out and that they cycle. The second
 * test checks that PopupDialog shows the pop_up layout full screen.
 */
package co.garvalor.app.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.R;
import co.garvalor.app.android.carousel.Carousel;
import co.garvalor.app.android.carousel.SliderLayout;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import com.android.volley.Response;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        app = TestHost.app();
        Bundle metaData = new Bundle();
        metaData.putBoolean("Garvalor.ENABLE_INAPP", true);
        TestHost.setMetaData(metaData);
        GarvalorHelper.getInstance(app).init("wk-test", "http://127.0.0.1:9", null, false, false);
        TestHost.awaitConfig();
    }

    /**
     * Uses the first declared constructor, so it relies on each named class having exactly one.
     * setAccessible lets the test reach constructors that are not public.
     */
    private static Object make(String className, Object... args) throws Exception {
        Constructor<?> constructor = Class.forName("co.garvalor.app.android.carousel." + className)
                .getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void asyncCarouselFailsIntoAToastAndANativeResponseFillsTheLayout() throws Exception {
        // The slider comes from the same pop_up layout the popup uses, inflated with no parent.
        SliderLayout slider = LayoutInflater.from(app).inflate(R.layout.pop_up, null).findViewById(R.id.slider);
        Carousel carousel = new Carousel(app);

        // the fixed CDN URL goes to a local proxy that cannot tunnel it: the request ends on the error path
        try (LocalServer proxy = new LocalServer()) {
            // Set just before the request and cleared in finally, so later tests are not routed
            // through a closed proxy.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.port()));
            carousel.createCarouselAsync(slider, null);
            TestHost.await("error toast", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("network issue"));

        // The listener wraps a CarouselLoaderThread built from this carousel and slider, the same
        // pairing the async path uses.
        Response.Listener<JSONObject> listener = (Response.Listener<JSONObject>)
                make("CarouselResponseListener", make("CarouselLoaderThread", carousel, slider));
        String url = "http://127.0.0.1:9";
        // slide_duration 1500 drives the cycle check below. Only the first slide carries a button,
        // "Go", which should land in cta1.
        listener.onResponse(new JSONObject().put("is_native", true).put("native_data", new JSONObject()
                .put("slide_duration", 1500)
                .put("data", new JSONArray().put(PopupTest.slide(url, "one", "top", PopupTest.button("Go")))
                        .put(PopupTest.slide(url, "two", "bottom")))));

        // The slider's first child holds one view per slide, in data order.
        ViewGroup pager = (ViewGroup) slider.getChildAt(0);
        assertEquals(2, pager.getChildCount());
        assertEquals("two", ((TextView) pager.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Go", ((TextView) pager.getChildAt(0).findViewById(R.id.cta1)).getText().toString());
        // Moving the clock by exactly one slide_duration should bring the second slide forward and
        // hide the first.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, pager.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, pager.getChildAt(0).getVisibility());
    }

    @Test
    public void popupDialogShowsThePopupLayoutFullScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new PopupDialog().createDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.slider) instanceof SliderLayout);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
    }
}
