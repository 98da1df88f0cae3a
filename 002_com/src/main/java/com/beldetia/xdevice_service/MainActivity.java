/*
 * Acts as a launcher activity with no layout. When opened by a USB device attachment, it binds
 * BlobService on the application context and finishes at once; the connection callback then
 * initialises the service over IBlobService and unbinds. Opened any other way, it calls exitApp,
 * which stops ControllerService and BlobService and kills its own process.
 */
package com.beldetia.xdevice_service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.vr.vrcore.controller.api.IControllerService;
import com.google.vr.vrcore.controller.impl.ControllerService;
import com.beldetia.sdk.IBlobService;
import com.beldetia.sdk.impl.BlobService;

public class MainActivity extends Activity
{
	private static final String TAG = MainActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        String action = getIntent().getAction();  
        // Only the USB-attach intent starts the blob service; a plain launch goes to exitApp and
        // ends the process.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
        	Intent intent = new Intent("com.beldetia.blob_service.BIND");
        	intent.setClass(this, BlobService.class);
        	// Bound on the application context, so the binding outlives this activity, which
        	// finishes right away; the blob connection callback then unbinds it.
        	getApplicationContext().bindService(intent, mBlobServiceCnn,  BIND_AUTO_CREATE);
        	finish();
		}else{
        	exitApp(this);
        }
        
    }


    protected ServiceConnection   mControllerServiceCnn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Toast.makeText(MainActivity.this, "Start  Controller Service...", Toast.LENGTH_SHORT).show();
			IControllerService  cs = IControllerService.Stub.asInterface(service);
			try
            {
				cs.initialize(2);
                unbindService(mControllerServiceCnn);
                finish();
            }
			catch (RemoteException e)
            {
				e.printStackTrace();
			}
		}
	};
    protected ServiceConnection   mBlobServiceCnn = new ServiceConnection() {
    	
    	@Override
    	public void onServiceDisconnected(ComponentName name)
    	{
    		
    	}
    	
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service)
    	{
    		Toast.makeText(MainActivity.this, "Start Blob Service...", Toast.LENGTH_SHORT).show();
    		IBlobService  cs = IBlobService.Stub.asInterface(service);
    		// On RemoteException only the stack trace is printed, so the unbind and finish are
    		// skipped and the binding stays open.
    		try
    		{
    			// Calls initialize with 2, then releases the binding through the same application
    			// context that created it, since unbinding through the activity would not match
    			// that binding.
    			cs.initialize(2);
                getApplicationContext().unbindService(mBlobServiceCnn);
                finish();
    		}
    		catch (RemoteException e)
    		{
    			e.printStackTrace();
    		}
    	}
    };
    
    /**
     * A null context does nothing. Otherwise both services are stopped by explicit class and the
     * activity is finished if the context is one. Background processes of this package are then
     * killed, and finally the current process, so no code after this call runs in the caller.
     */
    public static void exitApp(Context context){
    	if(context != null) {
            Intent intent = new Intent();
    		intent.setClass(context, ControllerService.class);
    		context.stopService(intent);

            Intent intent2 = new Intent();
            intent2.setClass(context, BlobService.class);
            context.stopService(intent2);
            
            if(context instanceof Activity){
            	((Activity)context).finish();
            }
            
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            String packName = context.getPackageName();
            // This only reaches processes the system treats as background; the calling foreground
            // process is ended by killProcess below.
            am.killBackgroundProcesses(packName);
            
        	Process.killProcess(Process.myPid());
        }
    }
    
}
