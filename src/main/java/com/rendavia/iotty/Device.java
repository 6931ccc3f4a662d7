/*
 * Plain field holder for one entry of the store's devices list: id, type and name.
 */
package com.rendavia.iotty;

class Device {
    public String id;
    public String type;
    public String name;
}
