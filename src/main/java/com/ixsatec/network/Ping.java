/*
 * Polls one address about once a second on a background thread through NetPing. The latest result
 * goes into a volatile flag that isReachable reads. The address is read again on each poll, and
 * PingStop ends the loop after its current sleep.
 */
package com.ixsatec.network;

import android.content.Context;
import android.util.Log;

import com.network.NetPing;

public class Ping {

	private static final String TAG = "Ping";

	volatile boolean isreachable = false;

	volatile boolean is_stop = false;

	String msIpAddress = null;

	Context mContext = null;

	public Ping(Context context) {
		mContext = context;
		isreachable = false;
		msIpAddress = null;
	}

	public void SetSessionIpaddress(String ipAddress) {
		msIpAddress = ipAddress;
	}

	/**
	 * Each call starts another thread. PingStop leaves is_stop set, so a thread started after it
	 * exits at once.
	 */
	public void SessionPing() {
		new Thread(new Runnable() {
			public void run() {
				NetPing netPing = new NetPing();

				while (is_stop == false) {
					if (netPing.ping(mContext, "session", msIpAddress)) {
						isreachable = true;
						Log.d(TAG, "true");

					} else {
						isreachable = false;
						Log.d(TAG, "false");
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	public boolean isReachable() {
		return isreachable;
	}

	public void PingStop() {
		is_stop = true;
	}
}
