/*
 * Holds four DeviceConnection slots: three controller slots, then the host slot at INDEX_HOST. It
 * drives them from the launch mode and a common.ini config. The constructor builds the slots,
 * loads or creates the config, sets up BLE auto-connect and lets the chosen slots read their
 * settings. start, stop, onPause and onResume then enable streams and bind, unbind or re-register
 * listeners on the controller and blob services. The two ServiceConnection callbacks fill the
 * service fields that those methods null-check, and onPluginInited and onPluginExited refresh or
 * clear each slot's plug-in handle.
 */
package com.beldetia.hardware;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.google.vr.vrcore.controller.api.IControllerService;
import com.beldetia.btconfig.utils.FileUtility;
import com.beldetia.btconfig.utils.IniFile;
import com.beldetia.btconfig.connect.ble.BleAutoConnectManager2;
import com.beldetia.btconfig.connect.ble.BleStream;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.IBlobService;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.utils.SystemUtil;

import java.util.ArrayList;

public class DeviceManager
{
    /**
     * Reads launch_mode from the meta-data of the xdevice_service application. A null bundle
     * yields true; a missing entry falls back to DAYDREAM_SERVICE and so yields false; only
     * BLOB_SERVICE yields true. An entry that names no LaunchMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static boolean isBleInClient( Context cx)
    {
        Bundle metaData = SystemUtil.getApplicationMetaData(cx, "com.beldetia.xdevice_service");
        if(metaData == null) return true;
        return LaunchMode.valueOf(metaData.getString( "com.beldetia.application.launch_mode", LaunchMode.DAYDREAM_SERVICE.toString())) == LaunchMode.BLOB_SERVICE;
    }

    private static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * Slots 0 to MAX_CONTROLLERS-1 are the controllers. INDEX_HOST equals MAX_CONTROLLERS, so the
     * host is the fourth and last entry of mDevices.
     */
    public static final int MAX_CONTROLLERS= 3;
    public static final int INDEX_HOST= 3;

    /*IniFile*/
    protected IniFile mConfig;

    /*Context*/
    protected Context mContext;

    /*Controller Service*/
    protected IControllerService mControllerService=null;
    protected ServiceConnection mControllerServiceCnn= new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mControllerService = IControllerService.Stub.asInterface(binder);
            try {
                // Each slot's index becomes its serviceHandle, which onResume reuses to
                // re-register. An exception ends the loop, so later slots keep their old handle
                // and get no listener.
                mControllerService.initialize(2);
                for (int i = 0; i < MAX_CONTROLLERS; i++)
                {
                    mDevices[i].serviceHandle = i;
                    mControllerService.registerListener(i, mContext.getPackageName(), mDevices[i].getControllerListener());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected( ComponentName className) {
            // Clearing the field makes onPause, onResume and stopControllerService skip their
            // calls to the lost service.
            mControllerService = null;
        }

    };

    /*BLOB Service*/
    protected IBlobService mBlobService=null;
    protected ServiceConnection mBlobServiceCnn= new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBlobService = IBlobService.Stub.asInterface(binder);
            try {
                mBlobService.initialize(2);
                // The host's handle comes from the blob service by slot name, not from its index.
                mDevices[ INDEX_HOST].serviceHandle = mBlobService.getInputDeviceHandle(mDevices[ INDEX_HOST].name);
                mBlobService.registerListener( mContext.getPackageName(), mDevices[ INDEX_HOST].getBlobListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected( ComponentName className) {
            mBlobService = null;
        }

    };


    /*running flag*/
    protected boolean mIsRunning;

    /**
     * Filled once by the constructor and never replaced. The order of names decides which slot is
     * a controller and which is the host.
     */
    protected DeviceConnection[] mDevices;

    public DeviceManager( Context cx)
    {
        mContext = cx;
        mConfig = new IniFile();
        mIsRunning = false;

        /*ini devices*/
        if (XDeviceApi.sLaunchMode == LaunchMode.BLOB_SERVICE) {
            // In BLOB_SERVICE mode the first two names carry an _Unused suffix, and further down
            // only the host slot reads the config.
            mDevices = new DeviceConnection[]{
                    new DeviceConnection(mContext, this, "XCobra-0_Unused"),
                    new DeviceConnection(mContext, this, "XCobra-1_Unused"),
                    new DeviceConnection(mContext, this, "VRDevice"),
                    new DeviceConnection(mContext, this, "XHawk-0")
            };
        } else {
            mDevices = new DeviceConnection[]{
                    new DeviceConnection(mContext, this, "XCobra-0"),
                    new DeviceConnection(mContext, this, "XCobra-1"),
                    new DeviceConnection(mContext, this, "VRDevice"),
                    new DeviceConnection(mContext, this, "XHawk-0")
            };
        }
        // The plug-in is inited before the manager is made, so each slot takes its handle here:
        // the states its stream reports while fromIniFile below queues or opens it reach the plug-in.
        for (DeviceConnection d : mDevices)
            d.pluginHandle = XDeviceApi.getInputDeviceHandle(d.name);

        String cfg = Environment.getExternalStorageDirectory().getPath() + "/Beldetia/Runtime/common.ini";
        // A missing file and a file that fails to load both go to the defaults branch. A loaded
        // file is kept as it is, apart from the XHawk-0 entry added below.
        boolean isLoaded= FileUtility.exists(cfg);
        /*load ini config*/
        if(isLoaded)
        {
            try {
                mConfig.load(cfg);
            } catch (Exception e) {
                e.printStackTrace();
                isLoaded = false;
            }
        }
        if( isLoaded) {
            // A loaded file without XHawk-0 StreamType gets the same XHawk-0 USB defaults as a
            // fresh config, appended without clearing the rest. In other launch modes it stays
            // unchanged.
            if (!mConfig.containsItem("XHawk-0", "StreamType"))
            {
                if(XDeviceApi.sLaunchMode== LaunchMode.DAYDREAM_SERVICE
                        || XDeviceApi.sLaunchMode== LaunchMode.BLOB_SERVICE)
                {
                    ArrayList<String> lst = new ArrayList<String>();
                    lst.add("[XHawk-0]");
                    lst.add("StreamType=Usb");
                    lst.add("AutoConnect=1");
                    lst.add("Address=VID=0x1F3B,PID=0x0,DID=0");
                    lst.add("ReadBufferSize="+512);
                    mConfig.fromStringLines(lst);
                }
            }
        }
        else {
            ArrayList<String> lst = new ArrayList<String>();

            // The XHawk-0 defaults are written in the DAYDREAM_SERVICE and BLOB_SERVICE modes, the
            // XCobra ones in DAYDREAM_SERVICE only; in any other mode the config is left empty.
            if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE
                    || XDeviceApi.sLaunchMode == LaunchMode.BLOB_SERVICE) {
                /**Default for XHawk*/
                lst.add("[XHawk-0]");
                lst.add("StreamType=Usb");
                lst.add("AutoConnect=1");
                lst.add("Address=VID=0x1F3B,PID=0x0,DID=0");
                lst.add("ReadBufferSize="+512);
            }
            if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE) {
                /**Default for XCobra*/
                lst.add("[XCobra-0]");
                lst.add("StreamType=Ble");
                lst.add("AutoConnect=1");
                lst.add("Address=");
                /**Default for XCobra*/
                lst.add("[XCobra-1]");
                lst.add("StreamType=Ble");
                lst.add("AutoConnect=1");
                lst.add("Address=");
            }
            // clear drops anything a failed load may have put into mConfig, so only the default
            // lines remain.
            mConfig.clear();
            mConfig.fromStringLines(lst);
        }


        // BLE auto-connect settings (context, minimum RSSI -60, report delay 500, scan timeout 0)
        // are applied in every mode except BLOB_SERVICE.
        if( XDeviceApi.sLaunchMode== LaunchMode.BLOB_SERVICE)
        {

        }
        else{
            BleAutoConnectManager2.getInstance().setContext( mContext);
            BleAutoConnectManager2.getInstance().setMinRssi( -60);
            BleAutoConnectManager2.getInstance().setScanReportDelay(500);
            BleAutoConnectManager2.getInstance().setScanTimeout(0);
        }

        // The receiver starts in DAYDREAM_SERVICE mode, or in any mode when isBleInClient returns
        // true.
        if( XDeviceApi.sLaunchMode== LaunchMode.DAYDREAM_SERVICE
                || isBleInClient(mContext))
        {
            LogCatHelper.LOGI( TAG, "initReceiver>>>>...");
            BleAutoConnectManager2.getInstance().initReceiver();

        }

        LogCatHelper.LOGI(TAG,"mDevices:sLaunchMode:" + XDeviceApi.sLaunchMode);
        // Which slots read the config depends on the mode. BLOB_SERVICE loads only the host and
        // DAYDREAM_SERVICE loads all four. Other modes load the three controller slots when
        // isBleInClient is true, otherwise none. Example: another mode with no meta-data bundle
        // gets true, so slots 0 to 2 are loaded.
        if( XDeviceApi.sLaunchMode== LaunchMode.BLOB_SERVICE) {
            mDevices[ INDEX_HOST].fromIniFile( mConfig);
        }
        else if( XDeviceApi.sLaunchMode== LaunchMode.DAYDREAM_SERVICE)
        {
            for (int i = 0, imax=mDevices.length; i < imax; i++)
            {
                mDevices[i].fromIniFile( mConfig);
            }
        }
        else  if (isBleInClient(mContext))
        {
            for (int i = 0, imax=MAX_CONTROLLERS; i < imax; i++)
            {
                mDevices[i].fromIniFile( mConfig);
            }
        }

    }

    /**
     * 重连控制器
     */
    public void reConnectController(){
        // MAX_CONTROLLERS-1 is 2, so only slots 0 and 1 are considered. Each is queued with the
        // order parseConnectOrder derives from its name, but only when its stream is a BleStream.
        for (int i = 0; i < MAX_CONTROLLERS-1; i++) {
            if(mDevices[i].stream != null && (mDevices[i].stream instanceof BleStream) && mDevices[i].name != null){
                BleAutoConnectManager2.getInstance().addRequest((BleStream)mDevices[i].stream,BleAutoConnectManager2.getInstance().parseConnectOrder(mDevices[i].name));
            }
        }
    }
    /**
     * Enables every non-null stream except USB ones. Services are bound only outside the
     * DAYDREAM_SERVICE and BLOB_SERVICE modes: the blob service always, the controller service
     * only when isBleInClient is false.
     */
    public void start()
    {
        mIsRunning = true;
        for (int i = 0, imax=mDevices.length; i < imax; i++)
        {
            if (mDevices[i].stream!=null && !( mDevices[i].stream instanceof UsbStream)) {
                mDevices[i].stream.setEnabled(true);
            }
        }

        if( XDeviceApi.sLaunchMode== LaunchMode.DAYDREAM_SERVICE
                || XDeviceApi.sLaunchMode== LaunchMode.BLOB_SERVICE)
        {

        }
        else
        {
            if( !isBleInClient( mContext)) {
                startControllerService();
            }

            startBlobService();
        }

    }
    /**
     * Mirrors start, except that USB streams are disabled here too.
     */
    public void stop()
    {
        mIsRunning = false;
        for (int i = 0, imax=mDevices.length; i < imax; i++)
        {
            if( mDevices[i].stream!=null)
                mDevices[i].stream.setEnabled(false);
        }

        if( XDeviceApi.sLaunchMode== LaunchMode.DAYDREAM_SERVICE
                || XDeviceApi.sLaunchMode== LaunchMode.BLOB_SERVICE)
        {

        }
        else
        {
            if( !isBleInClient( mContext)) {
                stopControllerService();
            }
            stopBlobService();
        }
    }
    /**
     * Does nothing unless start has run without a later stop. Listeners leave both services before
     * the slots themselves pause.
     */
    public void onPause()
    {
        if (mIsRunning) {
            LogCatHelper.LOGD(TAG, "onPause");
        }
        else{
            return;
        }
        if( mControllerService!=null)
        {
            try {
                mControllerService.unregisterListener(mContext.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if( mBlobService != null)
        {
            try {
                mBlobService.unregisterListener( mContext.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0, imax=mDevices.length; i < imax; i++)
        {
            DeviceConnection cnn = mDevices[i];
            if(cnn!=null) cnn.onPause();
        }
    }
    public void onResume()
    {
        if (mIsRunning) {
            LogCatHelper.LOGD(TAG, "onResume");
        }
        else{
            return;
        }

        // Re-registers each controller with the serviceHandle set in onServiceConnected. The first
        // failure ends the loop, so the remaining slots stay unregistered.
        if( mControllerService!=null) {
            for (int i = 0; i < MAX_CONTROLLERS; i++) {
                try {
                    mControllerService.registerListener(mDevices[i].serviceHandle, mContext.getPackageName(), mDevices[i].getControllerListener());
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        if( mBlobService != null)
        {
            try {
                // Only the host slot listens on the blob service, matching mBlobServiceCnn.
                mBlobService.registerListener( mContext.getPackageName(), mDevices[ INDEX_HOST].getBlobListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Slots resume after the listeners are back, the reverse of the order in onPause.
        for (int i = 0, imax=mDevices.length; i < imax; i++)
        {
            DeviceConnection cnn = mDevices[i];
            if(cnn!=null) cnn.onResume();
        }
    }

    /**
     * Reloads every slot's pluginHandle, the value getDevice matches on, and then pushes the XHawk
     * tracker settings.
     */
    public void onPluginInited()
    {
        for (int i = mDevices.length; i-- >0; )
        {
            mDevices[i].pluginHandle= XDeviceApi.getInputDeviceHandle( mDevices[i].name);
        }
        initXHawkInPlugin();

    }
    public void initXHawkInPlugin()
    {
        int handle= XDeviceApi.getInputDeviceHandle("XHawk-0");
        // A negative handle skips every setting.
        if( handle>=0)
        {
            String cfgSection=null;
            // Only DEVELOPMENT_KIT_3 and DEVELOPMENT_KIT_4 map to a config section. Any other
            // version returns before a field is written.
            switch ( XDeviceApi.sDeviceVersion)
            {
                case DEVELOPMENT_KIT_3:
                    cfgSection="DK3";
                    break;
                case DEVELOPMENT_KIT_4:
                    cfgSection="DK4";
                    break;
                default:
                    return;
            }
            // Each key falls back to its default, so a DK4 section without Tracker Height sends
            // 1.8. A value that is not a number makes Float.parseFloat throw
            // NumberFormatException, and the later fields are not set.
            XDeviceApi.setFloat( handle, XDeviceConstants.kField_TrackerHeight, Float.parseFloat( mConfig.getItem( cfgSection, "Tracker Height", "1.8")));
            XDeviceApi.setFloat( handle, XDeviceConstants.kField_TrackerDepth, Float.parseFloat( mConfig.getItem( cfgSection, "Tracker Depth", "1.5")));
            XDeviceApi.setFloat( handle, XDeviceConstants.kField_TrackerPitch, Float.parseFloat( mConfig.getItem( cfgSection, "Tracker Pitch", "15")));
        }
    }
    /**
     * Detaches every slot's stream and resets its handles, from the last slot down.
     */
    public void onPluginExited()
    {
        for (int i = mDevices.length; i-- >0; )
        {
            mDevices[i].setStream( null);
            mDevices[i].resetHandles();
        }
    }

    public DeviceConnection[] getDevices() { return mDevices; }
    /**
     * Matches on pluginHandle, which the slots take when the manager is made and again in
     * onPluginInited; returns null when no slot matches.
     */
    public DeviceConnection getDevice(int deviceHandle)
    {
        // The scan runs from the last slot down, so when several slots share a handle the highest
        // index is returned.
        for (int i = mDevices.length; i-- >0; )
        {
            if(mDevices[i].pluginHandle == deviceHandle)
            {
                return mDevices[i];
            }
        }
        return null;
    }

    public void startControllerService() {
        // The guard tests only the connected interface, which stays null until onServiceConnected
        // runs.
        if( mControllerService==null) {
            Intent svc = new Intent("com.google.vr.vrcore.controller.BIND");
            svc.setPackage("com.beldetia.xdevice_service");
            mContext.bindService(svc, mControllerServiceCnn, Context.BIND_AUTO_CREATE);
        }
    }
    public void stopControllerService() {
        // The listener is removed only when connected. Unbinding runs either way, and the field is
        // cleared at once rather than waiting for onServiceDisconnected.
        if( mControllerService!=null)
        {
            try {
                mControllerService.unregisterListener(mContext.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mContext.unbindService( mControllerServiceCnn);
        mControllerService=null;
    }
    public IControllerService getControllerService(){return mControllerService;}


    public void startBlobService() {
        if( mBlobService==null) {
            // Binds with BIND_AUTO_CREATE to the blob_service action in the xdevice_service
            // package. mBlobServiceCnn then registers the host listener.
            Intent svc = new Intent("com.beldetia.blob_service.BIND");
            svc.setPackage("com.beldetia.xdevice_service");
            mContext.bindService(svc, mBlobServiceCnn, Context.BIND_AUTO_CREATE);
        }
    }
    public void stopBlobService() {
        // Same order as stopControllerService: unregister if connected, then unbind and clear.
        if( mBlobService!=null)
        {
            try {
                mBlobService.unregisterListener(mContext.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mContext.unbindService( mBlobServiceCnn);
        mBlobService=null;
    }
    public IBlobService getBlobService(){return mBlobService;}
}
