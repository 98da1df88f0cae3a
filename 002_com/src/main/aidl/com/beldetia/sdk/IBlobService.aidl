package com.beldetia.sdk;

import com.beldetia.sdk.IBlobListener;

/** The blob tracker service: follows the tracker's blobs and IMU for its clients. */
interface IBlobService {
    int initialize(int apiVersion);
    int getInputDeviceHandle(String name);
    boolean registerListener(String key, IBlobListener listener);
    boolean unregisterListener(String key);
    int sendMessage(int handle, int msg, int wParam, int lParam);
}
