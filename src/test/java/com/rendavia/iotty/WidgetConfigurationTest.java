package com.rendavia.iotty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationTest {

    @Test
    public void opensTheDeepLinkForTheWidgetAndHandsItsResultBack() {
        Context app = RuntimeEnvironment.getApplication();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // setPackage limits resolution to this app's manifest, so the check is that
        // WidgetConfiguration declares the configure action.
        assertEquals(WidgetConfiguration.class.getName(),
                app.getPackageManager().resolveActivity(configure, 0).activityInfo.name);

        WidgetConfiguration activity = Robolectric.buildActivity(WidgetConfiguration.class, configure).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Taking the intent from the for-result list shows it was started with
        // startActivityForResult, which is what lets the result come back.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        // The widget id 7 from the configure extra becomes the last path segment of the deep link.
        assertEquals("iotty://app/widget/7", started.intent.getDataString());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        // The activity must stay open while the app handles the link, or the result would have
        // nowhere to go.
        assertFalse(activity.isFinishing());

        Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // receiveResult calls onActivityResult with the request code that the started intent was
        // sent with.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // assertSame, not equals: the very Intent the app returned is set as the result.
        assertSame(result, shadow.getResultIntent());
    }

    @Test
    public void withoutAUsableWidgetIdItStaysCancelledAndStartsNothing() {
        Intent invalid = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        WidgetConfiguration withInvalidId = Robolectric.buildActivity(WidgetConfiguration.class, invalid).setup().get();
        assertTrue(withInvalidId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withInvalidId).getResultCode());
        assertNull(shadowOf(withInvalidId).getNextStartedActivity());

        // buildActivity without an intent gives one with no extras, the case of a missing id
        // rather than an invalid one.
        WidgetConfiguration withoutExtras = Robolectric.buildActivity(WidgetConfiguration.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutExtras).getResultCode());
        assertNull(shadowOf(withoutExtras).getNextStartedActivity());
    }
}
