/*
 * Tracks the pairing state of one BLE device stored under the xCobraName key, and passes stream
 * events on to one UI listener. initStream creates the BleStream and registers this object for its
 * state and read callbacks. addRequestScan queues the stream with BleAutoConnectManager2.
 * onStreamStateChanged maps stream states onto the three bind constants and, on a successful open,
 * records and saves the connected device. clearBind closes the stream, blanks the device identity
 * and saves it. initStream must run before the other stream methods, and a listener must be set
 * before any state callback or clearBind, because both are used without null checks.
 */
package com.beldetia.btconfig.connect.ble;

import android.content.Context;
import android.util.Log;

import com.beldetia.btconfig.connect.stream.IStreamReadListener;
import com.beldetia.btconfig.connect.stream.IStreamStateChangedListener;
import com.beldetia.btconfig.connect.stream.IStreamable;
import com.beldetia.btconfig.connect.stream.StreamState;
import com.beldetia.btconfig.utils.IniFileManage;
import com.beldetia.btconfig.utils.StringUtil;

public class DeviceInfo implements IStreamStateChangedListener, IStreamReadListener {


    /**
     * Values held in streamState. getStreamStateStr turns each one into display text.
     */
    public static final int NONE_BIND=-1;
    public static final int BINDING=1;
    public static final int BINDED=2;



    private StreamStateChangedListener mStreamStateChangedListener;
    private static final String TAG = DeviceInfo.class.getSimpleName();

    private String displayName;
    private String xCobraName;
    private String deviceName;
    private String deviceAddress;
    private String streamTypeName;
    /**
     * Starts as NONE_BIND. initStream can move it to BINDED before any connection happens.
     */
    private int streamState=NONE_BIND;
    private BleStream stream;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getXCobraName() {
        return xCobraName;
    }

    public void setXCobraName(String xCobraName) {
        this.xCobraName = xCobraName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }


    public String getStreamTypeName() {
        return streamTypeName;
    }

    public void setStreamTypeName(String streamTypeName) {
        this.streamTypeName = streamTypeName;
    }

    public int getStreamState() {
        return streamState;
    }


    /**
     * A non-empty saved address points the stream at that device and marks it BINDED at once. A
     * null or empty address leaves the state unchanged.
     */
    public void initStream(Context context) {
        stream = BleStream.newInstance(context);
        if (!StringUtil.isNullOrEmpty(getDeviceAddress())) {
            stream.setAddress(getDeviceAddress());
            streamState=BINDED;
        }
        stream.setOnStreamStateChangedListener(this);
        stream.setOnStreamReadListener(this);
    }

    @Override
    public void onStreamRead(IStreamable streamable) {

    }

    @Override
    public void onStreamStateChanged(IStreamable streamable, int state) {
        // States other than these three leave streamState as it is, but the listener is still
        // notified below.
        switch (state){
            case StreamState.OPEN_FAILURE:
                streamState=DeviceInfo.NONE_BIND;
                break;
            case StreamState.SCANNING:
                streamState=DeviceInfo.BINDING;
                break;
            case StreamState.OPEN_SUCCESS:
                // handshake done: stop auto-connecting and persist the paired device
                BleAutoConnectManager2.getInstance().removeRequest(stream, BleAutoConnectManager2.getInstance().parseConnectOrder(xCobraName));
                // Name and address come from the stream, so the saved entry describes the device
                // that actually connected.
                deviceName=stream.getDeviveName();
                deviceAddress=stream.getAddress();
                streamState=DeviceInfo.BINDED;

                // Saved after the fields and state are updated, so the ini entry for xCobraName
                // holds the new pairing.
                IniFileManage.getInstance().saveIniFile(xCobraName, this);

                break;
            default:
                break;
        }

        // Runs for every state change, including ones not handled above.
        mStreamStateChangedListener.streamStateChanged();
        Log.d(TAG, "onStreamStateChanged : " + state);
    }

    public void closeStream(){
        stream.close();
        Log.e(TAG,"streamclose");
    }


    public void addRequestScan(){

        Log.e(TAG,"streamState："+streamState);
        // A stream that is already scanning (BINDING) is not queued again. From NONE_BIND or
        // BINDED it is queued in the order parsed from xCobraName.
        if(streamState!=BINDING){
            BleAutoConnectManager2.getInstance().addRequest(stream, BleAutoConnectManager2.getInstance().parseConnectOrder(getXCobraName()));
        }

    }

    public void setStreamStateChangedListener(StreamStateChangedListener streamStateChangedListener) {
        mStreamStateChangedListener = streamStateChangedListener;
    }

    public interface StreamStateChangedListener{
        void streamStateChanged();
    }

    /**
     * Any value outside the three constants gives an empty string.
     */
    public String getStreamStateStr(){

        String text="";

        switch (streamState){
            case NONE_BIND:

                text="No devices paired";
                break;
            case BINDING:

                text="Binding...";
                break;
            case BINDED:

                text="Paired";
                break;
            default:
                break;
        }
        return text;
    }

    public void clearBind(){

        Log.e(TAG,"clearBind");
        // The stream is closed first, then the identity is blanked and the listener is notified.
        // The save comes last, so the stored entry has an empty name and address.
        closeStream();

        deviceName="";
        deviceAddress="";
        streamState=DeviceInfo.NONE_BIND;

        mStreamStateChangedListener.streamStateChanged();

        IniFileManage.getInstance().saveIniFile(xCobraName, this);
    }



}
