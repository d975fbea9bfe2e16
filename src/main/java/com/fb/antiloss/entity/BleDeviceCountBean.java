/*
 * Plain holder for a result code, count and usable totals, and an error code with message.
 */
package com.fb.antiloss.entity;

public class BleDeviceCountBean {

    public int result;
    public CountData data;
    public ErrorInfo error;

    public class ErrorInfo {
        public String code;
        public String msg;
    }

    public class CountData {
        public int count;
        public int usable;
    }
}
