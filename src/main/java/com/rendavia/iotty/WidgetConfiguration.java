/*
 * Configuration activity that the host starts when a widget is placed. It forwards the new widget
 * id to the app through a view intent on the app's URI scheme, then passes the app's result back
 * to the host, which adds the widget only on RESULT_OK.
 */
package com.rendavia.iotty;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class WidgetConfiguration extends Activity {

    private final String WIDGET_CONFIGURATION_INTENT_URI = "iotty://app/widget/";
    private final int WIDGET_CONFIGURATION_REQUEST_CODE = 2;
    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        // The result is set to cancelled first, so finishing early or backing out leaves the
        // widget unplaced.
        this.setResult(RESULT_CANCELED);
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }

            Uri uri = Uri.parse(WIDGET_CONFIGURATION_INTENT_URI + appWidgetId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivityForResult(intent, WIDGET_CONFIGURATION_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == WIDGET_CONFIGURATION_REQUEST_CODE) {
            // The app's result code and data are returned unchanged as this activity's result.
            setResult(resultCode, data);
            finish();
        }
    }
}
