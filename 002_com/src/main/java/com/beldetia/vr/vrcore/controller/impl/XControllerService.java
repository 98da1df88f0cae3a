/*
 * Runs an Android service that hands an IXControllerService binder to clients binding with
 * ACTION_BIND. The binder holds a fixed table of three controller connections, built once after
 * XDeviceApi is initialised, and routes each call by controller id to the matching connection. A
 * recenter request sends either a command buffer or a recenter message to that connection's plugin
 * handle. A listener registers with one connection, but unregistering by key is tried on all of
 * them. The static helpers start or stop the service by explicit class and show a toast.
 */
package com.beldetia.vr.vrcore.controller.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.beldetia.io.decoders.XCobraDecoder;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.vr.vrcore.controller.api.IXControllerListener;
import com.beldetia.vr.vrcore.controller.api.IXControllerService;

public class XControllerService extends Service
{
    protected static final String TAG = XControllerService.class.getSimpleName();
    
    /**
     * Only intents with this action get the binder from onBind; the start and stop helpers set it
     * too, though they address the service by class.
     */
    public static final String  ACTION_BIND = "com.beldetia.vr.vrcore.controller.BIND";

    public static void startService(Context context)
    {
        Intent intent = new Intent(ACTION_BIND);
        intent.setClass(context, XControllerService.class);
        context.startService(intent);
        Toast.makeText(context, "Start XController Service...", Toast.LENGTH_SHORT).show();
    }
    public static void stopService(Context context)
    {
        Intent intent = new Intent(ACTION_BIND);
        intent.setClass(context, XControllerService.class);
        context.stopService(intent);
        Toast.makeText(context, "Stop XController Service...", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Created in onCreate, before any onBind, and shared by every bound client.
     */
    protected StubCS   mBinderCS;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Built here rather than in a field initializer because the stub constructor calls
        // getApplicationContext, which needs the service's context to be attached.
        mBinderCS = new StubCS();
    }

    public class StubCS extends IXControllerService.Stub
    {
        /**
         * The size is fixed at three: the constructor fills slots 0 to 2, and getConnection still
         * skips null slots.
         */
        public XControllerConnection[]   connections = new XControllerConnection[3];
        public StubCS()
        {
            XDeviceApi.init(getApplicationContext());
            int i = 0;
            connections[i] = new XControllerConnection(i, "XCobra-0"); 
            i++;
            connections[i] = new XControllerConnection(i, "XCobra-1"); 
            i++;
            connections[i] = new XControllerConnection(i, "VRDevice"); 
            i++;
        }
        /**
         * Scans in order and returns the first non-null entry whose controllerId equals the
         * argument, or null when none matches.
         */
        public XControllerConnection  getConnection(int controllerId)
        {
            int end = connections.length;
            for (int i = 0; i < end; i++) {
                if (connections[i]!=null) {
                    if (connections[i].controllerId == controllerId) {
                        return connections[i];
                    }
                }
            }
            return null;
        }

        @Override
        public int initialize(int apiVersion) throws RemoteException
        {
            return 0;
        }

        @Override
        public void recenter(int controllerInfo) throws RemoteException
        {
            // The low byte picks the controller. For example, 0x0102 gives id 2 and leaves 0x0100
            // in the upper bits, so the command path runs, while 0x0001 gives id 1 with no upper
            // bits and sends a plain recenter.
            int controllerId = controllerInfo & 0xff;
            XControllerConnection  cnn = getConnection(controllerId);
            // An id with no connection is ignored without any error.
            if (cnn!=null) {
              if ((controllerInfo & ~ 0xff) != 0) {// upper bits carry a command for the device
                // The 20 bytes match the length passed to sendDeviceBuffer below, and the decoder
                // gets the full controllerInfo, not just its upper bits.
                byte[]   buf = new byte[20];
                XCobraDecoder.decodeControllerCmd(buf, controllerInfo);
                XDeviceApi.sendDeviceBuffer(cnn.mPluginHandle, buf, 0, 20);
              }else{// plain recenter message to the plugin
                XDeviceApi.sendMessage(cnn.mPluginHandle, XDeviceConstants.kMessage_RecenterSensor, 0, 0);
              }
            }
        }

        @Override
        public boolean registerListener(int controllerId, String key, IXControllerListener listener) throws RemoteException
        {
            Log.e(TAG, "registerListener("+controllerId+","+key+","+listener+")");
            // Returns false for an unknown id as well as when the connection rejects the
            // registration.
            boolean   ret = false;
            XControllerConnection  cnn = getConnection(controllerId);
            if (cnn != null) {
                ret = cnn.registerListener(key, listener);
            }
            return ret;
        }

        @Override
        public boolean unregisterListener(String key) throws RemoteException
        {
            Log.d(TAG, "unregisterListener("+key+")");
            boolean ret = false;
            int end = connections.length;
            // There is no early exit, so the key is removed from every connection that holds it,
            // and the result is true if at least one reported a removal.
            for (int i = 0; i < end; i++) {
                if (connections[i]!=null) {
                    if (connections[i].unregisterListener(key))
                    {
                        ret = true;
                    }
                }
            }
            return ret;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Any other action yields null, so such a bind gets no interface.
        if(ACTION_BIND.equals(intent.getAction()))
        {
            Log.e(TAG, "Use XController Service");
            return mBinderCS;
        }
        return null;
    }
}
