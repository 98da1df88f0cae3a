package com.beldetia.btconfig.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 时间调度相关工具类(延时, 循环, 等)
 */
public class Juggler {
	protected final static int S_TO_MS = 1000;
	public Context context;
	protected final List<TimerDelayedCall> mPending = new ArrayList<TimerDelayedCall>();

	public Juggler(Context contex) {
		this.context = contex;
	}

	//==========================================================================
	//===============================延迟回调.====================================
	//==========================================================================
	/**
	 * 延时调用, 在时间到后, 将指定 Runnable 指定为, 
	 * 在 Activity 线程方式调用或通过 Timer 线程方式调用.
	 * @param method 将要调用的回调函数,其中定义的操作, 按运行线程, 将放在 Activity 的执行线程或 Timer 的执行线程中执行.
	 * @param millisecond 将要延迟执行的毫秒数.
	 */
	public void delayCall(Runnable method, long millisecond) {
		new TimerDelayedCall(method, millisecond);
	}

	/**
	 * Cancels every delayed call that has not run yet.
	 */
	public void clearAll() {
		synchronized (mPending) {
			for (TimerDelayedCall call : mPending)
				call.timer.cancel();
			mPending.clear();
		}
	}

	/**
	 * Each call creates its own Timer thread, which runs the task once after the delay.
	 */
	public class TimerDelayedCall extends TimerTask {
		public Runnable call;
		public Timer timer;

		public TimerDelayedCall(Runnable call, long delay_time_ms) {
			super();
			this.call = call;
			timer = new Timer("DelayedCall Timer");
			synchronized (mPending) {
				mPending.add(this);
			}
			timer.schedule(this, delay_time_ms);
		}

		@Override
		public void run() {
			// Cancels the Timer, which ends its thread once this task returns.
			timer.cancel();
			// Activities get the callback on the UI thread; any other Context runs it on the Timer
			// thread.
			if (context instanceof Activity)
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fire();
					}
				});
			else
				fire();
		}

		/** Runs the call unless clearAll() dropped it first, also after it was posted to the UI thread. */
		private void fire() {
			synchronized (mPending) {
				if (!mPending.remove(this))
					return;
			}
			call.run();
		}

		public void abort() {
			// Stops the timer before it fires; a call already running is not interrupted.
			timer.cancel();
		}

	}

}
