/*
 * Batches updates: the first update schedules one notification after delay milliseconds, and
 * updates arriving before it fires are dropped. For example, with delay 1000, updates at 0, 200
 * and 900 give one notification at 1000.
 */
package com.torvoza.android.util;

import android.os.Handler;
import android.os.Message;

import info.fastpace.utils.Observable;
import info.fastpace.utils.Observer;

public class TimedObserver<T> extends Observable<Object> implements Observer<T> {

	private static final int MESSAGE_ID = 0;
	
	private long delay;
	private Handler handler;
	
	public TimedObserver(long delay) {
		this.delay = delay;
		// The no-argument Handler binds to the constructing thread's Looper, so that thread needs
		// one.
		this.handler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {
				notifyObservers(null);
			}
		};
	}

	@Override
	public void update(T arg) {
		if (!handler.hasMessages(MESSAGE_ID)) {
			handler.sendEmptyMessageDelayed(MESSAGE_ID, delay);
		}
	}
}
