/*
 * Test helper shared by the widget tests. It writes and reads the store JSON that AsyncStorage
 * keeps under Widget.STORAGE_KEY, and the token JSON that the keychain module keeps for the server
 * "store". Toward the widget it acts as the launcher through Robolectric's AppWidgetManager
 * shadow: binding ids, sending update broadcasts, finding the views shown for an id and clicking
 * them. The broadcasts and network answers are queued on the main looper, so the helpers that
 * expect them handled idle it.
 */
package com.rendavia.iotty;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblador.keychain.KeychainModule;
import com.oblador.keychain.KeychainModuleBuilder;
import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

// The launcher and the app's JS side, as the widget meets them: what they store, and what the launcher shows.
final class WidgetHost {
    /**
     * The expiry of 1 lies far below any current time, which lets WidgetCommandTest recognise a
     * refreshed expiry. Tests edit this text by replacing "\"widgetId\":1," and the d5 Thermostat
     * pair, so changes to the layout must keep those substrings.
     */
    static final String STORE = "{\"idToken\":\"id-0\",\"accessTokenExpirationUnixTime\":1,\"widgets\":["
            + "{\"widgetId\":1,\"target\":{\"id\":\"d1\",\"type\":\"Device\"}},"
            + "{\"widgetId\":2,\"target\":{\"id\":\"d2\",\"type\":\"Device\"}},"
            + "{\"widgetId\":3,\"target\":{\"id\":\"d3\",\"type\":\"Device\"}},"
            + "{\"widgetId\":4,\"target\":{\"id\":\"s4\",\"type\":\"Scene\"}},"
            + "{\"widgetId\":5,\"target\":{\"id\":\"d5\",\"type\":\"Device\"}}],"
            + "\"devices\":[{\"id\":\"d1\",\"type\":\"Outlet\",\"name\":\"Kettle\"},"
            + "{\"id\":\"d2\",\"type\":\"Lightswitch\",\"name\":\"Hall\"},"
            + "{\"id\":\"d3\",\"type\":\"Shades\",\"name\":\"Blinds\"},"
            + "{\"id\":\"d5\",\"type\":\"Thermostat\",\"name\":\"Heating\"}],"
            + "\"scenes\":[{\"id\":\"s4\",\"name\":\"Movie\"}]}";

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void putStore(String json) {
        ContentValues values = new ContentValues();
        values.put(Widget.KEY_COLUMN, Widget.STORAGE_KEY);
        values.put(Widget.VALUE_COLUMN, json);
        // CONFLICT_REPLACE replaces a row that conflicts on the key, so a test can call this again
        // to change the store.
        database().insertWithOnConflict(Widget.TABLE_CATALYST, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static JsonObject store() {
        return JsonParser.parseString(AsyncLocalStorageUtil.getItemImpl(database(), Widget.STORAGE_KEY)).getAsJsonObject();
    }

    private static SQLiteDatabase database() {
        return ReactDatabaseSupplier.getInstance(context()).get();
    }

    static void putKeychainTokens(String accessToken, String refreshToken) {
        // The field names match Tokens, which keychainTokens parses this JSON back into.
        String json = "{\"accessToken\":\"" + accessToken + "\",\"refreshToken\":\"" + refreshToken + "\"}";
        // The promise discards both the result and any error, so a failed write shows up only when
        // the tokens are read.
        keychain().setInternetCredentialsForServer("store", "store", json, null, new PromiseImpl(r -> { }, e -> { }));
    }

    static Tokens keychainTokens() {
        AtomicReference<String> password = new AtomicReference<>();
        // The password is read from the reference as soon as this call returns. It is therefore
        // seen only if the promise was resolved during the call, and Gson is otherwise handed
        // null.
        keychain().getInternetCredentialsForServer("store", null,
                new PromiseImpl(r -> password.set(((WritableMap) r[0]).getString("password")), e -> { }));
        return new Gson().fromJson(password.get(), Tokens.class);
    }

    private static KeychainModule keychain() {
        // A new module is built on each call around the React context of MainApplication's host.
        // The cast requires the test application to be MainApplication.
        return new KeychainModuleBuilder().withReactContext(((MainApplication) context()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext()).build();
    }

    // Binds the widget ids to the manifest's provider and sends the launcher's update broadcast.
    // Widget builds a widget for the missing single id (-1) too: a launcher ignores an unknown id,
    // Robolectric's AppWidgetManager throws, so -1 is bound here as well.
    static void showWidgets(int... ids) {
        bind(AppWidgetManager.INVALID_APPWIDGET_ID);
        bind(ids);
        // setPackage rather than setClass: every receiver of the app that matches the update
        // action gets the array of ids.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context().getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    static void bind(int... ids) {
        for (int id : ids) {
            // Binding through the shadow needs no user permission and ties each id to Widget as
            // its provider.
            shadowOf(AppWidgetManager.getInstance(context())).bindAppWidgetId(id, new ComponentName(context(), Widget.class));
        }
    }

    static void send(Intent intent) {
        context().sendBroadcast(intent);
        // Idling runs the receiver's work that the broadcast queued on the main looper, so the
        // views are updated when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(int widgetId, int viewId) {
        // The view is the one built from the last RemoteViews shown for the id. findViewById gives
        // null when that layout lacks the view, which WidgetDisplayTest relies on for the shades.
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId).findViewById(viewId);
    }

    // Taps the view as the launcher does, and gives the action of the broadcast the tap sent to the widget.
    // (null when it sent none).
    static String tap(int widgetId, int viewId) {
        List<Intent> sent = shadowOf(context()).getBroadcastIntents();
        // Counting before the click tells a broadcast sent by this click from earlier ones. Only
        // the newest one is returned, and only when it is addressed to Widget.
        int before = sent.size();
        view(widgetId, viewId).performClick();
        Intent last = sent.size() > before ? sent.get(sent.size() - 1) : null;
        return last != null && last.getComponent().getClassName().equals(Widget.class.getName()) ? last.getAction() : null;
    }

    // Runs the main looper, where Volley answers, until the condition holds or 10 s pass.
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep make about 10 s. The sleep leaves time for the network
        // thread to post its answer before the next idle.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so the caller gets the final state
        // whether the loop ended early or ran out.
        return condition.getAsBoolean();
    }
}
