/*
 * Home-screen widget provider that lets each placed widget toggle a device, open or close shades,
 * or run a scene through a cloud HTTP API. Each widget's entry and target come from a JSON store
 * kept in the React Native AsyncStorage SQLite table. Access and refresh tokens come from a JSON
 * string in the keychain module, read by blocking on its promise. A tap broadcasts an intent whose
 * action holds the command and widget id; onReceive routes it to executeWidgetCommand, which shows
 * a spinner, posts the command with Volley and hides the spinner when the response or error
 * arrives. On a first 401 it requests new tokens, writes them to both stores and retries once,
 * while deleting widgets removes their entries from the stored JSON.
 */
package com.rendavia.iotty;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.oblador.keychain.KeychainModuleBuilder;
import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */

public class Widget extends AppWidgetProvider {

    /**
     * Action prefixes for tap intents; each is followed by a space and the widget id, e.g. "Open
     * 42", and the Is...Request helpers look for them by substring.
     */
    private String ACTION_APPWIDGET_DEVICE_ONOFF = "TurnOn";
    private String ACTION_APPWIDGET_DEVICE_OPEN = "Open";
    private String ACTION_APPWIDGET_DEVICE_CLOSE = "Close";
    private String ACTION_APPWIDGET_SCENE_PLAY = "PlayScene";

    /**
     * Table and column names of the AsyncStorage SQLite database; the single row keyed by
     * STORAGE_KEY holds the whole app store as one JSON string.
     */
    static final String TABLE_CATALYST = "catalystLocalStorage";
    static final String KEY_COLUMN = "key";
    static final String VALUE_COLUMN = "value";
    static final String STORAGE_KEY = "store";
    /**
     * Key passed to i18n_t for the generic failure toast.
     */
    public final String I18N_SOMETHING_WENT_WRONG = "I18N_SOMETHING_WENT_WRONG";

    /**
     * Reads the store row and maps it with Gson onto Store; Gson returns null when given null
     * text, as it is when the row is missing.
     */
    private Store getUnsecureStore(Context context){
        SQLiteDatabase db = ReactDatabaseSupplier.getInstance(context).get();
        String json = AsyncLocalStorageUtil.getItemImpl(db, STORAGE_KEY);
        return new Gson().fromJson(json, Store.class);
    }

    /**
     * Turns the keychain module's promise-based getInternetCredentialsForServer into a blocking
     * call: the resolve callback stores the "password" field and notifies, and this thread waits
     * on the same reference. That password, under server "store", is the JSON text of the secure
     * store.
     */
    private String getSecureStoreValue(Context context) throws Exception {

        final AtomicReference<String> store = new AtomicReference<>();

        WritableMap prompt = Arguments.createMap();
        prompt.putString("title", "Authenticate to retrieve secret");
        prompt.putString("cancel", "Cancel");

        WritableMap options = Arguments.createMap();
        options.putMap("authenticationPrompt", prompt);

        PromiseImpl promise = new PromiseImpl(
                result -> {
                    String value = ((WritableMap) result[0]).getString("password");
                    // Setting and notifying under the monitor pairs with the wait below, so the
                    // waiting thread sees the value.
                    synchronized (store) {
                        store.set(value);
                        store.notify();
                    }
                },
                error -> Log.d("iotty", "getInternetCredentialsForServer ERROR: " + error));

        // The keychain module is rebuilt on every call around the React context currently held by
        // the application's React host.
        ReactApplicationContext reactContext = (ReactApplicationContext) ((MainApplication) context.getApplicationContext()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        new KeychainModuleBuilder().withReactContext(reactContext).build().getInternetCredentialsForServer("store", options, promise);

        try {
            // The null check under the lock covers a resolve that already ran; without it the
            // notify would be spent and the thread would sleep the whole second. wait(1000) bounds
            // the wait to about one second, after which null is returned if nothing arrived.
            synchronized (store) {
                if (store.get() == null){
                    store.wait(1000);
                }
            }
        } catch (InterruptedException e) {
        }

        return store.get();
    }

    /**
     * Every request header and refresh body reads the tokens through here, so each of them blocks
     * on the keychain read.
     */
    public Tokens getTokens(Context context) throws Exception {
        String json = getSecureStoreValue(context);
        return new Gson().fromJson(json, Tokens.class);
    }

    //receive new access and id token and store them correctly on local store
    public void UpdateStoreTokens(Context context, RefreshTokenResponse refreshedTokens) throws Exception{
        // The secure store is written first; if that fails, the exception is thrown before the id
        // token or expiry time in the local store change.
        boolean updatedSecureStore = UpdateSecureStoreProps(context, refreshedTokens.access_token, refreshedTokens.refresh_token);
        if (!updatedSecureStore){
            throw new Exception("Cannot update secure store with refreshed tokens");
        }

        boolean updatedUnsecureStore = UpdateUnsecureStoreProps(context, refreshedTokens.id_token, refreshedTokens.expires_in);
        if (!updatedUnsecureStore){
            throw new Exception("Cannot update unsecure store with refreshed tokens");
        }
    }

    /**
     * Patches the two token fields in the stored JSON text by regex instead of parsing it, so all
     * other fields and their order stay as they were, then writes the text back under the same
     * server and username.
     */
    private boolean UpdateSecureStoreProps(Context context, String accessToken, String refreshToken) throws Exception{
        String storeData = getSecureStoreValue(context);
        // The lazy ".*?" stops at the next quote, so {"accessToken":"old","x":1} becomes
        // {"accessToken":"new","x":1}; replaceFirst changes only the first occurrence, and an
        // absent field leaves the text unchanged.
        String newStore = storeData.replaceFirst("\"accessToken\":\".*?\"", "\"accessToken\":\"" + accessToken+"\"");
        newStore = newStore.replaceFirst("\"refreshToken\":\".*?\"", "\"refreshToken\":\"" + refreshToken+"\"");

        // Tri-state result: null while pending, then true on resolve or false on reject, so the
        // method returns false both on rejection and when no answer comes before the timeout.
        final AtomicReference<Boolean> saved = new AtomicReference<>();
        PromiseImpl promise = new PromiseImpl(
                result -> {
                    Log.d("iotty", "setInternetCredentialsForServer SUCCESS: "+ result);
                    synchronized (saved) {
                        saved.set(true);
                        saved.notify();
                    }
                },
                error -> {
                    Log.d("iotty", "setInternetCredentialsForServer ERROR: "+ error);
                    synchronized (saved) {
                        saved.set(false);
                        saved.notify();
                    }
                });

        ReactApplicationContext reactContext = (ReactApplicationContext) ((MainApplication) context.getApplicationContext()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        new KeychainModuleBuilder().withReactContext(reactContext).build().setInternetCredentialsForServer("store", "store", newStore, null, promise);

        // Same wait pattern as in getSecureStoreValue: no wait if a callback already ran,
        // otherwise at most about one second.
        synchronized (saved) {
            if (saved.get() == null){
                saved.wait(1000);
            }
        }
        return Boolean.TRUE.equals(saved.get());
    }

    //update accessToken expiration date and idToken
    private boolean UpdateUnsecureStoreProps(Context context, String idToken, long expiresInSeconds){
        // Reads and rewrites the same AsyncStorage row that getUnsecureStore reads.
        SQLiteDatabase db = ReactDatabaseSupplier.getInstance(context).get();
        String storeData = AsyncLocalStorageUtil.getItemImpl(db, STORAGE_KEY);

        // Expiry is stored as absolute Unix seconds: with the clock at 1000 s and expires_in 3600,
        // the stored value becomes 4600.
        long currentUnixEpochTime = System.currentTimeMillis() / 1000L;
        String tempStore = storeData.replaceFirst("\"idToken\":\".*?\"", "\"idToken\":\"" + idToken+"\"");
        // The pattern only matches when a comma follows the number, that is when another field
        // comes after it in the object; otherwise the old value stays.
        String newStore = tempStore.replaceFirst("\"accessTokenExpirationUnixTime\":.*?,", "\"accessTokenExpirationUnixTime\":" + (currentUnixEpochTime + expiresInSeconds)+",");

        ContentValues values = new ContentValues();
        values.put(KEY_COLUMN, STORAGE_KEY);
        values.put(VALUE_COLUMN, newStore);
        // CONFLICT_REPLACE overwrites the existing row with the same key; insertWithOnConflict
        // returns -1 on error, which becomes false.
        long result = db.insertWithOnConflict(TABLE_CATALYST, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (-1 == result) {
            return false;
        }
        return true;
    }

    /**
     * Linear scan that does not stop at a match, so with duplicate ids the last entry wins; null
     * means the id is not stored.
     */
    private WidgetModel getWidgetModel(Store model, int widgetId){
        int widgetModelIndex = -1;
        for (int i = 0; i < model.widgets.length; i++) {
            if (model.widgets[i].widgetId == widgetId){
                widgetModelIndex = i;
            }
        }

        if (widgetModelIndex != -1){
            return model.widgets[widgetModelIndex];
        }

        return null;
    }

    /**
     * Returns the first device whose id equals the given id, or null when none does; getScene
     * below works the same way on scenes.
     */
    private Device getDevice(Store model, String deviceId){
        for (int i = 0; i < model.devices.length; i++) {
            if (model.devices[i].id.equals(deviceId)){
                return model.devices[i];
            }
        }
        return null;
    }

    private Scene getScene(Store model, String sceneId){
        for (int i = 0; i < model.scenes.length; i++) {
            if (model.scenes[i].id.equals(sceneId)){
                return model.scenes[i];
            }
        }
        return null;
    }

    /**
     * Base URLs come from JVM system properties when set, otherwise from the built-in defaults;
     * getAuthUrl follows the same rule.
     */
    public String getCloudUrl() {
        return System.getProperty("widget.cloudUrl", "https://cloud.home-automation.example");
    }

    public String getAuthUrl(){
        return System.getProperty("widget.authUrl", "https://auth.home-automation.example");
    }

    /**
     * Builds the body for the device-execute endpoint: type "DeviceCommand", the target id, the
     * numeric command code and the source code.
     */
    public JSONObject getDeviceCommand(String targetId, int commandCode, int source){
        JSONObject jsonObject = new JSONObject();
        try{
        jsonObject.put("type", "DeviceCommand");
        jsonObject.put("deviceId", targetId);
        jsonObject.put("command", commandCode);
        jsonObject.put("source", source);
        } catch (Exception e){

        }
        return jsonObject;
    }

    /**
     * Accepts 8-4-4-4-12 groups of hex digits in either case, with an optional leading "{" and an
     * optional trailing "}" checked independently of each other; the pattern is compiled on every
     * call.
     */
    public static boolean isGuid(String strCheck){
        Pattern guidPattern = Pattern.compile("^(?:\\{{0,1}(?:[0-9a-fA-F]){8}-(?:[0-9a-fA-F]){4}-(?:[0-9a-fA-F]){4}-(?:[0-9a-fA-F]){4}-(?:[0-9a-fA-F]){12}\\}{0,1})$");
        Matcher m = guidPattern.matcher(strCheck);
        return m.matches();
    }

    /**
     * The message depends only on the language of the default locale, matched by prefix; "en" and
     * any language not listed get the English text.
     */
    public String i18n_t(String key){
        String languageFullCode = Locale.getDefault().getLanguage();
        if (languageFullCode.startsWith("en"))
            return "Something went wrong, please try again";
        if (languageFullCode.startsWith("it"))
            return "Qualcosa è andato storto, riprova";
        if (languageFullCode.startsWith("fr"))
            return "Quelque chose n'a pas fonctionné, réessayez";
        if (languageFullCode.startsWith("nl"))
            return "Er is iets verkeerd gegaan, probeer het opnieuw";
        if (languageFullCode.startsWith("de"))
            return "Es ist ein Fehler aufgetreten, bitte wiederholen Sie den Vorgang";
        if (languageFullCode.startsWith("pl"))
            return "Coś poszło nie tak, spróbuj ponownie";
        if (languageFullCode.startsWith("pt"))
            return "Algo correu mal, tente novamente";
        if (languageFullCode.startsWith("es"))
            return "Algo ha salido mal, inténtalo de nuevo";
        if (languageFullCode.startsWith("sv"))
            return "Något gick fel, försök på nytt";
        if (languageFullCode.startsWith("tr"))
            return "Bir sorun oluştu, yeniden deneyin";
        return "Something went wrong, please try again";
    }

    /**
     * Builds the idle widget view from the stored model: device widgets pick layout and icon by
     * device type, scene widgets get the play icon, and an unknown widget or device type gets the
     * switch layout with no click handler.
     */
    private RemoteViews BuildRemoteViews(Context context, int widgetId){
        Store model = getUnsecureStore(context);
        WidgetModel widgetModel = getWidgetModel(model, widgetId);

        RemoteViews views;

        Device device = null;
        Scene scene = null;

        if (widgetModel != null){
            if (widgetModel.target.type.equals(WidgetModel.WIDGET_TARGET_TYPE_DEVICE)){
                device = getDevice(model, widgetModel.target.id);
                // A missing device maps to "" so it falls into default instead of the switch
                // throwing on a null string.
                switch (device == null ? "" : device.type) {
                    case "Outlet":
                        views = new RemoteViews(context.getPackageName(), R.layout.iotty_light_switch_widget);
                        views.setImageViewResource(R.id.simpleImageButton,R.drawable.widget_outlet_icon);
                        views.setOnClickPendingIntent(R.id.simpleImageButton,getPendingSelfIntentDeviceScene(context, widgetId, true));
                        break;
                    case "Lightswitch":
                        views = new RemoteViews(context.getPackageName(), R.layout.iotty_light_switch_widget);
                        views.setImageViewResource(R.id.simpleImageButton,R.drawable.widget_ls_switch);
                        views.setOnClickPendingIntent(R.id.simpleImageButton,getPendingSelfIntentDeviceScene(context, widgetId, true));
                        break;
                    case "Shades":
                        views = new RemoteViews(context.getPackageName(), R.layout.iotty_shades_widget);
                        // The left button opens and the right button closes; each gets its own
                        // PendingIntent with a distinct action.
                        views.setOnClickPendingIntent(R.id.leftButton,getPendingSelfIntentShades(context, widgetId, true));
                        views.setOnClickPendingIntent(R.id.rightButton,getPendingSelfIntentShades(context, widgetId, false));
                        break;
                    default:
                        views = new RemoteViews(context.getPackageName(), R.layout.iotty_light_switch_widget);
                        break;
                }
            } else {
                // Any target type other than the device type is treated as a scene.
                scene = getScene(model, widgetModel.target.id);
                views = new RemoteViews(context.getPackageName(), R.layout.iotty_light_switch_widget);
                views.setImageViewResource(R.id.simpleImageButton,R.drawable.widget_play_icon);
                views.setOnClickPendingIntent(R.id.simpleImageButton,getPendingSelfIntentDeviceScene(context, widgetId, false));
            }
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.iotty_light_switch_widget);
        }

        // The label is the device name, else the scene name, else empty.
        String text = "";
        if (device != null){
            text = device.name;
        } else {
            if (scene != null){
                text = scene.name;
            }
        }

        views.setTextViewText(R.id.widgetName, text);
        // All spinner ids are hidden so the widget starts in its idle state.
        views.setViewVisibility(R.id.simpleProgressBar, View.GONE);
        views.setViewVisibility(R.id.RightProgressBar, View.GONE);
        views.setViewVisibility(R.id.LeftProgressBar, View.GONE);

        return views;
    }

    /**
     * Builds the tap broadcast back to this provider. The widget id goes into the action as well
     * as the extra because PendingIntents with the same request code are matched by action, not
     * extras; without it every widget would get back one shared PendingIntent carrying the first
     * widget's extra.
     */
    protected PendingIntent getPendingSelfIntentDeviceScene(Context context, int appWidgetId, boolean isDevice) {
        Intent intent = new Intent(context, Widget.class);

        if (isDevice){
            intent.setAction(ACTION_APPWIDGET_DEVICE_ONOFF + " " + appWidgetId);
        } else {
            intent.setAction(ACTION_APPWIDGET_SCENE_PLAY + " " + appWidgetId);
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        return PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Same scheme for shades: the open or close prefix plus the widget id keeps each button of
     * each widget distinct.
     */
    private PendingIntent getPendingSelfIntentShades(Context context, int appWidgetId, boolean open) {
        Intent intent = new Intent(context, Widget.class);

        if (open){
            intent.setAction(ACTION_APPWIDGET_DEVICE_OPEN + " " + appWidgetId);
        } else {
            intent.setAction(ACTION_APPWIDGET_DEVICE_CLOSE + " " + appWidgetId);
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        return PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Matching is by substring of the action; "Close 7", for example, makes IsCloseRequest and
     * IsShadesWidgetCommand true and the other tests false.
     */
    public boolean IsOpenRequest(String action){
        return action.contains(ACTION_APPWIDGET_DEVICE_OPEN);
    }

    public boolean IsCloseRequest(String action){
        return action.contains(ACTION_APPWIDGET_DEVICE_CLOSE);
    }

    public boolean IsLightswitchOrOutletWidgetCommand(String action){
        return action.contains(ACTION_APPWIDGET_DEVICE_ONOFF);
    }

    public boolean IsShadesWidgetCommand(String action){
        return IsOpenRequest(action) || IsCloseRequest(action);
    }

    public boolean IsSceneWidgetCommand(String action){
        return action.contains(ACTION_APPWIDGET_SCENE_PLAY);
    }

    /**
     * Puts the tapped control into its busy state, then pushes the views to the host at once. For
     * shades only the pressed side swaps its button for a spinner, while every other kind swaps
     * the main button.
     */
    private void ShowLoading(Context context, RemoteViews views, int widgetId, String action){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (IsShadesWidgetCommand(action)){
            if (IsOpenRequest(action)){
                views.setViewVisibility(R.id.leftButton, View.GONE);
                views.setViewVisibility(R.id.LeftProgressBar, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.rightButton, View.GONE);
                views.setViewVisibility(R.id.RightProgressBar, View.VISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.simpleProgressBar, View.VISIBLE);
            views.setViewVisibility(R.id.simpleImageButton, View.GONE);
        }

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Reverses ShowLoading on the same views object, again per side for shades.
     */
    private void HideLoading(Context context, RemoteViews views, int widgetId, String action){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (IsShadesWidgetCommand(action)){
            if (IsOpenRequest(action)){
                views.setViewVisibility(R.id.leftButton, View.VISIBLE);
                views.setViewVisibility(R.id.LeftProgressBar, View.GONE);
            } else {
                views.setViewVisibility(R.id.rightButton, View.VISIBLE);
                views.setViewVisibility(R.id.RightProgressBar, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.simpleProgressBar, View.GONE);
            views.setViewVisibility(R.id.simpleImageButton, View.VISIBLE);
        }

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    //this one retrieves the widget model and sends post requests in order to execute widget commands
    private void executeWidgetCommand(Context context, int finalWidgetId, String action, boolean isRetry) {
        // The command kind is derived once from the action text and captured by the thread and
        // callbacks below.
        boolean isOpenRequest = IsOpenRequest(action);
        boolean isLightswitchOrOutletWidgetCommand = IsLightswitchOrOutletWidgetCommand(action);
        boolean isShadesWidgetCommand = IsShadesWidgetCommand(action);
        boolean isSceneWidgetCommand = IsSceneWidgetCommand(action);

        // The views object comes from the layout the tapped widget uses, so the loading toggles
        // address ids in it; it is changed in place and reused by every callback.
        int layoutId = isShadesWidgetCommand ? R.layout.iotty_shades_widget : R.layout.iotty_light_switch_widget;
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), layoutId);
        // The spinner is shown on the calling thread before any I/O, so the tap gets immediate
        // feedback.
        ShowLoading(context, widgetView, finalWidgetId, action);

        //create a new thread to execute post request on server
        Thread t = new Thread() {
            @Override
            public void run() {
                // Reading the store and building the request run on this thread, off the broadcast
                // thread.
                Store model = getUnsecureStore(context);

                //obtaining the widgetModel
                WidgetModel widgetModel = getWidgetModel(model, finalWidgetId);
                // A widget with no stored entry just returns to idle, with no request and no
                // toast.
                if (widgetModel == null){
                    HideLoading(context, widgetView, finalWidgetId, action);
                    return;
                }

                //check how to handle command but for device commands is always 25 for changing between open/close or on/off
                int commandCode = CommandCode.ReverseState.getValue();
                // Shades map to Open 12 or Close 13; switches, outlets and scenes keep
                // ReverseState 25.
                if (isShadesWidgetCommand) {
                    commandCode = isOpenRequest ? CommandCode.Open.getValue() : CommandCode.Close.getValue();
                }

                // Non-GUID target ids are sent with eight zeros prepended, so "ab12" is sent as
                // "00000000ab12"; GUIDs pass unchanged.
                String targetId = isGuid(widgetModel.target.id) ? widgetModel.target.id : "00000000" + widgetModel.target.id;
                // Scenes put the id in the path, while devices post to a fixed path with the id in
                // the body.
                String url = isSceneWidgetCommand ? getCloudUrl() + "/scene/execute/" + targetId: getCloudUrl() + "/device/execute";
                //if is not ligtswitch, outlet, shades then it's a scene, and the url doesn't need object body
                JSONObject jsonBody = null;
                // Scene commands leave jsonBody null, so their POST carries no body.
                if (isLightswitchOrOutletWidgetCommand){
                    jsonBody = getDeviceCommand(targetId, commandCode, CommandSource.App.getValue());
                } else {
                    if (isShadesWidgetCommand){
                        jsonBody = getDeviceCommand(targetId, commandCode, CommandSource.App.getValue());
                    }
                }

                // Volley delivers both callbacks on the main thread, so the view updates and
                // toasts below run there.
                executeCommand(
                        context,
                        url,
                        jsonBody,
                        response -> {
                            HideLoading(context, widgetView, finalWidgetId, action);
                        },
                        error -> {
                            // An error with no networkResponse, such as a timeout or no
                            // connection, goes straight to the failure toast.
                            if (error != null && error.networkResponse != null){
                                // Only a 401 on the first attempt starts a token refresh; any
                                // other status ends in the toast.
                                if (error.networkResponse.statusCode == 401 && !isRetry){
                                    //the code below will refresh the accessToken and idToken and reattempt to execute command
                                    Log.d("iotty", "Execute command failed with status code 401, attempting token refresh");
                                    refreshToken(
                                            context,
                                            getAuthUrl() + "/connect/token",
                                            response -> {
                                                try {
                                                    // A parse failure or a failed store write lands in
                                                    // the catch below and is shown as the generic error.
                                                    RefreshTokenResponse refreshedTokens = new Gson().fromJson(response, RefreshTokenResponse.class);
                                                    UpdateStoreTokens(context, refreshedTokens);
                                                    //retry the command once with the refreshed tokens; a second 401 is shown as a failure
                                                    executeWidgetCommand(context, finalWidgetId, action, true);
                                                } catch (Exception e){
                                                    HideLoading(context, widgetView, finalWidgetId, action);
                                                    Toast.makeText(context, i18n_t(I18N_SOMETHING_WENT_WRONG), Toast.LENGTH_SHORT).show();
                                                }
                                            },
                                            err -> {
                                                HideLoading(context, widgetView, finalWidgetId, action);
                                                Toast.makeText(context, i18n_t(I18N_SOMETHING_WENT_WRONG), Toast.LENGTH_SHORT).show();
                                            });
                                    // Returning skips the failure handling below, since the
                                    // refresh callbacks now take care of hiding the spinner.
                                    return;
                                }
                            }
                            HideLoading(context, widgetView, finalWidgetId, action);
                            Toast.makeText(context, i18n_t(I18N_SOMETHING_WENT_WRONG), Toast.LENGTH_SHORT).show();
                        });
            }
        };

        //execute post command thread
        t.start();
    }
    /**
     * Creates a new request queue per command and stops it once its request finishes, so no worker
     * threads stay alive between taps.
     */
    public void executeCommand(Context context, String url, JSONObject json, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        RequestQueue queue = Volley.newRequestQueue(context);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders on its network thread while sending, so the keychain
                // read and its wait of up to one second happen there. If no token can be read, the
                // header is sent as "Bearer " with an empty token.
                Map<String, String> params = new HashMap<String, String>();

                String token = "";
                try{
                    token = getTokens(context).accessToken;
                    Log.d("iotty", "---> ACCESS TOKEN retrieved");
                }catch (Exception e){
                    Log.d("iotty", "Couldn't retrieve access token");
                }

                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer "+ token);
                return params;
            }
        };

        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonObjectRequest);
    }
    /**
     * Posts a form-encoded refresh-token grant with the same one-shot queue pattern; the listener
     * receives the raw response body as a string.
     */
    public void refreshToken(Context context, String url, Response.Listener<String> listener, Response.ErrorListener errorListener){
        RequestQueue queue = Volley.newRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are sent; the content type comes from getBodyContentType.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                // getParams runs when Volley builds the body, so the refresh token is read from
                // the keychain at send time; if it cannot be read, an empty value is sent.
                String refreshToken = "";
                try{
                    refreshToken = getTokens(context).refreshToken;
                }catch (Exception e){
                    Log.d("iotty", "Couldn't retrieve access token");
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("grant_type", "refresh_token");
                params.put("client_id", "YOUR_CLIENT_ID");
                params.put("client_secret", "YOUR_CLIENT_SECRET");
                params.put("refresh_token", refreshToken);
                return params;
            }
        };

        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Codes sent in the command body's "source" field; App is 2.
     */
    public enum CommandSource {

        App(2);

        private final int value;

        CommandSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes sent in the "command" field: ReverseState for the on/off or open/close toggle, Open
     * and Close for the two shades buttons.
     */
    public enum CommandCode {
        ReverseState(25),
        Open(12),
        Close(13);

        private final int value;

        CommandCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The stored JSON is edited with Gson's tree model rather than Store, so fields that Store
        // does not declare survive the rewrite.
        super.onDeleted(context, appWidgetIds);

        SQLiteDatabase db = ReactDatabaseSupplier.getInstance(context).get();
        String storeData = AsyncLocalStorageUtil.getItemImpl(db, STORAGE_KEY);
        JsonObject jsonObj = new Gson().fromJson(storeData, JsonObject.class);
        // Entries are removed from a deep copy while the original array is walked, so the loop's
        // indices stay stable.
        JsonObject newObj = jsonObj.deepCopy();
        JsonArray tempWidgets = jsonObj.get("widgets").getAsJsonArray();

        //entries already removed from the copy shift the later indices
        int removed = 0;
        // Worked example: stored ids [10,20,30] and deleted [10,30]; i=0 removes copy index 0
        // (removed=1, copy [20,30]), then i=2 removes index 2-1=1, leaving [20].
        for (int i = 0; i < tempWidgets.size(); i++) {
            for (int j = 0; j < appWidgetIds.length; j++) {
                if (appWidgetIds[j] == tempWidgets.get(i).getAsJsonObject().get("widgetId").getAsInt()){
                    newObj.get("widgets").getAsJsonArray().remove(i - removed);
                    removed++;
                    // break stops after the first match, so an entry is removed at most once even
                    // if an id repeats in appWidgetIds.
                    break;
                }
            }
        }
        //save new store to local storage
        ContentValues values = new ContentValues();
        values.put(KEY_COLUMN, STORAGE_KEY);
        values.put(VALUE_COLUMN, new Gson().toJson(newObj));
        // Writes the whole store back under the same key, replacing the row.
        db.insertWithOnConflict(TABLE_CATALYST, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The widget id is read as an int first; if the extra was stored as a double, getIntExtra
        // returns the default and the double is read and truncated instead.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
            double appWidgetIdDouble = intent.getDoubleExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            appWidgetId = (int)appWidgetIdDouble;
        }

        String action = intent.getAction();
        // An update broadcast rebuilds only the widget named in the extra; any other action is
        // checked against the command prefixes, and actions that match none reach only the base
        // class.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = BuildRemoteViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            if (IsLightswitchOrOutletWidgetCommand(action) || IsShadesWidgetCommand(action) || IsSceneWidgetCommand(action)){
                executeWidgetCommand(context, appWidgetId, action, false);
            }
        }

        // The base class still dispatches framework broadcasts to onUpdate, onDeleted and the
        // others, so an update broadcast carrying widget ids is also handled there.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
       // Rebuilds each listed widget from the current store.
       for (int appWidgetId : appWidgetIds) {
            RemoteViews views = BuildRemoteViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
