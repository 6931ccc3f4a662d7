/*
 * Plain field holder for one entry of the store's scenes list: id and name.
 */
package com.rendavia.iotty;

class Scene {
    public String id;
    public String name;
}
