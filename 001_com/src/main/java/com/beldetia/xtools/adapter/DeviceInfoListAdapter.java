/*
 * Draws each DeviceInfo as a row with an icon, names, stream state, address and a Bind/Clear
 * button, and redraws the list when a device reports a stream state change. The constructor
 * registers the adapter as listener on each device. streamStateChanged then posts
 * notifyDataSetChanged to the activity's UI thread, and the ListView calls getView again. Rows are
 * HolderView instances, reused when convertView is one, and the button click either requests a
 * scan or clears the bind.
 */
package com.beldetia.xtools.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetia.btconfig.connect.ble.DeviceInfo;
import com.beldetia.xtools.R;

import java.util.ArrayList;

public class DeviceInfoListAdapter extends BaseAdapter implements DeviceInfo.StreamStateChangedListener {

    /**
     * Takes DeviceInfo's simple name, not this adapter's.
     */
    private static final String TAG = DeviceInfo.class.getSimpleName();

    private Activity context;
    private ArrayList<DeviceInfo> mList;

    public DeviceInfoListAdapter(Activity context, ArrayList<DeviceInfo> list){

        this.context = context;
        this.mList = list;

        // The listener is set only here, so only devices already in the list at construction
        // report changes.
        for(DeviceInfo info : mList){
            info.setStreamStateChangedListener(this);
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row and not the device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HolderView holderView = null;

        //判断控件实例是否已存在，重复使用
        if(convertView instanceof HolderView){
            // A reused row keeps its inflated children, and bind overwrites the texts, the button
            // label and the click listener.
            holderView = (HolderView)convertView;
        }else {
            holderView = new HolderView(context);
        }

        //绑定数据
        holderView.bind(mList.get(position));

        return holderView;
    }


    @Override
    public void streamStateChanged() {
        // The device may call back from another thread. runOnUiThread makes notifyDataSetChanged
        // run on the main thread, where the views are touched.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public class HolderView extends LinearLayout{

        private TextView displayNameTv, devStateTv, devNameTv, devAddrTv;
        private Button btScan;
        private ImageView img;

        public HolderView(Context context){
            super(context);
            // Passing this as root attaches the item layout under the HolderView, so v is the
            // HolderView itself.
            View v = LayoutInflater.from(context).inflate(R.layout.item_device_info, this);

            img = (ImageView)v.findViewById(R.id.imageView_DevIcon0);
            displayNameTv = (TextView)v.findViewById(R.id.textView_DevName0);
            devStateTv = (TextView)v.findViewById(R.id.textView_DevState);
            devNameTv = (TextView)v.findViewById(R.id.textView_DevName);
            devAddrTv = (TextView)v.findViewById(R.id.textView_DevAddr);
            btScan = (Button)v.findViewById(R.id.button_Connect0);
        }

        public void bind(final DeviceInfo deviceInfo){
            // Only these two names set an icon. For any other name, a reused row keeps the image
            // it already showed.
            if(deviceInfo.getXCobraName().equals("XCobra-0")){
                img.setImageResource(R.mipmap.controller_on);
            }else if(deviceInfo.getXCobraName().equals("XCobra-1")){
                img.setImageResource(R.mipmap.controller_2_on);
            }

            displayNameTv.setText(deviceInfo.getDisplayName());
            devStateTv.setText(deviceInfo.getStreamStateStr());
            devNameTv.setText(deviceInfo.getDeviceName());
            devAddrTv.setText(deviceInfo.getDeviceAddress());

            // BINDED shows Clear, every other state shows Bind; the click handler below reads
            // this label to pick the action.
            if(deviceInfo.getStreamState() == DeviceInfo.BINDED) {
                btScan.setText("Clear");
            }else{
                btScan.setText("Bind");
            }

            // A new listener is set on each bind, replacing the previous device's, so a click acts
            // on the device now shown.
            btScan.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    if(btScan.getText().equals("Bind")){
                        deviceInfo.addRequestScan();
                    }else{
                        deviceInfo.clearBind();
                    }

                    // After either action the label reads Bind until the next getView. For
                    // example, Clear on a BINDED device calls clearBind and shows Bind, and a
                    // later state change redraws the label from getStreamState.
                    btScan.setText("Bind");
                }

            });
        }

    }

}
