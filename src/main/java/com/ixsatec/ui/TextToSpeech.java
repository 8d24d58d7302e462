/*
 * Sends text to a network speech server and plays back the audio it returns. initialize builds the
 * NetworkASR session and VoicePlay player for TTS, reads device and GPS details and takes Wi-Fi
 * and wake locks. startPlay fills in the request for the current network type and runs connect,
 * send, receive header and receive body on a new thread. Playback starts and the playing flag is
 * set only when all four steps succeed. Session, player, locks and playing flag are static and
 * shared by every instance, and closeTTS releases them only while that flag is set.
 */
package com.ixsatec.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.Toast;

import com.ixsatec.audio.VoicePlay;
import com.ixsatec.network.NetworkASR;

import java.io.UnsupportedEncodingException;

public class TextToSpeech {
	private static VoicePlay mVoicePlay = null;
	private static NetworkASR mNetworkASR = null;
	private String m_strText;
	/**
	 * Gate for closeTTS: only the request thread's success, initialize and setPlaying change it.
	 */
	private static boolean m_bPlaying = false;	
	private Handler mEventHandler = null;
	private Context mContext = null;
	private static WifiManager.WifiLock wifiLock = null;
	private static PowerManager.WakeLock wakeLock = null;
	private String deviceid = "";
	private String devicemodel = "";
	private boolean isMobile = false;
	private boolean isWifi = false;
	private int mServiceType = 1;
	private int mMediaType = 0;
	private String mIpAddress = null;
	private int mPort = 0;
	private Double lat, lon;
	
	/**
	 * Always returns true. Service and media type are fixed to the TTS values, whatever the caller
	 * passes.
	 */
	public boolean initialize(final Context context,final String strText, final Handler eventHandler, 
			                  final String strIPAddress, final int iPort){
		
		mContext = context;
		mEventHandler = eventHandler;
		m_strText = strText;
		
		mServiceType = NetworkASR.SERVICE_TYPE_05;
		mMediaType = NetworkASR.CONTENTS_TTS;
		
		mNetworkASR = NetworkASR.createInstance(mContext);
		mNetworkASR.NetworkASR_Create();
		mNetworkASR.NetworkASR_Initialize();
		// The network type found here is checked again in startPlay before the request is built.
		mNetworkASR.getNetworkStateCheck();
		isWifi = mNetworkASR.getNetworkWifiCheck();
		isMobile = mNetworkASR.getNetworkMobileCheck();
		mNetworkASR.getGPSInfo();
		mNetworkASR.NetworkASR_SetStatus(NetworkASR.UNKNOWN_STATUS);
		lat = mNetworkASR.getgetGPSInfoLatitude();
		lon = mNetworkASR.getgetGPSInfoLongitude();
		mIpAddress = mNetworkASR.URLlookup(strIPAddress);
		mPort = iPort;
		mNetworkASR.getDeviceModelNameID();
		deviceid = mNetworkASR.getDeviceID();
		devicemodel = mNetworkASR.getDeviceModel();
		mVoicePlay = new VoicePlay(mNetworkASR, eventHandler);
		// The locks are static, so a second initialize while they are held keeps the existing
		// locks and acquires nothing more.
		if(wifiLock == null) {
			WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			wifiLock = manager.createWifiLock("wifilock");
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}
		
		if(wakeLock == null) {
			PowerManager pManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);		
			wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
			wakeLock.acquire();
		}
		// Clearing the flag means closeTTS does nothing until a request succeeds or
		// setPlaying(true) is called.
		m_bPlaying = false;
		return true;
	}
	
	public void destroy() {
		// Releases the locks and the session even when playback never started.
		setPlaying(true);
		closeTTS();
	}
	/**
	 * Needs the player, which closeTTS sets to null.
	 */
	public int isPlay(){
		return mVoicePlay.isPlay();
	}
	/**
	 * Builds the request on the calling thread, then runs the network exchange on a new thread.
	 * m_strText is read when that thread runs, so the text from initialize is what gets sent.
	 */
	public void startPlay(){		
		mVoicePlay.SettingVoicePlay();
		mVoicePlay.TaskStop();	
		mNetworkASR.NetworkASR_Initialize();
		mNetworkASR.getNetworkStateCheck();
		isWifi = mNetworkASR.getNetworkWifiCheck();
		isMobile = mNetworkASR.getNetworkMobileCheck();
		if(isWifi) {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel, NetworkASR.NETWORK_TYPE_WIFI
			, mMediaType
			, mServiceType,NetworkASR.RESOURCE_TTS
			, lat.toString(), lon.toString(),
			mIpAddress, mPort);
		} else if(isMobile) {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel, NetworkASR.NETWORK_TYPE_3G
			, mMediaType
			, mServiceType, NetworkASR.RESOURCE_TTS
			, lat.toString(), lon.toString(),
			mIpAddress, mPort);

		} else {
			Toast toast = Toast.makeText(mContext, "Network Error", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		Thread requestThread = new Thread(new Runnable() {
			int retval = 0;
			// The thread keeps the session and player it started with, as destroy() may null the
			// shared fields meanwhile.
			NetworkASR mNetworkASR = TextToSpeech.mNetworkASR;
			VoicePlay mVoicePlay = TextToSpeech.mVoicePlay;
			public void run() {				
				String ttstext = m_strText;
				System.out.println("SERVER SEND TEXT = " + ttstext);
				byte read_byte[] = null;
				try {
					// If the encoding is not supported, read_byte stays null and is passed on as
					// is.
					read_byte = ttstext.getBytes("EUC-KR");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				mNetworkASR.NetworkASR_TTSInputDataByte(read_byte);
				read_byte = null;
				
				retval = mNetworkASR.NetworkASR_ConnectDIF();
				// Only a return of exactly 0 counts as failure here. Connect and send failures set
				// CANT_CONNECT_STATUS and post MESSAGE_CONNECT_CANNOT; header and body failures
				// post MESSAGE_FAILURE.
				if (retval == 0) {
					mNetworkASR.NetworkASR_SetStatus(NetworkASR.CANT_CONNECT_STATUS);
					mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
					return;
				}
				retval = mNetworkASR.NetworkASR_SendRequestToDIF();
				if (retval == 0) {
					if (mNetworkASR != null) {
						mNetworkASR.NetworkASR_SessionComplete();
						mNetworkASR.NetworkASR_CloseDIF();						
					}
					mNetworkASR.NetworkASR_SetStatus(NetworkASR.CANT_CONNECT_STATUS);
					mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
					return;
				}
					
				retval = mNetworkASR.NetworkASR_RecvNetworkHeaderToDIF();
				if (retval == 0) {
					if (mNetworkASR != null) {
						mNetworkASR.NetworkASR_SessionComplete();
						mNetworkASR.NetworkASR_CloseDIF();
					}
					mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
					return;
				} 
				
				retval = mNetworkASR.NetworkASR_RecvResponseBodyFromDIF();
				if (retval == 0) {						
					if (mNetworkASR != null) {
						mNetworkASR.NetworkASR_SessionComplete();
						mNetworkASR.NetworkASR_CloseDIF();
					}
					mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
					return;
				} 		
				// Reached only after all four steps succeed; setting the flag here is what lets a
				// later closeTTS release everything.
				mVoicePlay.TtsStartTask();
				m_bPlaying = true;
			}
		});
		requestThread.start();
	}
	
	/**
	 * Locks and the session are released only while m_bPlaying is true. If playback never started
	 * and setPlaying(true) was not called, this does nothing; destroy() always releases them.
	 */
	public void closeTTS() {
		if(m_bPlaying) {
			if(wifiLock != null) {			
				wifiLock.release();
				wifiLock = null;
			}
			
			if(wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			
			if(mNetworkASR != null) {
				mNetworkASR.NetworkASR_SessionComplete();
				mNetworkASR.NetworkASR_CloseDIF();
				mNetworkASR.NetworkASR_CloseASRF();
			}
			
			if(mVoicePlay != null) {
				mVoicePlay.Destroy();
				mVoicePlay = null;
			}
			
			if(mNetworkASR != null) {			
				mNetworkASR.NetworkASR_Destroy();
				mNetworkASR = null;
			}
			
			// Clearing the flag makes any further closeTTS call do nothing until playback or
			// setPlaying sets it again.
			m_bPlaying = false;
		}
	}
	/**
	 * Calling setPlaying(true) makes the next closeTTS release the locks and session even if
	 * playback never started.
	 */
	public void setPlaying(boolean bPlaying) {
		m_bPlaying = bPlaying;
	}
	public boolean getPlaying() {
		return m_bPlaying;
	}
}
