/*
 * Binds one named HMD or controller to the native xdevice plugin: it owns a BLE or USB stream
 * chosen from an INI section, listens to that stream's state changes and reads, and forwards raw
 * or decoded input bytes to the plugin identified by pluginHandle. Stream states are mirrored into
 * the plugin's connection-state field, while a separate DeviceConnectedState listener hears only
 * changes between CONNECTED and DISCONNECTED. For service-driven devices, the inner listener
 * classes receive controller or blob-tracking callbacks, accept only those matching serviceHandle,
 * and push sensor, button and tracking data through the static native methods. fromIniFile builds
 * the stream, setStream swaps it, and setAutoConnect keeps a BLE stream registered with the
 * auto-connect manager while the flag is on. Both handles start at -1, and callbacks checked by
 * checkServiceHandle do nothing until they are assigned.
 */
package com.beldetia.hardware;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerListenerOptions;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.beldetia.btconfig.connect.stream.BufferPointer;
import com.beldetia.btconfig.connect.stream.IStreamDecoder;
import com.beldetia.btconfig.connect.stream.IStreamListener;
import com.beldetia.btconfig.connect.stream.IStreamable;
import com.beldetia.btconfig.connect.stream.StreamState;
import com.beldetia.btconfig.utils.IniFile;
import com.beldetia.btconfig.connect.ble.BleAutoConnectManager2;
import com.beldetia.btconfig.connect.ble.BleStream;
import com.beldetia.io.decoders.StreamDecoder;
import com.beldetia.io.decoders.XCobraDecoder;
import com.beldetia.io.usb.IUsbDeviceAttachedListener;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.BlobEvent;
import com.beldetia.sdk.IBlobListener;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.btconfig.utils.StringUtil;
import com.beldetia.vr.vrcore.controller.api.IXControllerListener;
import com.beldetia.vr.vrcore.controller.api.XControllerAccelEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerButtonEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerEventPacket;
import com.beldetia.vr.vrcore.controller.api.XControllerGyroEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerListenerOptions;
import com.beldetia.vr.vrcore.controller.api.XControllerOrientationEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerTouchEvent;

/**
 * The connection info of HMD/controller device.<br/>
 * 一个HMD/手柄的连接信息。
 */
public class DeviceConnection implements IStreamListener {

    static {
        // Runs once when the class is initialized, so libxdevice is loaded before any of the
        // static native methods at the end of the class can be called.
        System.loadLibrary("xdevice");
    }

    //=========================================================================
    // 常量定义
    //=========================================================================

    /**
     * The connected state.
     */
    public static final int CONNECTED = 0;
    /**
     * The disconnected state.
     */
    public static final int DISCONNECTED = -1;
    private static final String TAG = DeviceConnection.class.getSimpleName();
    /**
     * Maps a 1-based button number to the code passed to internalUpdateControllerButton: entry
     * button-1 is used, so button 1 gives 0x40 and button 4 gives 0 in this table.
     */
    protected static int[] sDefaultButtonMapping = new int[]{0x40, 0x10, 0x20, 0, 0x100, 0x200};
    protected static int[] sPassbyButtonMapping = new int[]{0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80};
    /**
     * Indexed by controller id in the listener constructors: ids 0 and 1 share the default table
     * and id 2 uses the pass-by table, so only ids 0 to 2 have a row.
     */
    protected static int[][] sButtonMappings = new int[][]{sDefaultButtonMapping, sDefaultButtonMapping, sPassbyButtonMapping};
    //=========================================================================
    /**
     * Invoked when the device state is changed.
     */
    protected Runnable mOnDeviceStateChanged;
    /**
     * Handle used for every XDeviceApi and native update call; -1 until assigned, and while it is
     * negative checkServiceHandle fails and onStreamRead reads data but does not forward it.
     */
    public int pluginHandle;
    /**
     * Id that service callbacks must carry to be accepted; it also selects a listener's button
     * table and fills the low byte of the command built in parseBuffer.
     */
    public int serviceHandle;
    /**
     * The stream interface to controller device.<br/>
     * 打开控制器的流接口,可为USB,蓝牙等设备。
     */
    public IStreamable stream;
    /**
     * The decoder interface used by this instance.<br/>
     * 此实例用到的解码器接口。
     */
    public IStreamDecoder decoder;
    /**
     * The name of stream. It will be used as section name of INI file.<br/>
     * 流对象的名字。用作INI文件中的Section Name。
     */
    public String name;
    /**
     * When true and the stream is a BleStream, setAutoConnect keeps a request for it registered
     * with BleAutoConnectManager2.
     */
    public boolean autoConnect;
    protected IUsbDeviceAttachedListener mOnUsbDeviceAttached = null;
    protected Context mContext;
    protected DeviceManager mManager;
    /**
     * 上一次通知的设备连接状态
     */
    protected int prevState = 1024;
    protected ControllerListenerOptions mControllerListenerOptions;
    protected XControllerListenerOptions mXControllerListenerOptions;
    protected DeviceConnectedState mDeviceConnectedState = null;
    /**
     * Counts onStreamRead calls; used only to throttle the verbose log.
     */
    int mFrameCount = 0;
    protected IControllerListener mControllerListener = null;
    protected IXControllerListener mXControllerListener = null;
    protected IBlobListener mBlobListener = null;

    /**
     * 通过流类型,创建流对象。
     */
    public static IStreamable createStreamFromString(Context context, String streamType) {
        // Matching is case-insensitive through toUpperCase; any other value, including the INI
        // default None, yields null, leaving the connection with no stream.
        switch (streamType.toUpperCase()) {
            case "BLE":
                return BleStream.newInstance(context);
            case "USB":
                return UsbStream.newInstance(context);
            default:
                break;
        }
        return null;
    }
    //=========================================================================

    /**
     * Create new instance by specified context. Specify manager to notify state changing.
     */
    public DeviceConnection(Context context, DeviceManager manager, String deviceName) {
        mContext = context;
        mManager = manager;
        this.name = deviceName;
        // Both handles begin at -1, so checkServiceHandle fails until they are assigned.
        resetHandles();
    }

    /**
     * To reset device handle.
     */
    public void resetHandles() {
        serviceHandle = -1;
        pluginHandle = -1;
    }

    /**
     * Accepts a callback only when it names this connection's service handle and a plugin handle
     * exists; right after resetHandles it returns false for every id, since -1 can match only
     * while pluginHandle is still -1.
     */
    public boolean checkServiceHandle(int handle) {
        if (handle != this.serviceHandle) {
            LogCatHelper.LOGE(TAG, "handle!=this.serviceHandle");
            return false;
        }

        return pluginHandle >= 0;
    }
    //=========================================================================

    /**
     * The stream interface to controller device.<br/>
     * 打开控制器的流接口,可为USB,蓝牙等设备。
     */
    public IStreamable getStream() {
        return stream;
    }

    /**
     * Set a new stream to this connection.<br/>
     * 设置一个新的流给此连接。
     */
    public void setStream(IStreamable s) {
        // Detaching: autoConnect is switched off first so the BLE request is withdrawn, CLOSE is
        // reported so the plugin and listeners see the disconnect, and the listeners are removed
        // before close so the stream no longer reaches this object.
        if (s == null) {
            if (stream != null) {
                boolean autoConnect = this.autoConnect;
                setAutoConnect(false);
                onStreamStateChanged(stream, StreamState.CLOSE);
                this.stream.setOnStreamStateChangedListener(null);
                this.stream.setOnStreamReadListener(null);
                stream.close(); // also a stream still opening or waiting for its device
                stream = null;
                // Restores the saved flag; stream is null now, so only the field changes and no
                // BLE request is re-added.
                setAutoConnect(autoConnect);
            }
        } else if (s != stream) {
            stream = s;

            // The decoder was obtained for the previous stream in onStreamRead, so it is recycled
            // here and a new one is obtained lazily on the next read.
            if (decoder != null) {
                decoder.recycle();
                decoder = null;
            }

            stream.setOnStreamStateChangedListener(this);
            stream.setOnStreamReadListener(this);
            // A stream that is already open never raises its own open transition, so state 3
            // (open) is reported once by hand to bring the manager up to date.
            if (stream.isOpen()) // Send connected state to manager.
                onStreamStateChanged(stream, StreamState.OPEN_SUCCESS);
            // Adds the new BLE stream's auto-connect request when the flag is on, or removes any
            // request for it when off.
            setAutoConnect(this.autoConnect);
        }
    }

    /**
     * Stores the flag and, only for a BleStream, adds or removes its request using the connect
     * order parsed from name; USB or absent streams just record the flag. onStreamStateChanged
     * calls this again on close or failure so the request is added back while the flag is on.
     */
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;

        if (stream != null) {
            if (stream instanceof BleStream) {
                if (autoConnect)
                    BleAutoConnectManager2.getInstance().addRequest((BleStream) stream, BleAutoConnectManager2.getInstance().parseConnectOrder(name));
                else
                    BleAutoConnectManager2.getInstance().removeRequest((BleStream) stream, BleAutoConnectManager2.getInstance().parseConnectOrder(name));
            }
        }
    }
    //=========================================================================

    /**
     * To initialize the properties by specified ini file. It will use {@link #name} to call getItem function.
     *
     * @see #setStream(IStreamable)
     */
    public void fromIniFile(IniFile iniFile) {
        // Auto-connect is held off while streams are swapped, so the old BLE stream's request is
        // removed and the new one is not registered before its address is set.
        boolean savedAutoConnect = this.autoConnect;
        setAutoConnect(false);
        setStream(null);

        // 创建USB，蓝牙连接
        setStream(createStreamFromString(mContext,
                iniFile.getItem(name, "StreamType", "None")));
        // Only a created stream gets an address; the AutoConnect item read afterwards is true only
        // when its text is exactly 1, and a missing item keeps the value saved on entry.
        if (stream != null) {
            // The new stream starts disabled; onResume enables it.
            stream.setEnabled(false);

            // Try read MAC Address from Prefer.
            String address = iniFile.getItem(name, "Address", "");
            // The INI Address wins; otherwise the address saved under this name by the last
            // successful open is used, and an empty result leaves the stream's address untouched.
            if (StringUtil.isNullOrEmpty(address)) {
                SharedPreferences pref = mContext.getSharedPreferences("XDevice", 0);
                address = pref.getString(name, "");
            }
            if (!StringUtil.isNullOrEmpty(address)) {
                stream.setAddress(address);
            }
        }
        // 从ini配置文件读取AutoConnect
        setAutoConnect(iniFile.getItem(name, "AutoConnect",
                savedAutoConnect ? "1" : "0").equals("1"));

        // USB-only setup: ReadBufferSize defaults to 64 and must parse as an integer or
        // NumberFormatException propagates; then BlobApi.preInit receives this connection.
        if (stream instanceof UsbStream) {
            // 设置读取缓冲区大小
            ((UsbStream) stream).setReadBufferSize(Integer.parseInt(iniFile.getItem(name, "ReadBufferSize", "64")));

            BlobApi.preInit(this);
        }
    }
    //=========================================================================

    /**
     * Call it when Activity::onPause() is called.<br/>
     * 在Activity的onPause时调用。
     */
    protected void onPause() {
        // Sends message 1 with arguments -1 and 0 to the plugin, then disables the stream;
        // onResume sends the same message before enabling it.
        XDeviceApi.sendMessage(pluginHandle, 1, -1, 0);
        if (stream != null)
            stream.setEnabled(false);
    }

    /**
     * Call it when Activity::onResume() is called.<br/>
     * 在Activity的onResume方法时调用。
     */
    protected void onResume() {
        XDeviceApi.sendMessage(pluginHandle, 1, -1, 0);
        if (stream != null)
            stream.setEnabled(true);
    }
    //=========================================================================

    /**
     * To set the delegate to monitor the device state.<br/>
     * 设置对设备状态进行监听的delegate。
     */
    public void setOnDeviceStateChangedListener(Runnable l) {
        mOnDeviceStateChanged = l;
    }

    /**
     * To set the delegate to monitor the device connected state.<br/>
     * 设置对设备连接状态进行的监听。
     */
    public void setOnDeviceConnectedStateListener(DeviceConnectedState l) {
        mDeviceConnectedState = l;
    }
    //=========================================================================

    /**
     * 连接状态
     */
    @Override
    public void onStreamStateChanged(IStreamable stream, int state) {
        // Stays DISCONNECTED for every state except OPEN_SUCCESS, so SCANNING and OPENING count as
        // disconnected for mDeviceConnectedState.
        int curState = DISCONNECTED;
        switch (state) {
            // CLOSE falls through to OPEN_FAILURE: both mark the plugin disconnected and call
            // setAutoConnect again, putting a BLE stream back in the auto-connect manager when the
            // flag is on.
            case StreamState.CLOSE:
                // Close -> Open
            case StreamState.OPEN_FAILURE:
                // Open Failed.
                XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, XDeviceConstants.kConnectionState_Disconnected);
                setAutoConnect(autoConnect);
                break;

            case StreamState.SCANNING:
                XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, XDeviceConstants.kConnectionState_Scanning);
                break;

            case StreamState.OPENING:
                XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, XDeviceConstants.kConnectionState_Connecting);
                break;

            case StreamState.OPEN_SUCCESS:
                XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, XDeviceConstants.kConnectionState_Connected);
                // Saves the connected address of the current stream under this connection's name;
                // fromIniFile reads it back when the INI has no Address. commit writes
                // synchronously.
                SharedPreferences pref = mContext.getSharedPreferences("XDevice", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(name, this.stream.getAddress());
                editor.commit();
                // Forbid it scan.
                if (this.stream instanceof BleStream)
                    BleAutoConnectManager2.getInstance().removeRequest((BleStream) this.stream, BleAutoConnectManager2.getInstance().parseConnectOrder(name));
                break;
        }
        LogCatHelper.LOGD(TAG, "onStreamStateChanged : " + state);
        // Runs on every state change, repeats included, unlike the connected-state listener below.
        if (mOnDeviceStateChanged != null)
            mOnDeviceStateChanged.run();
        if (state == StreamState.OPEN_SUCCESS) {
            curState = CONNECTED;
        }
        LogCatHelper.LOGD(TAG, "curState" + curState);
        // Deduplicates: CLOSE then OPENING gives -1 twice and notifies once; a later OPEN_SUCCESS
        // gives 0 and notifies again.
        if (prevState != curState) {
            if (mDeviceConnectedState != null) {
                mDeviceConnectedState.onDeviceState(curState);
            }
        }
        prevState = curState;
    }

    /**
     * 读取 流的数据
     */
    @Override
    public void onStreamRead(IStreamable stream) {
        int handle;
        // Obtained lazily from the current stream; if StreamDecoder returns null the raw read
        // buffer is forwarded instead.
        if (decoder == null) {
            decoder = StreamDecoder.obtain(this.stream);
        }
        BufferPointer data = new BufferPointer();
        mFrameCount++;
        handle = pluginHandle;
        // Logs frames 1, 101, 201 and so on.
        if (mFrameCount % 100 == 1) {
            LogCatHelper.LOGV(TAG, "handler=" + handle + " frameCount=" + mFrameCount);
        }
        try {
            if (decoder == null) {
                // 直接读取原始数据
                stream.getReadBuffer(data);
            } else {
                // The decoder receives -1 and the plugin handle; a false result returns at once,
                // so no buffer is forwarded for this read.
                if (!decoder.setDecodeArgs(-1, handle).decodeStream(stream))
                    return;
                decoder.getDecodedBuffer(data);
            }
            // Data is read even with no plugin handle, but only forwarded once the handle is set.
            if (handle >= 0)
                XDeviceApi.updateInputBuffer(handle, data.buffer, data.offset, data.count);
        } catch (Exception e) {
            // Exceptions from reading, decoding or the native update are printed and dropped, so
            // later reads still run.
            e.printStackTrace();
        }
    }

    /**
     * 获取 IControllerListener接口类对象。
     */
    public IControllerListener getControllerListener() {
        // Created once with the serviceHandle current at that moment; that id picks its button
        // table, so it must be 0 to 2 here, and later handle changes do not rebuild the listener.
        if (null == mControllerListener) {
            // 手柄按键深层交互
            mControllerListener = new ControllerListener(serviceHandle);
        }
        return mControllerListener;
    }


    /**
     * 解码 服务部分
     */
    public void parseBuffer(byte[] buf, int offset, int count) {

        try {
            // Acts only after getControllerListener has created the listener. The low byte of
            // cmdId comes from serviceHandle: serviceHandle 2 ORs in 0x02, and 0x1FF ORs in 0xFF.
            if (null != mControllerListener) {
                int cmdId = XCobraDecoder.encodeControllerCmd(buf, offset, count) | (serviceHandle & 255);

                // 控制器归中指令
                mManager.getControllerService().recenter(cmdId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取Blob事件
     */
    public IBlobListener getBlobListener() {
        // Created once and reused; its constructor writes the position scale with the pluginHandle
        // current at that time.
        if (null == mBlobListener) {
            // 手柄图像解码事件
            mBlobListener = new BlobListener();
        }
        return mBlobListener;
    }

    /**
     * 解码libServiceBlob部分
     */
    public int parseMessage(int Msg, int wParam, int lParam) {
        try {
            // Returns the blob service's answer when the blob listener exists, and -1 when it does
            // not or the call throws.
            if (null != mBlobListener) {
                return mManager.getBlobService().sendMessage(serviceHandle, Msg, wParam, lParam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * 手柄按键交互方案
     */
    public class ControllerListener extends IControllerListener.Stub {

        /**
         * Button table chosen by the constructor's controller id.
         */
        protected int[] mButtonMapping = null;

        /**
         * Separate from the outer prevState, so stream-based and service-based notices are
         * deduplicated independently; -1024 matches neither state, so the first non-battery report
         * notifies.
         */
        protected int prevState = -1024;

        /**
         * Create new instance from controller id.
         */
        public ControllerListener(int controllerId) {
            // controllerId must index one of the three rows of sButtonMappings.
            mButtonMapping = sButtonMappings[controllerId];
            if (mButtonMapping == null)
                mButtonMapping = sDefaultButtonMapping;
        }

        /**
         * 手柄 API 兼容层api
         */
        @Override
        public int getApiVersion() throws RemoteException {
            return -1;//手柄 API 兼容层api
        }

        @Override
        public ControllerListenerOptions getOptions() throws RemoteException {
            // Built once per connection and shared by every ControllerListener it creates, with
            // gestures, gyro, accel, orientation and touch all enabled.
            if (mControllerListenerOptions == null) {
                mControllerListenerOptions = new ControllerListenerOptions();
                // 开启手势
                mControllerListenerOptions.enableGestures = mControllerListenerOptions.enableGyro =
                        mControllerListenerOptions.enableAccel =
                                mControllerListenerOptions.enableOrientation =
                                        mControllerListenerOptions.enableTouch = true;
            }
            return mControllerListenerOptions;
        }

        @Override
        public void onControllerStateChanged(int controllerId, int controllerState) throws RemoteException {
            if (checkServiceHandle(controllerId)) {
                // A state value with all bits of 0x180F0000 set is a battery report; its low 16
                // bits are sent as a signed short to the battery level instead of being treated as a
                // connection state.
                if ((controllerState & 0x180F0000) == 0x180F0000) { // BatteryReport
                    // For example 0x180F0050 keeps 0x0050 and sends 80, while 0x180FFFFF becomes
                    // short -1.
                    XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_BatteryLevel, (short) (controllerState & 0xFFFF));
                } else {
                    // Any other value is written as given, and only kConnectionState_Connected
                    // counts as CONNECTED for the listener.
                    XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, controllerState);
                    int curState = DISCONNECTED;
                    if (controllerState == XDeviceConstants.kConnectionState_Connected)
                    {
                        curState = CONNECTED;
                    }
                    LogCatHelper.LOGD(TAG, "curState" + curState);
                    if (prevState != curState) {
                        if (mDeviceConnectedState != null) {
                            mDeviceConnectedState.onDeviceState(curState);
                        }
                    }
                    prevState = curState;
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerTouchEvent(ControllerTouchEvent event) throws RemoteException {
            // DOWN and MOVE report the finger as touching; every other action reports it lifted.
            if (checkServiceHandle(event.controllerId))
                internalUpdateControllerTouchpad(pluginHandle, event.fingerId, event.action == ControllerTouchEvent.ACTION_DOWN
                        || event.action == ControllerTouchEvent.ACTION_MOVE, event.x, event.y);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerButtonEvent(ControllerButtonEvent event) throws RemoteException {
            // Button numbers are 1-based; with the default table button 2 maps to 0x10. State 0 is
            // sent when pressed and 1 when released.
            if (checkServiceHandle(event.controllerId))
                internalUpdateControllerButton(pluginHandle, mButtonMapping[event.button - 1], event.down ? 0 : 1);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean deprecatedOnControllerButtonEventV1(ControllerButtonEvent event) throws RemoteException {
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerOrientationEvent(ControllerOrientationEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId)) {
                // Rotation is pushed before internalUpdateControllerState, so the state update
                // follows the new orientation.
                internalUpdateControllerRotation(pluginHandle, event.qx, event.qy, event.qz, event.qw);
                internalUpdateControllerState(pluginHandle);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerAccelEvent(ControllerAccelEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId))
                internalUpdateControllerAccelerometer(pluginHandle, event.x, event.y, event.z);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerGyroEvent(ControllerGyroEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId))
                internalUpdateControllerGyroscope(pluginHandle, event.x, event.y, event.z);
        }

        @Override
        public void onControllerEventPacket(ControllerEventPacket event) throws RemoteException {

        }

        @Override
        public void onControllerRecentered(ControllerOrientationEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId)) {
                // A recenter from the service is forwarded to the plugin as
                // kMessage_RecenterSensor.
                XDeviceApi.sendMessage(pluginHandle, XDeviceConstants.kMessage_RecenterSensor, 0, 0);
            }
        }
    }

    /**
     * Receives CONNECTED or DISCONNECTED, called only when the value differs from the previous one
     * kept by the sender.
     */
    public interface DeviceConnectedState {
        void onDeviceState(int deviceConnectedState);
    }

    /**
     * Blob 追踪事件监听
     */
    public class BlobListener extends IBlobListener.Stub {
        /**
         * Own dedupe state, starting at a value that is neither CONNECTED nor DISCONNECTED.
         */
        int prevState = -1024;
        /**
         * Fixed number of tracking slots; id and data are sized from it at construction, so
         * changing num later does not resize them.
         */
        public int num = 4;
        /**
         * Slot i holds i while blob i was last found, or -1; all slots start at -1.
         */
        public int[] id = new int[num];
        /**
         * Three floats per slot: x, y, z of slot i sit at indices 3i to 3i+2.
         */
        public float[] data = new float[num * 3];

        public BlobListener() {
            for (int i = num; i-- > 0; )
                id[i] = -1;
            // Each new BlobListener sets the plugin's position scale to 1.0.
            XDeviceApi.setFloat(pluginHandle, XDeviceConstants.kField_PositionScale, 1.0f);
        }

        @Override
        public void onDeviceStateChanged(int state) throws RemoteException {
            // Writes the raw state to the plugin before collapsing it to CONNECTED or DISCONNECTED
            // for the dedupe check.
            XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, state);
            int curState;
            if (state == XDeviceConstants.kConnectionState_Connected)
            {
                curState = CONNECTED;
            } else {
                curState = DISCONNECTED;
            }
            if (prevState != curState) {
                if (mDeviceConnectedState != null) {
                    mDeviceConnectedState.onDeviceState(curState);
                }
            }
            prevState = curState;
        }

        @Override
        public void onBlobEvent(BlobEvent event) throws RemoteException {
            switch (event.eventId) {
                case 0:
                    // blobId must be 0 to 3: blobId 2 sets id[2] and writes data[6], data[7],
                    // data[8]. A lost blob still has its coordinates overwritten while its id
                    // becomes -1.
                    int index = event.blobId;
                    id[index] = event.isFound ? event.blobId : -1;
                    index *= 3;
                    data[index++] = event.x;
                    data[index++] = event.y;
                    data[index++] = event.z;
                    break;

                case 1:
                    // Event id 1 passes its four components straight to the IMU update; any other
                    // id is ignored.
                    internalUpdateImu(pluginHandle, event.x, event.y, event.z, event.w);
                    break;
            }
        }

        @Override
        public void onEndOfFrame() throws RemoteException {
            // Sends all four slots every frame; slots not updated in this frame keep their last id
            // and position.
            internalUpdateTrackingResult(pluginHandle, num, id, data);
        }
    }

    //region XControllerApi
    public class XControllerListener extends IXControllerListener.Stub {

        /**
         * Same table selection as ControllerListener.
         */
        protected int[] mButtonMapping = null;

        /**
         * Create new instance from controller id.
         */
        public XControllerListener(int controllerId) {
            mButtonMapping = sButtonMappings[controllerId];
            if (mButtonMapping == null)
                mButtonMapping = sDefaultButtonMapping;
        }

        /**
         * 控制器 兼容层api
         */
        @Override
        public int getApiVersion() throws RemoteException {
            return -1;
        }

        @Override
        public XControllerListenerOptions getOptions() throws RemoteException {
            // Uses its own options field, so ControllerListener and XControllerListener each build
            // one, both with every flag enabled.
            if (mXControllerListenerOptions == null) {
                mXControllerListenerOptions = new XControllerListenerOptions();
                mXControllerListenerOptions.enableGestures = mXControllerListenerOptions.enableGyro =
                        mXControllerListenerOptions.enableAccel =
                                mXControllerListenerOptions.enableOrientation =
                                        mXControllerListenerOptions.enableTouch = true;
            }
            return mXControllerListenerOptions;
        }

        @Override
        public void onControllerStateChanged(int controllerId, int controllerState) throws RemoteException {
            if (checkServiceHandle(controllerId)) {
                // Same battery-report test as ControllerListener, but this listener never
                // notifies the connected-state listener.
                if ((controllerState & 0x180F0000) == 0x180F0000) { // BatteryReport
                    XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_BatteryLevel, (short) (controllerState & 0xFFFF));
                } else {
                    XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, controllerState);
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerTouchEvent(XControllerTouchEvent event) throws RemoteException {
            // Actions 1 and 2 report the finger as down; any other value reports it up.
            if (checkServiceHandle(event.controllerId))
                internalUpdateControllerTouchpad(pluginHandle, event.fingerId, event.action == 1
                        || event.action == 2, event.x, event.y);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerButtonEvent(XControllerButtonEvent event) throws RemoteException {
            // Same 1-based lookup and inverted state as ControllerListener: pressed sends 0,
            // released sends 1.
            if (checkServiceHandle(event.controllerId))
                internalUpdateControllerButton(pluginHandle, mButtonMapping[event.button - 1], event.down ? 0 : 1);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean deprecatedOnControllerButtonEventV1(XControllerButtonEvent event) throws RemoteException {
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerOrientationEvent(XControllerOrientationEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId)) {
                // As in ControllerListener, rotation is pushed before the state update.
                internalUpdateControllerRotation(pluginHandle, event.qx, event.qy, event.qz, event.qw);
                internalUpdateControllerState(pluginHandle);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerAccelEvent(XControllerAccelEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId))
                internalUpdateControllerAccelerometer(pluginHandle, event.x, event.y, event.z);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void deprecatedOnControllerGyroEvent(XControllerGyroEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId))
                internalUpdateControllerGyroscope(pluginHandle, event.x, event.y, event.z);
        }

        @Override
        public void onControllerEventPacket(XControllerEventPacket event) throws RemoteException {

        }

        @Override
        public void onControllerRecentered(XControllerOrientationEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId)) {
                // A recenter from the service is forwarded to the plugin as
                // kMessage_RecenterSensor.
                XDeviceApi.sendMessage(pluginHandle, XDeviceConstants.kMessage_RecenterSensor, 0, 0);
            }
        }
    }

    //endregion

    public static native int internalUpdateControllerGyroscope(int handle, float x, float y, float z);
    /**
     * Native updates in libxdevice; callers in this class pass pluginHandle as handle and ignore
     * the int result.
     */
    public static native int internalUpdateControllerTouchpad(int handle, int fingerId, boolean down, float x, float y);
    public static native int internalUpdateControllerRotation(int handle, float x, float y, float z, float w);
    public static native int internalUpdateControllerAccelerometer(int handle, float x, float y, float z);
    public static native int internalUpdateControllerButton(int handle, int keyCode, int state);
    public static native int internalUpdateControllerState(int handle);
    public static native int internalUpdateImu(int handle, float x, float y, float z, float w);
    /**
     * num is the slot count, id holds num ids and data holds three floats per slot.
     */
    public static native int internalUpdateTrackingResult(int handle, int num, int[] id, float[] data);
}
