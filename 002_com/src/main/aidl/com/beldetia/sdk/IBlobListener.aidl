package com.beldetia.sdk;

import com.beldetia.sdk.BlobEvent;

/** Hears the tracker's state, its blob and IMU events, and the end of each frame. */
interface IBlobListener {
    void onDeviceStateChanged(int state);
    void onBlobEvent(in BlobEvent event);
    void onEndOfFrame();
}
