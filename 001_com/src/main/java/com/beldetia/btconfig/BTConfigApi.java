/*
 * Sets up the Bluetooth device configuration for one activity: the constructor hands the activity
 * to the shared BLE connection manager, registers a system-dialog receiver and starts a thread
 * that may launch a companion app. initDevices then loads the ini file and builds one DeviceInfo
 * per configured display name, with getDeviceInfo reading each device's settings from its ini
 * section and opening its stream. exit closes those streams, clears the manager's context and
 * unregisters the receiver, so initDevices must run before exit or closeDevices.
 */
package com.beldetia.btconfig;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.beldetia.btconfig.connect.ble.BleAutoConnectManager2;
import com.beldetia.btconfig.connect.ble.DeviceInfo;
import com.beldetia.btconfig.utils.IniFileManage;
import com.beldetia.btconfig.utils.ServicceIsExist;
import com.beldetia.xtools.BuildConfig;
import com.beldetia.xtools.R;

import java.util.ArrayList;

public class BTConfigApi {
	/**
	 * Holds the devices built by the last initDevices call; closeDevices and exit read it.
	 */
	private ArrayList<DeviceInfo> mDeviceInfos;
	private Activity mContext;
	/**
	 * Guards the ini reads and writes in getDeviceInfo, but only among callers that share this
	 * instance.
	 */
	protected Object sIniHelperLock = new Object();
	public BTConfigApi(Activity context) {
		mContext = context;
        BleAutoConnectManager2.getInstance().setContext(context);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
  		// Field initializers run before the constructor body, so homeReceiver is already built
  		// when it is registered here.
  		context.registerReceiver(homeReceiver, filter);
  		// Runs the package check and activity launch off the calling thread.
  		new TaskThread().start();
	}
	/**init Device*/
	public ArrayList<DeviceInfo> initDevices() {
		//init ini file
		IniFileManage.getInstance().loadInI(mContext);
		// Each call replaces the list, so the returned list holds only the devices built by this
		// call.
		mDeviceInfos = new ArrayList<DeviceInfo>();
		// The build flavor is a constant X3V1, so only that branch runs and the list holds exactly
		// one device.
		if(BuildConfig.FLAVOR.equals("DK04")) 
		{	//DK04
			DeviceInfo info1= getDeviceInfo(mContext, mContext.getResources().getString(R.string.XCobra0));
			mDeviceInfos.add(info1);
			DeviceInfo info2= getDeviceInfo(mContext, mContext.getResources().getString(R.string.XCobra1));
			mDeviceInfos.add(info2);
		}else if(BuildConfig.FLAVOR.equals("X3V1")) 
		{	//X3V1
			DeviceInfo info1= getDeviceInfo(mContext, mContext.getResources().getString(R.string.XCobra));
			mDeviceInfos.add(info1);
		}
		return mDeviceInfos;
	}
	/**
	 * Exits the app when the home or recent apps key closes the system dialogs
	 */
	private final BroadcastReceiver homeReceiver = new BroadcastReceiver()
	{  
	    final String SYS_KEY = "reason"; 
	    final String SYS_HOME_KEY = "homekey"; 
	    private final String SYSTEM_RECENT_APPS = "recentapps";  
	    @Override  
	    public void onReceive(Context context, Intent intent)
	    {  
	        String action = intent.getAction();  
	        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
	        {  
	            // The "reason" extra tells the home key ("homekey") and the recent-apps key
	            // ("recentapps") apart from other dialog closings.
	            String reason = intent.getStringExtra(SYS_KEY);  
	            if (reason != null)
	            {  
	                if (reason.equals(SYS_HOME_KEY) || reason.equals(SYSTEM_RECENT_APPS))
	                {  
	                	System.exit(0);
	                }  
	            }  
	        }  
	    }  
	};
	/**exit*/
	public void exit() {
		closeDevices();
		BleAutoConnectManager2.getInstance().setContextNull();
		// Unregistering a receiver that is not registered throws, so the empty catch absorbs a
		// second exit call.
		if(homeReceiver != null) {
			try {
				mContext.unregisterReceiver(homeReceiver);
			}catch(Exception e) {
			}
		}
	}
	/**close Devices*/
	public void closeDevices() {
		// Throws if initDevices has not run yet, because mDeviceInfos is still null.
		for(DeviceInfo deviceInfo : mDeviceInfos) {
			deviceInfo.closeStream();
		}
		mDeviceInfos.clear();
	}
	/**Create a connection*/
	private DeviceInfo getDeviceInfo(Activity context, String displayName) {
		DeviceInfo deviceInfo = new DeviceInfo();
		String xCobraName = "";
		synchronized (this.sIniHelperLock) {
			// Maps the localized display name to its ini section: XCobra0 and XCobra both map to
			// "XCobra-0", and XCobra1 maps to "XCobra-1".
			if(displayName.equals(context.getResources().getString(R.string.XCobra0)) || displayName.equals(context.getResources().getString(R.string.XCobra))) {
				xCobraName = "XCobra-0";
			}else if(displayName.equals(context.getResources().getString(R.string.XCobra1))) {
				xCobraName = "XCobra-1";
			}else if(displayName.equals(context.getResources().getString(R.string.XHawk0))) {
				xCobraName = "XHawk-0";
			}
			
			deviceInfo.setDisplayName(displayName);
			deviceInfo.setXCobraName(xCobraName);
			
			deviceInfo.setDeviceName(IniFileManage.getInstance().geValue(xCobraName, "DeviceName", ""));
			// StreamType falls back to "ble" when the section has no such key.
			deviceInfo.setStreamTypeName(IniFileManage.getInstance().geValue(xCobraName, "StreamType", "ble"));
			deviceInfo.setDeviceAddress(IniFileManage.getInstance().geValue(xCobraName, "Address", ""));
			// The ini update comes before initStream, inside the lock, so the stream opens only
			// after its section has been written.
			IniFileManage.getInstance().updateIniFile(xCobraName, true);
			deviceInfo.initStream(context);
		}
		return deviceInfo;
	}

	/**Opens the device service activity if that app is installed*/
	class TaskThread extends Thread {
		
		@Override
		public void run() {
			// Starts the companion MainActivity by explicit component only when that package is
			// installed.
			if(ServicceIsExist.isAvilible(mContext, "com.beldetia.xdevice_service"))
			{
				Intent it = new Intent();
                ComponentName cn = new ComponentName("com.beldetia.xdevice_service",
                        "com.beldetia.xdevice_service.MainActivity");
				it.setComponent(cn);
				it.setAction("");
				mContext.startActivity(it);
			}
		}
	}
}
