/*
 * Pairs a tag's address and name with a display state kept only in memory; the database stores no
 * state, so a device read from it starts at 0 and shows as disconnected.
 */
package com.fb.antiloss.entity;

/**
 * A stored tag and its connection state on the device tab.
 */
public class BleDevice {
    private String address;
    private String name;
    /** 0 disconnected, 1 connected, 4 connecting. */
    private int state;

    public BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
