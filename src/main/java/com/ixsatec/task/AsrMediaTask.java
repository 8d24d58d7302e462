/*
 * Runs one speech recognition session through NetworkASR on a timer thread and reports each
 * outcome to the handler as a message. It connects, optionally sends a text request and reads the
 * reply, and announces ready. It then streams voice until the send call returns an end code, stops
 * the VoiceRecorder, and reads server headers until a result, an info body or an error ends the
 * session. TimerStop sets a volatile flag that the voice loop and the header loop check between
 * calls.
 */
package com.ixsatec.task;

import android.os.Handler;
import android.util.Log;

import com.ixsatec.audio.VoiceRecorder;
import com.ixsatec.network.NetworkASR;

import java.util.TimerTask;

public class AsrMediaTask extends TimerTask
{
	private static final String TAG = "AsrMediaTask";

	private NetworkASR mNetworkASR = null;

	private Handler mHandler = null;

	private VoiceRecorder mVoiceRecorder = null;

	/**
	 * Volatile because TimerStop runs on another thread while run() polls it. 0 means keep going.
	 */
	private volatile int is_stop = 0;

	public AsrMediaTask(NetworkASR mNetworkASR, Handler mHandler,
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
		System.out.println("ASRSTART");
		// The return value is unused, and the connection is judged by isASRFConnected instead.
		retval = mNetworkASR.NetworkASR_ConnectASRF();

		// A failed connect sets CANT_CONNECT_STATUS, posts MESSAGE_CONNECT_CANNOT and returns
		// without closing anything.
		if (mNetworkASR.isASRFConnected() == false)
		{
			mNetworkASR.NetworkASR_SetStatus(NetworkASR.CANT_CONNECT_STATUS);
			if (mHandler != null)
			{
				Log.i("NetWork Error", "AsrMediaTask[1]");
				mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
			}
			return;
		}
		// The text step runs only when this flag is set. A 0 from either call completes the record
		// and the session, closes both connections and posts MESSAGE_FAILURE.
		if (mNetworkASR.NetworkASR_getIsAddressSend())
		{
			retval = mNetworkASR.NetworkASR_SendStreamTextDataASRF(NetworkASR.RESPONSE_USE_ON);

			if (retval == 0)
			{
				mNetworkASR.NetworkASR_RecordComplete();
				mNetworkASR.NetworkASR_SessionComplete();
				mNetworkASR.NetworkASR_CloseDIF();
				mNetworkASR.NetworkASR_CloseASRF();
				if (mHandler != null)
				{
					Log.i("Normal Fail", "AsrMediaTask[0]");
					mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
				}
				return;
			}

			retval = mNetworkASR.NetworkASR_RcvStreamVoiceOrTextDataContinueFromASRF();

			if (retval == 0)
			{
				mNetworkASR.NetworkASR_RecordComplete();
				mNetworkASR.NetworkASR_SessionComplete();
				mNetworkASR.NetworkASR_CloseDIF();
				mNetworkASR.NetworkASR_CloseASRF();
				if (mHandler != null)
				{
					Log.i("Normal Fail", "AsrMediaTask[1]");
					mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
				}
				return;
			}

		}
		// Ready is posted only if no stop has come in. Otherwise MESSAGE_FAILURE is posted here
		// and again at the end, since the voice loop and the result phase are both skipped.
		if (is_stop == 0)
		{
			if (mHandler != null)
			{
				mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_READY_OK));
			}
		}
		else
		{
			if (mHandler != null)
			{
				Log.i("Normal Fail", "AsrMediaTask[2]");
				mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
			}
		}

		// Sends voice until the call returns 0, 2, 3 or 998, and any other value sends the next
		// piece. A stop also ends the loop, and then the stop branch at the end runs.
		while (is_stop == 0)
		{

			retval = mNetworkASR.NetworkASR_SendStreamVoiceDataASRF(NetworkASR.RESPONSE_USE_ON);

			if (retval == 2 || retval == 0 || retval == 3 || retval == 998)
			{
				break;
			}
		}

		if (is_stop == 0)
		{

			Log.d(TAG, "retval " + retval);
			// The recorder stops and the record completes before the end code is looked at,
			// whatever that code is.
			mVoiceRecorder.VoiceRecordStop();
			mNetworkASR.NetworkASR_RecordComplete();
			mNetworkASR.NetworkASR_SetStatus(NetworkASR.START_RECOG_STATUS);
			// Codes 2, 3 and 998 all post MESSAGE_START_RECOGNIZE and go on to read results. Any
			// other code, such as 0, closes the session and posts MESSAGE_FAILURE.
			if (retval == 2)
			{
				if (mHandler != null)
				{
					mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_START_RECOGNIZE));
				}

			}
			else if (retval == 3 || retval == 998)
			{
				if (mHandler != null)
				{
					Log.d(TAG, "MESSAGE_START_RECOGNIZE send ");
					mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_START_RECOGNIZE));
				}
			}
			else
			{
				mNetworkASR.NetworkASR_SessionComplete();
				mNetworkASR.NetworkASR_CloseDIF();
				mNetworkASR.NetworkASR_CloseASRF();
				if (mHandler != null)
				{
					Log.i("Normal Fail", "AsrMediaTask[3]");
					mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
				}
				return;
			}

			do
			{

				// Each pass reads one header and its body. The loop repeats only when an info body
				// returns a positive value other than 2, or a result body returns 1 while the
				// N-best and info flags do not yet allow finishing.
				retval = mNetworkASR.NetworkASR_RecvNetworkHeaderToASRF();

				switch (retval)
				{
					// A header value of 0 returns with no message and without closing the
					// connections.
					case 0 :
						return;
					case NetworkASR.CA_INFO_RPT :
					{
						// 0 fails and 2 succeeds. Another positive value reads the next header,
						// and a negative one returns with no message.
						retval = mNetworkASR.NetworkASR_RecvInfoDataBodyFromASRF();
						if (retval == 0)
						{
							mNetworkASR.NetworkASR_SessionComplete();
							mNetworkASR.NetworkASR_CloseDIF();
							mNetworkASR.NetworkASR_CloseASRF();
							if (mHandler != null)
							{
								Log.i("Normal Fail", "AsrMediaTask[5]");
								mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
							}
							return;
						}
						else if (retval == 2)
						{
							mNetworkASR.NetworkASR_SessionComplete();
							mNetworkASR.NetworkASR_CloseDIF();
							mNetworkASR.NetworkASR_CloseASRF();
							mNetworkASR.NetworkASR_SetStatus(NetworkASR.OK_RECOG_STATUS);
							if (mHandler != null)
							{
								mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_SUCCESS_RECOGNIZE));
							}
							return;
						}
						break;
					}
					case NetworkASR.CA_MEDIA_STREAM_RPT :
					{
						// Only 1 counts as a result here, and every other value closes the session
						// with MESSAGE_FAILURE.
						retval = mNetworkASR.NetworkASR_RecvAsrResultBodyFromASRF();

						if (retval != 1)
						{
							mNetworkASR.NetworkASR_SessionComplete();
							mNetworkASR.NetworkASR_CloseDIF();
							mNetworkASR.NetworkASR_CloseASRF();
							if (mHandler != null)
							{
								Log.i("Normal Fail", "AsrMediaTask[4]");
								mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
							}
							return;
						}
						else
						{
							// With N-best flag 0 the first result ends the session. Otherwise it
							// ends only when the N-best flag and the info flag are both 1, and
							// until then more headers are read.
							if (mNetworkASR.NetworkASR_getNBestFlag() == 0)
							{
								mNetworkASR.NetworkASR_SessionComplete();
								mNetworkASR.NetworkASR_CloseDIF();
								mNetworkASR.NetworkASR_CloseASRF();
								mNetworkASR.NetworkASR_SetStatus(NetworkASR.OK_RECOG_STATUS);
								if (mHandler != null)
								{
									mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_SUCCESS_RECOGNIZE));
								}
								return;
							}
							else
							{
								if (mNetworkASR.NetworkASR_getNBestFlag() == 1
										&& mNetworkASR.NetworkASR_getInfoDataFlag() == 1)
								{
									mNetworkASR.NetworkASR_SessionComplete();
									mNetworkASR.NetworkASR_CloseDIF();
									mNetworkASR.NetworkASR_CloseASRF();
									mNetworkASR.NetworkASR_SetStatus(NetworkASR.OK_RECOG_STATUS);
									if (mHandler != null)
									{
										mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_SUCCESS_RECOGNIZE));
									}
									return;
								}
								else
								{
									break;
								}

							}

						}
					}
					// Any other header value ends the session with 107.
					default :
					{
						mNetworkASR.NetworkASR_SessionComplete();
						mNetworkASR.NetworkASR_CloseDIF();
						mNetworkASR.NetworkASR_CloseASRF();
						if (mHandler != null)
						{
							Log.i("Normal Fail", "AsrMediaTask[6]");
							mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
						}
						Log.d(TAG, "Receive Header " + retval);
						return;
					}
				}
				// Reached only after a body read. A non-positive value or a stop ends run()
				// without a message and without closing.
				if (retval <= 0)
				{
					return;
				}
				if (is_stop != 0)
				{
					return;
				}
			} while (true);

		}
		else
		{
			Log.i("Normal Fail", "AsrMediaTask[7]");
			if (mHandler != null)
				mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
		}
	}

	/**
	 * Only sets the flag that run() polls and does not cancel the TimerTask. A call already
	 * blocked inside NetworkASR keeps running until it returns.
	 */
	public void TimerStop()
	{
		is_stop = 1;
	}

	public void TimerStart()
	{
		is_stop = 0;
	}
}
