/*
 * Checks how Widget lays out each entry of the store written before every test, and what a tap
 * sends. Outlets, light switches and scenes share a one-button layout with different icons; shades
 * get a left and a right button. The Thermostat gets its name but no icon and no tap broadcast. It
 * also covers update broadcasts for a single id, and deletion, which drops only the deleted
 * widgets from the store.
 */
package com.rendavia.iotty;

import static com.rendavia.iotty.WidgetHost.tap;
import static com.rendavia.iotty.WidgetHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetDisplayTest {

    @Before
    public void storeWidgets() {
        WidgetHost.putStore(WidgetHost.STORE);
    }

    @Test
    public void eachDeviceTypeAndSceneGetsItsLayoutIconNameAndTap() {
        // The ids map onto STORE's entries: 1 is the Outlet d1, 2 the Lightswitch d2, 3 the Shades
        // d3, 4 the scene s4 and 5 the Thermostat d5.
        WidgetHost.showWidgets(1, 2, 3, 4, 5);

        assertLightSwitch(1, "Kettle", R.drawable.widget_outlet_icon);
        // This is WidgetHost.tap, which does not idle the main looper, unlike the helper in
        // WidgetCommandTest. The test reads the action the click sent, here the command name
        // followed by the widget id.
        assertEquals("TurnOn 1", tap(1, R.id.simpleImageButton));
        assertLightSwitch(2, "Hall", R.drawable.widget_ls_switch);
        assertEquals("TurnOn 2", tap(2, R.id.simpleImageButton));

        assertEquals("Blinds", name(3));
        // The shades layout has no simpleImageButton, so findViewById gives null.
        assertNull(view(3, R.id.simpleImageButton));
        assertEquals(View.GONE, view(3, R.id.LeftProgressBar).getVisibility());
        assertEquals(View.GONE, view(3, R.id.RightProgressBar).getVisibility());
        assertEquals("Open 3", tap(3, R.id.leftButton));
        assertEquals("Close 3", tap(3, R.id.rightButton));

        assertLightSwitch(4, "Movie", R.drawable.widget_play_icon);
        assertEquals("PlayScene 4", tap(4, R.id.simpleImageButton));

        assertEquals("Heating", name(5));
        assertNull(((ImageButton) view(5, R.id.simpleImageButton)).getDrawable());
        // null means the click sent no broadcast to Widget.
        assertNull(tap(5, R.id.simpleImageButton));
    }

    @Test
    public void singleIdUpdateTakesADoubleAndShowsAnUnknownWidgetOrAGoneDeviceWithoutName() {
        // Only 2 and 9 are bound, with no -1: these intents carry the single EXTRA_APPWIDGET_ID
        // and no id array.
        WidgetHost.bind(2, 9);
        // The id is sent as the double 2.0, and widget 2 must still be laid out as the Hall light
        // switch.
        WidgetHost.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(WidgetHost.context(), Widget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2.0));
        WidgetHost.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(WidgetHost.context(), Widget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9));

        assertLightSwitch(2, "Hall", R.drawable.widget_ls_switch);
        // Widget 9 is bound but has no entry in the store, so it gets an empty name and no icon.
        assertEquals("", name(9));
        assertNull(((ImageButton) view(9, R.id.simpleImageButton)).getDrawable());

        // Renaming the Thermostat's id to d6 leaves widget 5's target d5 without a matching
        // device.
        WidgetHost.putStore(WidgetHost.STORE.replace("\"d5\",\"type\":\"Thermostat\"", "\"d6\",\"type\":\"Thermostat\""));
        WidgetHost.showWidgets(5); // its device d5 was removed
        assertEquals("", name(5));
    }

    @Test
    public void deletedWidgetsLeaveTheStoreAndTheRestStays() {
        for (int deleted : new int[]{1, 3}) {
            // Each deletion goes out as its own broadcast with a single id, and WidgetHost.send
            // idles the looper so it is handled before the next one.
            WidgetHost.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(WidgetHost.context(), Widget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, deleted));
        }

        JsonObject store = WidgetHost.store();
        JsonArray widgets = store.getAsJsonArray("widgets");
        // Widgets 1 and 3 are gone, and the rest keep their order: 2, then 4 (checked through its
        // target s4), then 5.
        assertEquals(3, widgets.size());
        assertEquals(2, widgets.get(0).getAsJsonObject().get("widgetId").getAsInt());
        assertEquals("s4", widgets.get(1).getAsJsonObject().getAsJsonObject("target").get("id").getAsString());
        assertEquals(5, widgets.get(2).getAsJsonObject().get("widgetId").getAsInt());
        // Deletion rewrites only the widgets array; the four devices and the idToken stay as STORE
        // wrote them.
        assertEquals(4, store.getAsJsonArray("devices").size());
        assertEquals("id-0", store.get("idToken").getAsString());
    }

    private static String name(int widgetId) {
        return ((TextView) view(widgetId, R.id.widgetName)).getText().toString();
    }

    private static void assertLightSwitch(int widgetId, String name, int icon) {
        assertEquals(name, name(widgetId));
        ImageButton button = (ImageButton) view(widgetId, R.id.simpleImageButton);
        // getCreatedFromResId gives the drawable resource the button's image was loaded from.
        assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, view(widgetId, R.id.simpleProgressBar).getVisibility());
    }
}
