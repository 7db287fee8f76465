/*
 * Stand-in for the cloud-streaming SDK's HID packet holder (the SDK is not served by any registry).
 */
package com.cloud.cyber.input;

public class Hid {
    public int dataSize;
    public byte[] pdata;
}
