/*
 * Gson target for one stored widget entry: the host widget id, plus the id and type of its device
 * or scene.
 */
package com.rendavia.iotty;

class WidgetModel {
    public Integer widgetId;
    public WidgetTarget target;
    public static final String WIDGET_TARGET_TYPE_SCENE = "Scene";
    public static final String WIDGET_TARGET_TYPE_DEVICE = "Device";
    public class WidgetTarget {
        public String id;
        public String type;
    }
}
