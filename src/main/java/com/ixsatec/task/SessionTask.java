/*
 * Reads one header from the DIF side of NetworkASR when the timer fires and ends the session if
 * the value is an error code. MESSAGE_DIF_ERR sets failure status and closes everything without
 * telling the handler. A timeout closes everything, sets timeout status and posts
 * MESSAGE_SESSION_TIMEOUT. Any other value is only logged.
 */
package com.ixsatec.task;

import android.os.Handler;
import android.util.Log;

import com.ixsatec.audio.VoiceRecorder;
import com.ixsatec.network.NetworkASR;

import java.util.TimerTask;

public class SessionTask extends TimerTask
{
	private static final String TAG = "SessionTask";

	private NetworkASR mNetworkASR = null;

	private Handler mHandler = null;

	private VoiceRecorder mVoiceRecorder = null;

	private int is_stop = 0;

	public SessionTask(NetworkASR mNetworkASR, Handler mHandler,
			VoiceRecorder mVoiceRecorder)
	{
		is_stop = 0;

		this.mNetworkASR = mNetworkASR;

		this.mHandler = mHandler;

		this.mVoiceRecorder = mVoiceRecorder;
	}

	public void run()
	{
		int retval = 0;
		retval = mNetworkASR.NetworkASR_RecvNetworkHeaderToDIF();

		switch (retval)
		{
			case NetworkASR.MESSAGE_DIF_ERR :

				mNetworkASR.NetworkASR_SetStatus(NetworkASR.FAILURE_STATUS);

				mNetworkASR.NetworkASR_RecordComplete();
				// retval is replaced with SessionComplete's result, so the log line shows that
				// value rather than the header code.
				retval = mNetworkASR.NetworkASR_SessionComplete();
				mNetworkASR.NetworkASR_CloseDIF();
				mNetworkASR.NetworkASR_CloseASRF();

				Log.d(TAG, "Receive Header socket close" + retval);
				break;

			case NetworkASR.MESSAGE_DIF_ERR_TIMEOUT :

				mNetworkASR.NetworkASR_RecordComplete();
				retval = mNetworkASR.NetworkASR_SessionComplete();
				mNetworkASR.NetworkASR_CloseDIF();
				mNetworkASR.NetworkASR_CloseASRF();
				mNetworkASR.NetworkASR_SetStatus(NetworkASR.TIMEOUT_STATUS);
				if (mHandler != null)
				{
					mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_SESSION_TIMEOUT));
				}
				Log.d(TAG, "Receive Header socket TIME OUT close" + retval);
				return;

			default :
				break;
		}

		Log.d(TAG, "Receive default Header " + retval);

	}

	public void TimerStop()
	{
		is_stop = 1;
	}

	public void TimerStart()
	{
		is_stop = 0;
	}

}
