/*
 * Field holder for the store JSON's widgets, devices and scenes arrays.
 */
package com.rendavia.iotty;

class Store {
    public WidgetModel[] widgets;
    public Device[] devices;
    public Scene[] scenes;
}
