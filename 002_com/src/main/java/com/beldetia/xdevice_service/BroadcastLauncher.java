/*
 * Declares a broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.beldetia.xdevice_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastLauncher extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
