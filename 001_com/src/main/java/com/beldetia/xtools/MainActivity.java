/*
 * Shows the devices returned by BTConfigApi.initDevices in a ListView, with DeviceInfoListAdapter
 * drawing each row. The API object is created in onCreate and released with exit in onDestroy, so
 * both callbacks rely on the activity lifecycle calling them in that order.
 */
package com.beldetia.xtools;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetia.btconfig.BTConfigApi;
import com.beldetia.btconfig.connect.ble.DeviceInfo;
import com.beldetia.xtools.adapter.DeviceInfoListAdapter;

import java.util.ArrayList;

public class MainActivity  extends AppCompatActivity
{
    private static final String TAG = MainActivity.class.getCanonicalName();

    private BTConfigApi mBtConfigApi;

    private ArrayList<DeviceInfo> mDeviceInfos;

    private ListView mDeviceInfoList;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        ((TextView) findViewById(R.id.textView0)).setText("Homido-Flip device ( Beldetia SDK ).");

        mDeviceInfoList =(ListView)findViewById(R.id.listView0);

        mBtConfigApi =new BTConfigApi(this);
        // The returned list goes straight to the adapter, so the adapter reads this same list
        // object.
        mDeviceInfos = mBtConfigApi.initDevices();

        mDeviceInfoList.setAdapter(new DeviceInfoListAdapter(this, mDeviceInfos));
    }


    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy and relies on onCreate having set mBtConfigApi.
        mBtConfigApi.exit();
        super.onDestroy();
    }
}
