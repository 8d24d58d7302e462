/*
 * Runs one speech synthesis exchange with NetworkASR on a timer thread. It connects, sends the
 * text, then reads headers and receives voice bodies until a body read returns 2 or 0. It posts
 * MESSAGE_CONNECT_CANNOT, MESSAGE_FAILURE, MESSAGE_SUCCESS_RECOGNIZE or MESSAGE_START_RECOGNIZE to
 * the handler. The volatile flag set by TimerStop ends the loop between headers.
 */
package com.ixsatec.task;

import android.os.Handler;

import com.ixsatec.network.NetworkASR;

import java.util.TimerTask;

public class TtsMediaTask extends TimerTask
{

	private NetworkASR mNetworkASR = null;

	private Handler mHandler = null;

	private volatile int is_stop = 0;

	public TtsMediaTask(NetworkASR mNetworkASR, Handler mHandler)
	{
		is_stop = 0;

		this.mNetworkASR = mNetworkASR;

		this.mHandler = mHandler;
	}

	public void run()
	{
		int retval = 0;
		retval = mNetworkASR.NetworkASR_ConnectASRF();

		if (mNetworkASR.isASRFConnected() == false)
		{
			if (mHandler != null)
			{
				mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
			}
			return;
		}

		retval = mNetworkASR.NetworkASR_SendStreamTTSTextDataASRF(NetworkASR.RESPONSE_USE_ON);

		if (retval == 0)
		{
			mNetworkASR.NetworkASR_SessionComplete();
			mNetworkASR.NetworkASR_CloseDIF();
			mNetworkASR.NetworkASR_CloseASRF();
			if (mHandler != null)
			{
				mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
			}
			return;
		}

		do
		{

			// Headers other than CA_MEDIA_STREAM_REQ are skipped, and the next one is read while
			// the value stays positive.
			retval = mNetworkASR.NetworkASR_RecvNetworkHeaderToASRF();

			switch (retval)
			{
				case NetworkASR.CA_MEDIA_STREAM_REQ :
					retval = mNetworkASR.NetworkASR_RecvStreamVoiceDataBodyFromASRF(NetworkASR.RESPONSE_USE_ON);

					// 0 fails and 2 ends with MESSAGE_SUCCESS_RECOGNIZE, both after closing both
					// connections. Any other positive value goes on to the next header.
					if (retval == 0)
					{
						mNetworkASR.NetworkASR_SessionComplete();
						mNetworkASR.NetworkASR_CloseDIF();
						mNetworkASR.NetworkASR_CloseASRF();
						if (mHandler != null)
						{
							mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
						}
						return;
					}
					else if (retval == 2)
					{
						mNetworkASR.NetworkASR_SessionComplete();
						mNetworkASR.NetworkASR_CloseDIF();
						mNetworkASR.NetworkASR_CloseASRF();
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
					
				default :
					break;
			}

			// Since both outcomes above return, the loop ends only on a non-positive value or a
			// stop.
			if (retval <= 0)
			{
				break;
			}

			if (is_stop != 0)
			{

				break;
			}
		} while (true);
		
		// retval is 2 here only when a stop follows a skipped header read that returned 2, and
		// that case posts MESSAGE_START_RECOGNIZE. Every other ending posts MESSAGE_FAILURE, and
		// both close the session first.
		mNetworkASR.NetworkASR_SetStatus(NetworkASR.START_RECOG_STATUS);
		
		if (retval == 2)
		{
			mNetworkASR.NetworkASR_SessionComplete();
			mNetworkASR.NetworkASR_CloseDIF();
			mNetworkASR.NetworkASR_CloseASRF();
			if (mHandler != null)
			{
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
				mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
			}
			return;
		}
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
