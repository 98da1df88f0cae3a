/*
 * Android service that exposes controller connections through an IControllerService binder. On
 * creation it builds a stub that starts logging, initialises XDeviceApi and creates three fixed
 * connections with ids 0 to 2. Binder calls find a connection by id and forward listener
 * registration or recenter requests to it and to the plugin behind it. Only binds carrying
 * ACTION_BIND get the stub.
 */
package com.google.vr.vrcore.controller.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.google.vr.vrcore.controller.api.IControllerListener;
import com.google.vr.vrcore.controller.api.IControllerService;
import com.beldetia.io.decoders.XCobraDecoder;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;

public class ControllerService extends Service {

  protected static final String TAG = ControllerService.class.getSimpleName();
  /** 用于启动服务的Action名称。</p>Bind action for starting service. */
  public static final String ACTION_BIND = "com.google.vr.vrcore.controller.BIND";

  public static void startService(Context context) {
    Intent i = new Intent(ACTION_BIND);
    i.setClass(context, ControllerService.class);
    context.startService(i);
    // 提示服务已开启。
    Toast.makeText(context, "Start Beldetia Daydream Service...", Toast.LENGTH_SHORT).show();
  }

  public static void stopService(Context context) {
    Intent i = new Intent(ACTION_BIND);
    i.setClass(context, ControllerService.class);
    context.stopService(i);
    // 提示服务已停止。
    Toast.makeText(context, "Stop Beldetia Daydream Service...", Toast.LENGTH_SHORT).show();
  }

  /** The stub provides apis. */
  public class StubCS extends IControllerService.Stub {

    /**
     * Built once per stub; each entry's controllerId is its index.
     */
    public ControllerConnection[] connections;

    public StubCS() {
      XDeviceApi.startLogHelper(ControllerService.this, Log.VERBOSE, null);
      // XDeviceApi must be initialised before the connections are created, because their
      // constructors look up plugin handles through it.
      XDeviceApi.init(getApplicationContext());
      // Init ControllerConnections.
      connections = new ControllerConnection[] {
        new ControllerConnection(0, "XCobra-0"),
        new ControllerConnection(1, "XCobra-1"),
        new ControllerConnection(2, "VRDevice")
      };
    }

    /**
     * A linear search by controllerId that returns null when no connection matches.
     */
    public ControllerConnection getConnection(int controllerId) {
      int i, imax;
      for (i = 0, imax = this.connections.length; i < imax; i++) {
        if (this.connections[i] != null && this.connections[i].controllerId == controllerId) {
          return this.connections[i];
        }
      }
      return null;
    }

    @Override
    public int initialize(int apiVersion) throws RemoteException {
      // Reports 0 whatever apiVersion is passed.
      return 0;
    }

    @Override
    public void recenter(int controllerId) throws RemoteException {
      // The low byte picks the connection. For 0x0301 that is connection 1, and because upper bits
      // are set, a command buffer is sent instead of a recenter message.
      ControllerConnection cnn = getConnection(controllerId & 0xFF);
      if (cnn != null) {
        // Upper bits carry a controller command to send to the device.
        if ((controllerId & ~0xFF) != 0) {
          // The 20-byte buffer is filled from the whole value, including the low byte, and sent to
          // the selected connection's plugin.
          byte[] buffer = new byte[20];
          XCobraDecoder.decodeControllerCmd(buffer, controllerId);
          XDeviceApi.sendDeviceBuffer(
              cnn.mPluginHandle, buffer, 0, 20);
        } else {
          XDeviceApi.sendMessage(
            cnn.mPluginHandle, XDeviceConstants.kMessage_RecenterSensor, 0, 0);
        }
      }
    }

    @Override
    public boolean registerListener(int controllerId, String key, IControllerListener l)
        throws RemoteException {
      LogCatHelper.LOGI(TAG, "registerListener(" + controllerId + "," + key + "," + l + ")");
      ControllerConnection cnn = getConnection(controllerId);
      // An unknown controller id yields false without registering anything.
      if (cnn != null) return cnn.registerListener(key, l);
      return false;
    }

    @Override
    public boolean unregisterListener(String key) throws RemoteException {
      LogCatHelper.LOGI(TAG, "unregisterListener(" + key + ")");
      boolean ret = false;
      // The key is removed from every connection, and the result is true if any one of them held
      // it.
      for (int i = 0, imax = connections.length; i < imax; ++i) {
        if (connections[i] != null && connections[i].unregisterListener(key)) ret = true;
      }
      return ret;
    }
  }

  protected StubCS mBinderCS;

  @Override
  public void onCreate() {
    super.onCreate();
    // The stub, and with it the connections and XDeviceApi setup, exists from creation on, before
    // any bind arrives.
    mBinderCS = new StubCS();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binds with any other action, or with none, get no binder.
    if (ACTION_BIND.equals(intent.getAction())) {
      LogCatHelper.LOGI(TAG, "Use Controller Service");
      return mBinderCS;
    }
    return null;
  }
}
