/*
 * Plain holder filled field by field from one location_record row; time is in milliseconds since
 * the epoch.
 */
package com.fb.antiloss.entity;

/**
 * A recorded position of a tag: where its button was clicked, or where it was lost.
 */
public class LocationRecord {
    public double latitude;
    public double longitude;
    public String address;
    public String deviceName;
    public String deviceAddress;
    public long time;
    public boolean lost;
}
