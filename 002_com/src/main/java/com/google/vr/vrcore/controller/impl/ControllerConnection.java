/*
 * Turns raw input callbacks from a device plugin into controller events and broadcasts them to the
 * listeners registered for one controller id. The constructor finds the plugin handle by name and
 * registers this object both as the input dispatcher and for state-update heartbeats. It also
 * builds reusable event objects, with button events keyed by incoming key code through a per-id
 * mapping table. The dispatch callbacks fill those objects in place and pass them to the static
 * dispatch helpers, which stamp them and loop over the shared RemoteCallbackList. Each rotation
 * heartbeat on node 0 first flushes pending touch moves and then sends the orientation.
 */
package com.google.vr.vrcore.controller.impl;

import android.graphics.PointF;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerListenerOptions;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerStates;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** The instance of connection between HMD and Controller . */
public class ControllerConnection implements IInputEventDispatcher {

  protected static final String TAG = ControllerConnection.class.getSimpleName();

  // 驱动插件句柄。
  protected int mPluginHandle;
  // 驱动插件名称。
  protected String mName;

  // 当前唯一标识一个控制器的Id，从0开始。
  public int controllerId;

  // 控制器状态。
  protected int mControllerState;

  // 每隔10次事件心跳，检查更新一次控制器连接状态。
  protected int mUpdateConnectStateTick;
  /**
   * Number of heartbeats the tick counts down from before the cached connection state is reset.
   */
  protected static final int sUpdateConnectStateTickMax = 10;

  // 控制器事件监听器池。
  protected HashMap<String, IControllerListener> mControllerListenerMap = new HashMap<>();
  protected RemoteCallbackList<IControllerListener> mControllerListeners =
      new RemoteCallbackList<>();

  // 按键事件对象池，对应各个key的事件对象。
  protected HashMap<Integer, ControllerButtonEvent> mButtonEvents = new HashMap<>(6);
  protected ControllerTouchEvent mTriggerEvent;

  // 触屏事件对象池。
  protected ControllerTouchEvent[] mTouchEvents;
  protected PointF[] mTouchPosPrevs;
  public static final int BUTTON_TOUCH_0 = 0x00010000; // 触摸板按键码

  // 动作事件对象池。
  protected ControllerOrientationEvent mOrientationEvent = new ControllerOrientationEvent();
  protected ControllerAccelEvent mAccelEvent = new ControllerAccelEvent();
  protected ControllerGyroEvent mGyroEvent = new ControllerGyroEvent();

  // 一次性回调传输的事件包对象池。
  protected ControllerEventPacket mEventPacket = new ControllerEventPacket();

  // 是否需要暂停执行事件心跳。
  protected boolean mIsPaused;

  /** A runnable to update state explicitly. */
  public Runnable onUpdateState =
      new Runnable() {
        @Override
        public void run() {
          // A paused connection reads nothing, sends nothing and does not advance the tick.
          if (mIsPaused) return;

          // Update controller state.
          if (mUpdateConnectStateTick-- <= 0) {
            // The post-decrement compares before lowering, so from 10 the checks see 10, 9, …, 0
            // and the reset runs on every eleventh call. It also runs on the first call, since the
            // field starts at 0. Setting the cache to -1 makes the next comparison differ unless
            // the plugin reports -1, so listeners get the current state again even when it is
            // unchanged.
            mUpdateConnectStateTick = sUpdateConnectStateTickMax;
            mControllerState = -1;
          }
          int state = XDeviceApi.getInt(mPluginHandle, XDeviceConstants.kField_ConnectionState, 0);
          if (state != mControllerState) {
            // The assignment inside the argument updates the cache before the broadcast. The
            // battery broadcast that follows runs on every unpaused heartbeat: the level's low 16
            // bits are OR-ed into 0x180F0000, so a level of 85 arrives as 0x180F0055.
            dispatchControllerStateChanged(
                ControllerConnection.this, mControllerListeners, mControllerState = state);
          }
          // Get battery level.
          dispatchControllerStateChanged(
              ControllerConnection.this,
              mControllerListeners,
              0x180F0000
                  | (0x0000FFFF & XDeviceApi.getInt(mPluginHandle, XDeviceConstants.kField_BatteryLevel, 0)));
        }
      };

  // 按控制器Id索引的按键映射：[0]、[1]使用键控模式映射，[2]使用同传模式映射。
  protected static int[] sDefaultButtonMapping =
      new int[] {
        64,
        16,
        32,
        0,
        256,
        512
      };
  /**
   * Maps eight key codes, one per bit, to buttons 1 to 8 in bit order.
   */
  protected static int[] sPassbyButtonMapping =
      new int[] {
        1,
        2,
        4,
        8,
        16,
        32,
        64,
        128
      };
  /**
   * Indexed by controllerId in the constructor: ids 0 and 1 share the default table, id 2 uses the
   * passby table.
   */
  protected static int[][] sButtonMappings =
      new int[][] {
        sDefaultButtonMapping, sDefaultButtonMapping, sPassbyButtonMapping
      };

  /** During event heart-beats, dispatch touch-move events. */
  public static final int NODE_ROTATION = 0;

  public static final int NODE_ACCEL = 1;
  /**
   * Shares the value 1 with NODE_ACCEL, but they sit in different switches: position events with
   * node 1 go to the accelerometer, rotation events with node 1 go to the gyroscope.
   */
  public static final int NODE_GYRO = 1;

  /** Dispatch controller state changed events. */
  public static void dispatchControllerStateChanged(
      ControllerConnection sender,
      RemoteCallbackList<IControllerListener> listeners,
      int newState) {

    // The lock keeps broadcasts from overlapping, because a RemoteCallbackList allows only one
    // beginBroadcast at a time. Every beginBroadcast must be closed by finishBroadcast before the
    // next one can start.
    synchronized (listeners) {
      for (int i = 0, imax = listeners.beginBroadcast(); i < imax; ++i) {
        try {
          IControllerListener l = listeners.getBroadcastItem(i);

          // A RemoteException from one listener is swallowed, so a failing listener does not stop
          // delivery to the rest.
          l.onControllerStateChanged(sender.controllerId, newState);

        } catch (RemoteException ex) {
        }
      }
      listeners.finishBroadcast();
    }
  }
  /** Dispatch controller touch events. */
  public static void dispatchControllerTouchEvent(
      ControllerConnection sender,
      RemoteCallbackList<IControllerListener> listeners,
      ControllerTouchEvent e) {
    // 设置当前时间戳，激活此事件。
    sender.updateEvent(e);

    // 根据过滤器过滤事件，并投送事件到侦听器。
    synchronized (listeners) {
      for (int i = 0, imax = listeners.beginBroadcast(); i < imax; ++i) {
        try {
          IControllerListener l = listeners.getBroadcastItem(i);
          ControllerListenerOptions opt;
          // A listener that returns null options receives every touch event; only an explicit
          // options object with touch disabled skips it.
          if (((opt = l.getOptions()) != null && !opt.enableTouch)) continue;

          l.deprecatedOnControllerTouchEvent(e);
        } catch (RemoteException ex) {
        }
      }
      listeners.finishBroadcast();
    }
  }
  /** Dispatch controller button events. */
  public static void dispatchControllerButtonEvent(
      ControllerConnection sender,
      RemoteCallbackList<IControllerListener> listeners,
      ControllerButtonEvent e) {
    // 设置当前时间戳，激活此事件。
    sender.updateEvent(e);
    // 根据过滤器过滤事件，并投送事件到侦听器。
    synchronized (listeners) {
      for (int i = 0, imax = listeners.beginBroadcast(); i < imax; ++i) {
        try {
          IControllerListener l = listeners.getBroadcastItem(i);

          l.deprecatedOnControllerButtonEvent(e);
        } catch (RemoteException ex) {
        }
      }
      listeners.finishBroadcast();
    } // End of synchronized mControllerListeners.
  }
  /** Dispatch controller Rotation events. */
  public static void dispatchControllerOrientationEvent(
      ControllerConnection sender,
      RemoteCallbackList<IControllerListener> listeners,
      ControllerOrientationEvent e) {
    // 设置当前时间戳，激活此事件。
    sender.updateEvent(e);
    // 根据过滤器过滤事件，并投送事件到侦听器。
    synchronized (listeners) {
      for (int i = 0, imax = listeners.beginBroadcast(); i < imax; ++i) {
        try {
          IControllerListener l = listeners.getBroadcastItem(i);
          ControllerListenerOptions opt;
          // The same null-means-everything rule applies here, with enableOrientation as the
          // switch.
          if (((opt = l.getOptions()) != null && !opt.enableOrientation)) continue;

          l.deprecatedOnControllerOrientationEvent(e);
        } catch (RemoteException ex) {
        }
      }
      listeners.finishBroadcast();
    } // End of synchronized mControllerListeners.
  }
  /** Dispatch controller accelerometer events. */
  public static void dispatchControllerAccelEvent(
      ControllerConnection sender,
      RemoteCallbackList<IControllerListener> listeners,
      ControllerAccelEvent e) {
    // 设置当前时间戳，激活此事件。
    sender.updateEvent(e);
    // 根据过滤器过滤事件，并投送事件到侦听器。
    synchronized (listeners) {
      for (int i = 0, imax = listeners.beginBroadcast(); i < imax; ++i) {
        try {
          IControllerListener l = listeners.getBroadcastItem(i);
          ControllerListenerOptions opt;
          if (((opt = l.getOptions()) != null && !opt.enableAccel)) continue;

          l.deprecatedOnControllerAccelEvent(e);
        } catch (RemoteException ex) {
        }
      }
      listeners.finishBroadcast();
    } // End of synchronized mControllerListeners.
  }
  /** Dispatch controller gyroscope events. */
  public static void dispatchControllerGyroEvent(
      ControllerConnection sender,
      RemoteCallbackList<IControllerListener> listeners,
      ControllerGyroEvent e) {
    // 设置当前时间戳，激活此事件。
    sender.updateEvent(e);
    // 根据过滤器过滤事件，并投送事件到侦听器。
    synchronized (listeners) {
      for (int i = 0, imax = listeners.beginBroadcast(); i < imax; ++i) {
        try {
          IControllerListener l = listeners.getBroadcastItem(i);
          ControllerListenerOptions opt;
          if (((opt = l.getOptions()) != null && !opt.enableGyro)) continue;

          l.deprecatedOnControllerGyroEvent(e);
        } catch (RemoteException ex) {
        }
      }
      listeners.finishBroadcast();
    } // End of synchronized mControllerListeners.
  }
  /** Dispatch controller event packet in single callback. */
  public static void dispatchControllerEventPacket(
      ControllerConnection sender,
      RemoteCallbackList<IControllerListener> listeners,
      ControllerEventPacket e) {
    // 设置当前时间戳，激活此事件。
    sender.updateEvent(e);
    // 根据过滤器过滤事件，并投送事件到侦听器。
    synchronized (listeners) {
      for (int i = 0, imax = listeners.beginBroadcast(); i < imax; ++i) {
        try {
          IControllerListener l = listeners.getBroadcastItem(i);
          ControllerListenerOptions opt;
          if (((opt = l.getOptions()) != null && !opt.enableGyro)) continue;

          l.onControllerEventPacket(e);
        } catch (RemoteException ex) {
        }
      }
      listeners.finishBroadcast();
    } // End of synchronized mControllerListeners.
  }

  /**
   * If the plugin name resolves to a negative handle, no callbacks are registered with XDeviceApi,
   * but the event objects are still built so the dispatch methods can run.
   */
  public ControllerConnection(int controllerId, String name) {
    this.controllerId = controllerId;
    mName = name;
    mPluginHandle = XDeviceApi.getInputDeviceHandle(mName);

    // Add this connection to send event in XDeviceApi.
    if (mPluginHandle >= 0) {
      LogCatHelper.LOGI(
          TAG,
          "Add this[name="
              + mName
              + "] to XDeviceApi.sInputEventDispatchers[pluginHandle="
              + mPluginHandle
              + "].");
      // Registers the heartbeat runnable and this dispatcher under the plugin handle; events
      // tagged with other handles are later dropped by checkPluginHandle.
      XDeviceApi.addOnUpdateStateListener(mPluginHandle, onUpdateState);
      XDeviceApi.addInputEventDispatcher(mPluginHandle, this);
    }
    // Init ControllerTouchEvent objects.
    int i, imax;
    // Two touch slots are built with finger ids 0 and 1, each with a previous-position point used
    // to detect movement.
    mTouchEvents = new ControllerTouchEvent[imax = 2];
    mTouchPosPrevs = new PointF[imax];
    for (i = 0; i < imax; ++i) {
      (mTouchEvents[i] = new ControllerTouchEvent()).fingerId = i;
      mTouchPosPrevs[i] = new PointF();
    }
    // Init ControllerButtonEvent objects as per button-mapping.
    int[] buttonMapping = sButtonMappings[controllerId];
    if (buttonMapping == null) buttonMapping = sDefaultButtonMapping;
    // Initialize button event objects fo each key.
    ControllerButtonEvent e;
    // Buttons are numbered from 1 in table order. With the default table, key 64 maps to button 1,
    // 16 to 2, 32 to 3, 0 to 4, 256 to 5 and 512 to 6.
    int button = 1;
    // Every entry of the slot's table gets a button: six in the default table, eight in the passby
    // table.
    for (i = 0, imax = buttonMapping.length; i < imax; ++i, ++button) {
      (e = new ControllerButtonEvent()).button = button;
      mButtonEvents.put(buttonMapping[i], e);
    }
    // Only the default table gets these aliases, so with it, key codes 1, 2, 4, 8 and 64 all
    // update and send one shared button-1 object.
    if (buttonMapping == sDefaultButtonMapping) {
      e = mButtonEvents.get(buttonMapping[0]);
      // Key codes 1, 2, 4 and 8 share the first button's event.
      for (i = 0; i < 4; ++i) mButtonEvents.put((1 << i), e);
    }
    // The trigger is a touch event with finger id -1, always in MOVE, holding axes 0 and 1.
    // tryDispatchTouchMoveEvents sends it on every rotation heartbeat.
    mTriggerEvent = new ControllerTouchEvent();
    mTriggerEvent.fingerId = -1;
    mTriggerEvent.action = ControllerTouchEvent.ACTION_MOVE;

    mIsPaused = false;

    // A device connection found for the handle also runs onUpdateState when its state changes, in
    // addition to the XDeviceApi heartbeat.
    DeviceConnection cnn = XDeviceApi.sDeviceManager.getDevice(mPluginHandle);
    if (cnn != null) {
      cnn.setOnDeviceStateChangedListener(onUpdateState);
    }
  }

  /** Check whether the event comes from this plugin handle and this connection is not paused. */
  public boolean checkPluginHandle(int which) {
    // Callbacks from other plugin handles, or arriving while paused, are ignored by every dispatch
    // method.
    return which == mPluginHandle && !mIsPaused;
  }
  /** Update event time stamp. */
  public void updateEvent(ControllerEventPacket e) {}
  /** Update event time stamp. */
  public void updateEvent(ControllerEvent e) {
    e.controllerId = controllerId;
    // The time comes from uptimeMillis, so stamps have millisecond resolution: 1234 ms becomes
    // 1,234,000,000 ns.
    e.timestampNanos = TimeUnit.MILLISECONDS.toNanos(SystemClock.uptimeMillis());
  }

  /**
   * Listeners are tracked by key in the map and by binder in the callback list; both must stay in
   * step for unregisterListener to find the binder again.
   */
  public boolean registerListener(String key, IControllerListener l) {
    if (!mControllerListenerMap.containsKey(key)) {
      mControllerListeners.register(l);
      mControllerListenerMap.put(key, l);

      // Dispatch controller state changed.
      try {
        LogCatHelper.LOGI(
            ControllerConnection.TAG,
            "registerListener("
                + key
                + ","
                + controllerId
                + ") when ControllerState="
                + ControllerStates.toString(mControllerState));
        // Right after registering, the state read from the plugin is broadcast to every registered
        // listener, not only the new one.
        dispatchControllerStateChanged(
            this,
            mControllerListeners,
            XDeviceApi.getInt(mPluginHandle, XDeviceConstants.kField_ConnectionState, 0));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    } else {
      // A repeated key replaces the old listener: the old one is removed, and the second call then
      // takes the first branch.
      unregisterListener(key);
      return registerListener(key, l);
    }
  }

  /**
   * Returns false for an unknown key, which lets the service look for the key across several
   * connections.
   */
  public boolean unregisterListener(String key) {
    if (mControllerListenerMap.containsKey(key)) {
      mControllerListeners.unregister(mControllerListenerMap.get(key));
      mControllerListenerMap.remove(key);
      return true;
    }
    return false;
  }

  public void tryDispatchTouchMoveEvents() {
    // The trigger is re-sent on every call, whether or not its axes changed.
    dispatchControllerTouchEvent(this, mControllerListeners, mTriggerEvent);
    // Only the first touch event is tracked for moves.
    for (int i = 0, imax = 1; i < imax; ++i) {
      // Position changes are detected against the point stored at the last heartbeat.
      ControllerTouchEvent touchEvent = mTouchEvents[i];
      PointF touchPosPrev = mTouchPosPrevs[i];
      // Update touch-related position.
      if (!touchPosPrev.equals(touchEvent.x, touchEvent.y)) {
        // The first movement after a touch-down only switches the action to MOVE without sending.
        // Later movements are sent as MOVE events, and movements after UP are recorded but not
        // sent.
        if (touchEvent.action == ControllerTouchEvent.ACTION_DOWN) {
          touchEvent.action = ControllerTouchEvent.ACTION_MOVE;
        } else if (touchEvent.action == ControllerTouchEvent.ACTION_MOVE) {
          dispatchControllerTouchEvent(this, mControllerListeners, touchEvent);
        }
        // The new position is stored whatever the action, so the next heartbeat compares against
        // it.
        touchPosPrev.set(touchEvent.x, touchEvent.y);
      }
    }
  }

  @Override
  public void dispatchAxisEvent(int which, int axis, float value) {
    if (!checkPluginHandle(which)) return;

    // 临时用于游戏杆触摸板的轴事件。
    int id = 0;
    // Map touchpad axes from [-1, 1] to [0, 1].
    if (axis >= 2) {
      // Axes 2 and above are rescaled and clamped: -1 becomes 0, 0 becomes 0.5, 1 becomes 1, and a
      // raw 1.4 gives 1.2, which clamps to 1.
      value = (value + 1) / 2;
      if (value < 0) value = 0;
      else if (value > 1) value = 1;
    }
    switch (axis) {
      case 0:
        // Axis 0 has no break, so it writes the value to both x and y of the trigger; axis 1
        // writes only y.
        mTriggerEvent.x = value;
        // go on.
      case 1:
        mTriggerEvent.y = value;
        break;
      case 2:
        mTouchEvents[id].x = value;
        break;
      case 3:
        // The vertical touchpad axis is inverted after rescaling: raw 0.5 becomes 0.75, so y is
        // 0.25.
        mTouchEvents[id].y = 1.0f - value;
        break;
    }
  }

  @Override
  public void dispatchKeyEvent(int which, int code, int action) {
    if (!checkPluginHandle(which)) return;

    // 是否将其视为触摸事件或缓冲区事件。
    boolean canDispatchEvent = false;
    boolean isTouchEvent = false;
    ControllerButtonEvent buttonEvent = null;
    // Key event was a button event.
    if (mButtonEvents.containsKey(code)) {
      isTouchEvent = false;
      canDispatchEvent = true;
      // Any action other than ACTION_DOWN marks the button as up.
      buttonEvent = mButtonEvents.get(code);
      buttonEvent.down = (action == KeyEvent.ACTION_DOWN);
    } // Key event was a touch event.
    // Parse touch buttons.
    int id = -1;
    // Only this code selects a touch slot, so slot 1 is never driven by keys.
    if (code == BUTTON_TOUCH_0) {
      id = 0;
    }
    // When a code is a touch code it is sent as a touch event even if it also had a button entry.
    // An action that is neither DOWN nor UP leaves the slot's action as it was but still sends it.
    // Codes matching neither path send nothing.
    if (id >= 0 && id < mTouchEvents.length) {
      isTouchEvent = true;
      canDispatchEvent = true;
      if (action == KeyEvent.ACTION_DOWN) {
        mTouchEvents[id].action = ControllerTouchEvent.ACTION_DOWN;
      } else if (action == KeyEvent.ACTION_UP) {
        mTouchEvents[id].action = ControllerTouchEvent.ACTION_UP;
      }
    }
    // Dispatch event.
    if (canDispatchEvent)
      if (isTouchEvent)
        dispatchControllerTouchEvent(this, mControllerListeners, mTouchEvents[id]);
      else dispatchControllerButtonEvent(this, mControllerListeners, buttonEvent);
  }

  @Override
  public void dispatchPositionEvent(int which, int node, float x, float y, float z) {
    if (!checkPluginHandle(which)) return;

    // Only node 1 is handled here; other nodes are ignored.
    switch (node) {
      case NODE_ACCEL:
        mAccelEvent.x = x;
        mAccelEvent.y = y;
        mAccelEvent.z = z;
        dispatchControllerAccelEvent(this, mControllerListeners, mAccelEvent);
        break;
    }
  }

  @Override
  public void dispatchRotationEvent(int which, int node, float x, float y, float z, float w) {
    if (!checkPluginHandle(which)) return;

    switch (node) {
      // Touch movement and the trigger are sent before the orientation, so they are flushed once
      // per rotation sample.
      case NODE_ROTATION:
        // 优先投送触摸移动事件。
        tryDispatchTouchMoveEvents();
        mOrientationEvent.qx = x;
        mOrientationEvent.qy = y;
        mOrientationEvent.qz = z;
        mOrientationEvent.qw = w;
        dispatchControllerOrientationEvent(this, mControllerListeners, mOrientationEvent);
        break;
      // Node 1 is handled here as gyroscope data.
      case NODE_GYRO:
        mGyroEvent.x = x;
        mGyroEvent.y = y;
        mGyroEvent.z = z;
        dispatchControllerGyroEvent(this, mControllerListeners, mGyroEvent);
        break;
    }
  }
}
