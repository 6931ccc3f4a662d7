/*
 * Drives widget taps end to end against a CloudServer on the loopback address. Setup registers
 * devices 00000000d1 and 00000000d3 and scene 00000000s4 with the cloud. It points the widget's
 * cloud and auth URLs at that server through system properties, writes the store and keychain
 * tokens, then lays out widgets 1 to 4. Each test taps a view and runs the main looper until the
 * widget has handled the cloud's answer. It then checks the loading views, the commands the cloud
 * recorded and any toast. The store names devices d1 to d5, while the expected records use the
 * padded ids.
 */
package com.rendavia.iotty;

import static com.rendavia.iotty.WidgetHost.idleUntil;
import static com.rendavia.iotty.WidgetHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;

import cloud.CloudServer;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetCommandTest {
    private CloudServer cloud;

    @Before
    public void showWidgetsOfKnownDevices() throws Exception {
        cloud = new CloudServer();
        cloud.addDevice("00000000d1");
        cloud.addDevice("00000000d3");
        cloud.addScene("00000000s4");
        cloud.addAccessToken("access-1");
        System.setProperty("widget.cloudUrl", cloud.url());
        System.setProperty("widget.authUrl", cloud.url());
        WidgetHost.putStore(WidgetHost.STORE);
        WidgetHost.putKeychainTokens("access-1", "refresh-1");
        WidgetHost.showWidgets(1, 2, 3, 4);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void toggleShowsLoadingThenPostsReverseStateWithTheKeychainsToken() throws Exception {
        // CloudServer's request handlers are synchronized on the server object, so holding its
        // monitor here stalls the request on the server thread until the block ends.
        synchronized (cloud) { // the cloud answers once the loading has been seen
            tap(1, R.id.simpleImageButton);
            assertEquals(View.VISIBLE, view(1, R.id.simpleProgressBar).getVisibility());
            assertEquals(View.GONE, view(1, R.id.simpleImageButton).getVisibility());
        }
        // idleUntil gives up after about 10 s and returns false, which fails the assertion instead
        // of hanging.
        assertTrue(idleUntil(() -> view(1, R.id.simpleProgressBar).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, view(1, R.id.simpleImageButton).getVisibility());
        // Command 25 is the one CloudServer handles by flipping the device's on state, which
        // starts false for 00000000d1.
        assertEquals(List.of("00000000d1 25"), cloud.executed());
    }

    @Test
    public void shadesOpenPostsTwelveAndClosePostsThirteen() throws Exception {
        tap(3, R.id.leftButton);
        // Both conditions are needed because CloudServer records a command before it sends the
        // answer. The count alone can therefore be reached before the widget has restored its
        // buttons. CloudServer treats 12 as on and 13 as off.
        assertTrue(idleUntil(() -> cloud.executed().size() == 1 && view(3, R.id.leftButton).getVisibility() == View.VISIBLE));
        tap(3, R.id.rightButton);
        assertTrue(idleUntil(() -> cloud.executed().size() == 2 && view(3, R.id.rightButton).getVisibility() == View.VISIBLE));
        assertEquals(List.of("00000000d3 12", "00000000d3 13"), cloud.executed());
    }

    @Test
    public void sceneTapRunsTheScene() throws Exception {
        tap(4, R.id.simpleImageButton);
        // As in the shades test, a recorded execution alone does not mean the widget has handled
        // the answer yet.
        assertTrue(idleUntil(() -> !cloud.executed().isEmpty()
                && view(4, R.id.simpleProgressBar).getVisibility() == View.GONE));
        // CloudServer takes the scene id from the request path after /scene/execute/, so this
        // shows the widget put the padded id there.
        assertEquals(List.of("scene 00000000s4"), cloud.executed());
    }

    @Test
    public void failedCommandHidesLoadingAndToastsInTheDevicesLanguage() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is switched before the tap and restored in finally, so the toast's
        // text is chosen from the Italian resources and later tests keep the original locale.
        Locale.setDefault(Locale.ITALIAN);
        try {
            // Device d2 would be 00000000d2 to the cloud, which was never added, so executeDevice
            // answers 404 without recording anything.
            tap(2, R.id.simpleImageButton); // the cloud does not know device d2
            assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Qualcosa è andato storto, riprova", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(2, R.id.simpleProgressBar).getVisibility());
        assertTrue(cloud.executed().isEmpty());
    }

    @Test
    public void expiredTokenIsRefreshedAndStoredAndTheCommandRetried() throws Exception {
        // The keychain now holds an access token the cloud does not know, so the first request
        // gets 401. The refresh token must be added, because CloudServer accepts each refresh
        // token only once and removes it on use.
        WidgetHost.putKeychainTokens("expired", "refresh-1");
        cloud.addRefreshToken("refresh-1");
        // The time is taken in seconds before the tap. The refresh answer's expires_in of 3600
        // should put the stored expiry at or after now + 3600, while STORE starts it at 1.
        long now = System.currentTimeMillis() / 1000;

        tap(1, R.id.simpleImageButton);
        assertTrue(idleUntil(() -> !cloud.executed().isEmpty()
                && view(1, R.id.simpleProgressBar).getVisibility() == View.GONE));

        assertEquals(List.of("00000000d1 25"), cloud.executed());
        Tokens tokens = WidgetHost.keychainTokens();
        // The refresh answer carries fresh random tokens, so differing from the old values shows
        // the answer was written back to the keychain.
        assertNotEquals("expired", tokens.accessToken);
        assertNotEquals("refresh-1", tokens.refreshToken);
        JsonObject store = WidgetHost.store();
        // The store's idToken starts as id-0 in STORE and must be replaced by the refresh answer's
        // id_token.
        assertNotEquals("id-0", store.get("idToken").getAsString());
        assertTrue(store.get("accessTokenExpirationUnixTime").getAsLong() >= now + 3600);

        cloud.revokeAccess(); // a refresh no longer helps: one retry, then the failure is shown
        // After revokeAccess every request gets 401, while the refresh token issued by the
        // previous refresh is still accepted. The widget therefore refreshes, retries once, fails
        // again and shows the toast.
        tap(1, R.id.simpleImageButton);
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(View.GONE, view(1, R.id.simpleProgressBar).getVisibility());
        // Only the toggle from before the revocation is recorded; no request after it reached the
        // execute step.
        assertEquals(1, cloud.executed().size());
    }

    @Test
    public void tapOnAWidgetGoneFromTheStoreClearsTheLoading() throws Exception {
        // Widget 1 stays on screen from setup but no longer has an entry in the store, so the tap
        // finds no target and sends nothing to the cloud.
        WidgetHost.putStore(WidgetHost.STORE.replace("\"widgetId\":1,", "\"widgetId\":7,"));
        tap(1, R.id.simpleImageButton);
        assertTrue(idleUntil(() -> view(1, R.id.simpleProgressBar).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, view(1, R.id.simpleImageButton).getVisibility());
        assertTrue(cloud.executed().isEmpty());
    }

    /**
     * WidgetHost.tap only clicks and records the broadcast. Idling the main looper delivers that
     * broadcast to Widget, so the loading views are already switched when the caller asserts.
     */
    private static void tap(int widgetId, int viewId) {
        WidgetHost.tap(widgetId, viewId);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
