/*
 * Tests in-app popups from the data message to the finished Popup activity. Each message goes
 * through LemFirebaseMessagingService, with the app's foreground state set on the shadow
 * ActivityManager. Tests then drive the started Popup through its lifecycle. Assertions cover
 * slide content, alignment rules, window size and gravity in portrait and landscape, slide
 * cycling, deeplinks and the events the local server receives at /analyze/ael. The "bgInApp"
 * shared preference acts as the queue for a popup not yet shown; it is set when the app is in the
 * background or a popup is left unanswered, and cleared when one is shown, replaced or answered.
 * slide and button are package-visible so CarouselTest can build the same JSON.
 */
package co.garvalor.app.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.R;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.carousel.SliderLayout;
import co.garvalor.app.android.push.LemFirebaseMessagingService;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    /**
     * Image bytes the local server returns under /img/, so Picasso has a real image to decode.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARAxg8j8AG/ID/fPnS7EAAAAASUVORK5CYII=");

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
        server.answer("/img/", 200, PNG, "image/png");
        app = TestHost.app();
        GarvalorHelper.getInstance(app).init("wk-test", server.url(), server.url(), false, false);
        TestHost.awaitConfig();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The image URL points at this server's /img/ path. With no buttons the "button" array is
     * empty, which the slide views show as hidden buttons.
     */
    static JSONObject slide(String base, String title, String block, JSONObject... buttons) throws Exception {
        return new JSONObject().put("title", title).put("title_font_size", 20).put("title_color", "#112233")
                .put("message", "about " + title).put("message_font_size", 14).put("message_color", "#445566")
                .put("image", base + "/img/" + title + ".png").put("content_alignment", "center")
                .put("block_alignment", block).put("deeplink", "app://slide/" + title)
                .put("button", new JSONArray(buttons));
    }

    static JSONObject button(String label) throws Exception {
        return new JSONObject().put("button", label).put("button_font_size", 12).put("button_color", "#000000")
                .put("button_text_color", "#ffffff").put("button_deeplink", "app://button/" + label);
    }

    /**
     * hp, wp and op size and place the window in portrait, and hl, wl and ol in landscape, as the
     * window assertions show. rid "r-9" comes back in the events.
     */
    private static Bundle message(JSONObject... slides) {
        Bundle data = new Bundle();
        data.putString("push_from", "garvalor");
        data.putString("lem_push_type", "inapp");
        data.putString("rid", "r-9");
        data.putString("cp", new JSONArray(Arrays.asList(slides)).toString());
        data.putString("slide_duration", "1000");
        data.putString("hp", "0.5");
        data.putString("wp", "0.8");
        data.putString("op", "bottom");
        data.putString("hl", "0.9");
        data.putString("wl", "0.6");
        data.putString("ol", "top");
        return data;
    }

    /**
     * Replaces the shadow's process list with this single entry, so a foreground check sees only
     * the chosen importance.
     */
    private void setForeground(boolean foreground) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** FCM delivers the message; returns the popup it starts, created and shown. */
    private ActivityController<Popup> receive(Bundle data) {
        Robolectric.buildService(LemFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        // Consumes the started intent; if no activity was started this returns null and the next
        // line fails.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Popup.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Popup.class, started).setup();
    }

    /**
     * Each call consumes the next matching post in arrival order, so calls must follow the order
     * in which the popup sends its events.
     */
    private JSONObject event(String type) throws Exception {
        JSONObject event = server.take("/analyze/ael", 10000).json();
        assertEquals(type, event.getString("event_type"));
        return event;
    }

    private static View slideView(Popup popup, int index) {
        SliderLayout slider = popup.findViewById(R.id.slider);
        return ((ViewGroup) slider.getChildAt(0)).getChildAt(index);
    }

    /**
     * Null when no popup is queued.
     */
    private String queued() {
        return Utils.getInstance(app).getStringFromSharedPrefs("bgInApp");
    }

    @Test
    public void inAppInForegroundShowsSlidesSizesWindowAndCycles() throws Exception {
        setForeground(true);
        ActivityController<Popup> controller = receive(message(slide(server.url(), "first", "bottom_left",
                button("Buy"), button("Later")), slide(server.url(), "second", "top")));
        Popup popup = controller.get();

        assertEquals("r-9", event("impression").getString("rid"));
        View first = slideView(popup, 0);
        TextView title = first.findViewById(R.id.title);
        assertEquals("first", title.getText().toString());
        assertEquals(Color.parseColor("#112233"), title.getCurrentTextColor());
        assertEquals("about first", ((TextView) first.findViewById(R.id.description)).getText().toString());
        TextView later = first.findViewById(R.id.cta2);
        assertEquals("Later", later.getText().toString());
        assertEquals(View.VISIBLE, later.getVisibility());
        // The second slide has no buttons, so even its first button view is hidden.
        assertEquals(View.GONE, slideView(popup, 1).findViewById(R.id.cta1).getVisibility());
        // block_alignment "bottom_left" should set the bottom and left parent rules and leave top
        // unset (0).
        int[] rules = ((RelativeLayout.LayoutParams) first.findViewById(R.id.content_block).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);

        // hp 0.5 is lifted to 0.7 on a screen no taller than 1200 px
        DisplayMetrics metrics = new DisplayMetrics();
        popup.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams window = popup.getWindow().getAttributes();
        // wp 0.8 gives the width, and op "bottom" gives the gravity.
        assertEquals((int) (0.8 * metrics.widthPixels), window.width);
        assertEquals((int) (0.7 * metrics.heightPixels), window.height);
        assertEquals(Gravity.BOTTOM, window.gravity);
        SliderLayout slider = popup.findViewById(R.id.slider);
        // The slider's second child also holds one child per slide.
        assertEquals(2, ((ViewGroup) slider.getChildAt(1)).getChildCount());

        assertEquals(View.VISIBLE, first.getVisibility());
        // Each step is one slide_duration (1000). With two slides, the second step wraps back to
        // the first.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, slideView(popup, 1).getVisibility());
        assertEquals(View.INVISIBLE, first.getVisibility());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, first.getVisibility());

        // Picasso hands its result over after a delay, so the clock has to move on
        ImageView image = first.findViewById(R.id.vetbossel_slider_image);
        // Gives up after 500 rounds, roughly 10 s of real sleep on top of 25 s of looper time.
        for (int i = 0; image.getDrawable() == null; i++) {
            assertTrue("no image from " + server.url(), i < 500);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        // turned to landscape, the popup lays itself out again with the hl, wl and ol sizes
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        popup.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertEquals((int) (0.6 * metrics.widthPixels), popup.getWindow().getAttributes().width);
        assertEquals((int) (0.9 * metrics.heightPixels), popup.getWindow().getAttributes().height);
        assertEquals(Gravity.TOP, popup.getWindow().getAttributes().gravity);
        // Laying out again must not add slides; there are still two.
        assertEquals(2, ((ViewGroup) ((SliderLayout) popup.findViewById(R.id.slider)).getChildAt(0)).getChildCount());
    }

    @Test
    public void tapsAndBackSendTheirEventsAndEndThePopup() throws Exception {
        setForeground(true);
        Bundle data = message(slide(server.url(), "solo", "center", button("Buy"), button("Later")));

        ActivityController<Popup> controller = receive(data);
        event("impression");
        SliderLayout slider = controller.get().findViewById(R.id.slider);
        // With a single slide, the slider's second child stays hidden.
        assertEquals(View.INVISIBLE, slider.getChildAt(1).getVisibility());
        // Long past slide_duration, the only slide must still be visible, with nothing to cycle
        // to.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, slideView(controller.get(), 0).getVisibility());

        // Tapping the second button opens its deeplink, reports "btnclick" with the label in its
        // meta, finishes the popup and leaves nothing queued.
        controller.get().findViewById(R.id.cta2).performClick();
        assertEquals("app://button/Later", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("Later", TestHost.meta(event("btnclick")).getString("button_label"));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertNull(queued());

        controller = receive(data);
        event("impression");
        // Tapping the slide image opens the slide's own deeplink and reports "click".
        controller.get().findViewById(R.id.vetbossel_slider_image).performClick();
        assertEquals("app://slide/solo", shadowOf(app).getNextStartedActivity().getDataString());
        event("click");
        assertTrue(controller.get().isFinishing());

        controller = receive(data);
        event("impression");
        // Back and closeActivity(null) both end in a "dismiss" event and leave nothing queued.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        event("dismiss");

        controller = receive(data);
        event("impression");
        controller.get().closeActivity(null);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        event("dismiss");
        assertNull(queued());
    }

    @Test
    public void aPopupReplacedByANewerOneIsNotQueuedAgain() throws Exception {
        setForeground(true);
        ActivityController<Popup> first = receive(message(slide(server.url(), "one", "top")));
        event("impression");
        // A newer message while the first popup is showing should finish the first one.
        Robolectric.buildService(LemFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message(slide(server.url(), "two", "top"))));
        assertTrue(first.get().isFinishing());
        // destroyed before the newer popup has shown, it must still not come back
        first.pause().stop().destroy();
        assertNull(queued());
    }

    @Test
    public void aPopupWhoseDataDoesNotParseIsStillCreatedAndCloses() {
        // The app's activity callbacks hear of a creation only through Activity.onCreate, which
        // the system requires every activity to call.
        List<Object> created = new ArrayList<>();
        // The proxy records only onActivityCreated; every callback method returns void, so
        // returning null fits them all.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onActivityCreated")) {
                        created.add(args[0]);
                    }
                    return null;
                }));
        // "data" that is not JSON exercises the parse-failure path.
        ActivityController<Popup> controller = Robolectric.buildActivity(Popup.class,
                new Intent(app, Popup.class).putExtra("data", "not json")).setup();
        // Exactly one creation is recorded, and it is this popup, so onCreate ran despite the bad
        // data.
        assertEquals(List.of(controller.get()), created);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertNull(queued());
    }

    @Test
    public void inAppInBackgroundIsQueuedShownOnReturnAndQueuedAgainIfLeft() throws Exception {
        setForeground(false);
        // In the background no activity starts; the message is queued with inAppinBackground set
        // to "true".
        Robolectric.buildService(LemFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message(slide(server.url(), "later", "top"))));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("true", new JSONObject(queued()).getString("inAppinBackground"));

        setForeground(true);
        // what the process lifecycle's ON_START calls (driving the shared ProcessLifecycleOwner
        // would leave it CREATED for the tests after this one)
        GarvalorHelper.getInstance(app).onMoveToForeground();
        // peek leaves the intent in place, so the next line can still take it.
        TestHost.await("popup", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<Popup> controller =
                Robolectric.buildActivity(Popup.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("later", ((TextView) controller.get().findViewById(R.id.title)).getText().toString());
        event("impression");
        // Showing the queued popup clears the queue.
        assertNull(queued());

        // Destroyed with no tap or back, the popup is queued again, this time without the
        // background flag but with its rid.
        controller.pause().stop().destroy();
        JSONObject again = new JSONObject(queued());
        assertFalse(again.has("inAppinBackground"));
        assertEquals("r-9", again.getString("rid"));
    }
}
