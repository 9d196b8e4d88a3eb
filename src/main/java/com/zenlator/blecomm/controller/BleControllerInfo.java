/*
 * Plain mutable holder of a controller's name, sn, address and rssi, with no checks.
 */
package com.zenlator.blecomm.controller;

public class BleControllerInfo {
    public String name;
    public String sn;
    public String address;
    public int rssi;
}
