package com.beldetia.io.usb;

/** Told when a USB device is attached. */
public interface IUsbDeviceAttachedListener {
}
