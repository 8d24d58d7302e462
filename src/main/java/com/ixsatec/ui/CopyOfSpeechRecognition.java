package com.ixsatec.ui;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.ixsatec.audio.VoiceRecorder;
import com.ixsatec.contact.ContactAccess;
import com.ixsatec.contact.NameRecogInfo;
import com.ixsatec.network.NetworkASR;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CopyOfSpeechRecognition {
	private static final String TAG = "SpeechRecognition";
	static NetworkASR mNetworkASR=null;
	static ContactAccess mPbook=null;
	static VoiceRecorder mVoiceRecorder=null;
	private Handler mEventHandler = null;
	private ArrayList<NameRecogInfo> mRecogName;

	AudioManager audioManager = null;
	int nCurrentVolume = 0;

	private Context mContext = null;
	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock wakeLock = null;

	private String deviceid = "";
	private String devicemodel = "";
	private boolean isMobile = false;
	private boolean isWifi = false;
	private boolean isWibro = false;

	private int mServiceType = 1;
	private int mMediaType = 0;
	private String mIpAddress = null;
	private int mPort = 0;

	private Double lat;
	private Double lon;
	
	boolean recog_flag = false;
	private int ServiceKey = 0;

	/**
	 * Event type. {@link ST_INIT} {@link ST_READY} {@link ST_RECOGNITION}
	 * {@link ST_EXTERNAL} {@link ST_SERVER_ERROR} {@link ST_NETWORK_ERROR}
	 * {@link ST_TIMEOUT}
	 */
	public static final int ST_INIT = 0;
	public static final int ST_READY = 1;
	public static final int ST_SERVER_ERROR = 2;
	public static final int ST_NETWORK_ERROR = 3;
	public static final int ST_TIMEOUT = 4;
	public static final int ST_RECOGNITION = 5;
	public static final int ST_EXTERNAL = 6;
	public static final int ST_RESULT_NOISE = 7;

	/**
	 * Service Type. {@link SERVICE_NAVI} {@link SERVICE_CALLCENTER}
	 * {@link SERVICE_QOOKTV} {@link SERVICE_SMARTDIAL}
	 */
	public static final int SERVICE_NAVI = 1;
	public static final int SERVICE_CALLCENTER = 2;
	public static final int SERVICE_QOOKTV = 3;
	public static final int SERVICE_SMARTDIAL = 4;

	/**
	 * Recognition class initialize.
	 * 
	 * @param context
	 *            Application context(Required)
	 * @param iServiceType
	 *            Encoded service key.
	 * @param iMediaType
	 *            media type.
	 * @param eventHandler
	 *            event listener(Required)
	 * @param strIPAddress
	 *            DNS address
	 * @param iPort
	 *            server port number
	 * @return result
	 */
	public boolean initialize(Context context, String iServiceType,
			int iMediaType, Handler eventHandler, String strIPAddress,
			int iPort) {
		mContext = context;
		mEventHandler = eventHandler;
		
		boolean rtn = false;
		// On a rejected key nothing else is set up: no mute, no locks, no NetworkASR, and
		// ServiceKey may hold a partly parsed value.
		rtn = DecodingServiceKey(String.valueOf(iServiceType));
		
		if(rtn == false){
			return false;
		}
		
		Log.d("LIBRARY","Library Ver 1.0.6");
		

		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Muting here is undone only by destroy(); the volume saved in nCurrentVolume is only
		// logged, never restored.
		VolumeMute(true);
		
		mServiceType = ServiceKey;
		mMediaType = iMediaType;
		// mNetworkASR and mVoiceRecorder are static, so a second instance's initialize() or
		// destroy() replaces or nulls them for every instance.
		mNetworkASR = NetworkASR.createInstance(mContext);
		mNetworkASR.NetworkASR_Create();
		mNetworkASR.NetworkASR_Initialize();

		// information set
		mNetworkASR.getGPSInfo();
		mNetworkASR.NetworkASR_SetStatus(NetworkASR.UNKNOWN_STATUS);
		lat = mNetworkASR.getgetGPSInfoLatitude();
		lon = mNetworkASR.getgetGPSInfoLongitude();
		mIpAddress = mNetworkASR.URLlookup(strIPAddress);
		mPort = iPort;
		mNetworkASR.getDeviceModelNameID();
		deviceid = mNetworkASR.getDeviceID();
		devicemodel = mNetworkASR.getDeviceModel();
		mNetworkASR.getNetworkStateCheck();
		isWifi = mNetworkASR.getNetworkWifiCheck();
		isMobile = mNetworkASR.getNetworkMobileCheck();

		mVoiceRecorder = VoiceRecorder.createInstance();
		mVoiceRecorder.setNetworkASR(mNetworkASR, mContext, eventHandler);

		// Each lock is acquired once per instance. The WifiLock is reference counted, so the
		// single release in destroy() must match this single acquire.
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock("wifilock");
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}

		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"wakelock");
			wakeLock.acquire();
		}

		return true;
	} 


	/**
	 * Volume mute setting.
	 * 
	 * @param type
	 *            volume mute setting value.
	 */
	public void VolumeMute(boolean type) {
		int nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (type) {
			nCurrentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, type);
		} else {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, type);
		}
		Log.d(TAG, " max : " + nMax + " curVol : " + nCurrentVolume);
	}

	/**
	 * Class instance release.
	 */
	public void destroy() {
		// Locks are released first. Then the recorder is stopped before the ASR session and
		// connections it feeds are closed.
		if (wifiLock != null){
			wifiLock.release();
			wifiLock = null;
		}
		if (wakeLock != null){
			wakeLock.release();
			wakeLock = null;
		}

		if (mVoiceRecorder!=null){
			mVoiceRecorder.VoiceTaskStop();
			mVoiceRecorder.VoiceRecordStop();
			mVoiceRecorder.Destroy();	
			mVoiceRecorder = null;
		}
		if (mNetworkASR!=null){
			mNetworkASR.NetworkASR_RecordComplete();
			mNetworkASR.NetworkASR_SessionComplete();	
			mNetworkASR.NetworkASR_CloseDIF();
			mNetworkASR.NetworkASR_CloseASRF();
		}
		
		if (mNetworkASR!=null){
			mNetworkASR.NetworkASR_Destroy();
			mNetworkASR = null;
		}
		
		if (audioManager != null) // not set when initialize() refused the key
			VolumeMute(false);
	}

	/**
	 * State init method.
	 */
	public void checkRetry() {
		// Retry
		if (mVoiceRecorder == null) {
			mVoiceRecorder = VoiceRecorder.createInstance();
			mVoiceRecorder.setNetworkASR(mNetworkASR, mContext, mEventHandler);
		}
		if (mNetworkASR == null) {
			mNetworkASR = NetworkASR.createInstance(mContext);
			mNetworkASR.NetworkASR_Create();
			mNetworkASR.NetworkASR_Initialize();
			// information set
			mNetworkASR.getGPSInfo();
			lat = mNetworkASR.getgetGPSInfoLatitude();
			lon = mNetworkASR.getgetGPSInfoLongitude();
			mNetworkASR.getDeviceModelNameID();
			deviceid = mNetworkASR.getDeviceID();
			devicemodel = mNetworkASR.getDeviceModel();

			mVoiceRecorder.setNetworkASR(mNetworkASR, mContext, mEventHandler);
		}
		// Status 0 is the same idle value initialize() sets; startRecognition() sets 2 and a
		// failed connect sets 1.
		mNetworkASR.NetworkASR_SetStatus(NetworkASR.UNKNOWN_STATUS);
	}

	/**
	 * Check class status.
	 * 
	 * @return class status value, or -1 if not initialized
	 */
	public int getStatus() {
		if (mNetworkASR != null)
			return mNetworkASR.NetworkASR_GetStatus();
		return -1;
	}

	/**
	 * Start voice recognition.
	 * 
	 * @return result
	 */
	public boolean startRecognition() {
		
		recog_flag = false;
		mVoiceRecorder.VoiceTaskStop();
		mNetworkASR.NetworkASR_Initialize();

		mNetworkASR.getNetworkStateCheck();
		isWifi = mNetworkASR.getNetworkWifiCheck();
		isMobile = mNetworkASR.getNetworkMobileCheck();
		isWibro = mNetworkASR.getNetworkWibroCheck();
		// The third argument is the network type: 0 Wi-Fi, 1 mobile, 2 WiBro. With no network
		// detected it falls back to 0.
		if (isWifi == true) {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel,
					NetworkASR.NETWORK_TYPE_WIFI, mMediaType, mServiceType, NetworkASR.RESOURCE_ASR,
					lat.toString(), lon.toString(), mIpAddress, mPort);
		} else if (isMobile == true) {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel,
					NetworkASR.NETWORK_TYPE_3G, mMediaType, mServiceType, NetworkASR.RESOURCE_ASR,
					lat.toString(), lon.toString(), mIpAddress, mPort);
		} else if (isWibro == true) {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel,
					NetworkASR.NETWORK_TYPE_WIBRO, mMediaType, mServiceType, NetworkASR.RESOURCE_ASR,
					lat.toString(), lon.toString(), mIpAddress, mPort);
		} else {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel,
					NetworkASR.NETWORK_TYPE_WIFI, mMediaType, mServiceType, NetworkASR.RESOURCE_ASR,
					lat.toString(), lon.toString(), mIpAddress, mPort); 
		}

		// Media type 2 sends names, so address sending is turned on and the name list below is
		// required.
		if (mMediaType == NetworkASR.CONTENTS_GRAMMAR_VOICE){
			mNetworkASR.NetworkASR_setIsAddressSend(true);    
		}else{
			mNetworkASR.NetworkASR_setIsAddressSend(false);    
		}


		if (mMediaType == NetworkASR.CONTENTS_GRAMMAR_VOICE) { 
			if (mPbook == null) mPbook = new ContactAccess(mContext);
			mPbook.GetContactInfoNew();
			mRecogName = mPbook.GetNameRecogInfo();
			// When there is no name list, a toast is shown and false is returned. The earlier
			// VoiceTaskStop and information setting have already run.
			if (mRecogName==null) {
				Toast toast = Toast.makeText(mContext, "주소록에 이름이 없습니다", Toast.LENGTH_SHORT); 
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return false;
			}
		
			for (int i = 0; i < mRecogName.size(); i++) {
				
					if (mRecogName.get(i).m_RecogName != null) {
						byte[] nData = null;
						try {
							// Names are sent as EUC-KR bytes. Null names are skipped, and a name
							// that cannot be encoded is only logged.
							nData = mRecogName.get(i).m_RecogName.getBytes("EUC-KR");	
							mNetworkASR.NetworkASR_AddNameByte(nData);
							nData = null;
						} catch (UnsupportedEncodingException e1) { 
							e1.printStackTrace();
						} 
							
					}
			}
		}

		mVoiceRecorder.startVoiceRecord(null, mEventHandler, false);
		// Status 2 is set before the connect thread starts, so the 1 of a fast failure stays.
		mNetworkASR.NetworkASR_SetStatus(NetworkASR.READY_STATUS);
		startServerConnect();

		final Timer timer = new Timer(); 
		// Message 110 reaches the handler about 600 ms later, from the Timer's thread, which then
		// ends.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_START_RECORD));
				timer.cancel();
			}
		}, 600);

		return true;
	}

	private void startServerConnect() {

		// The connection steps block, so they run off the caller's thread. Each step runs only if
		// the previous one returned a value above 0.
		new Thread(new Runnable() {
			int retval = 0;
			// The thread keeps the engine and recorder it started with, as destroy() may null the
			// shared fields meanwhile.
			NetworkASR mNetworkASR = CopyOfSpeechRecognition.mNetworkASR;
			VoiceRecorder mVoiceRecorder = CopyOfSpeechRecognition.mVoiceRecorder;

			public void run() {

				System.out.println("DIFSTART");
				retval = mNetworkASR.NetworkASR_ConnectDIF();

				// A failed connect or request sets status 1 and sends 101. A failed header or body
				// sends 107 and leaves the status unchanged.
				if (retval <= 0) {
					mNetworkASR.NetworkASR_SetStatus(NetworkASR.CANT_CONNECT_STATUS);
					mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
				} else {
					retval = mNetworkASR.NetworkASR_SendRequestToDIF();

					if (retval <= 0) {
						if (mNetworkASR != null) {
							mNetworkASR.NetworkASR_SessionComplete();
							mNetworkASR.NetworkASR_CloseDIF();
						}

						mNetworkASR.NetworkASR_SetStatus(NetworkASR.CANT_CONNECT_STATUS);
						mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
					} else {

						retval = mNetworkASR.NetworkASR_RecvNetworkHeaderToDIF();

						if (retval <= 0) {
							if (mNetworkASR != null) {
								mNetworkASR.NetworkASR_SessionComplete();
								mNetworkASR.NetworkASR_CloseDIF();
							}

							mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
						} else {
							retval = mNetworkASR.NetworkASR_RecvResponseBodyFromDIF();

							if (retval <= 0) {
								if (mNetworkASR != null) {
									mNetworkASR.NetworkASR_SessionComplete();
									mNetworkASR.NetworkASR_CloseDIF();
								}

								mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
							} else {
								// Recording time starts counting only after the server answered; a
								// return of 0 is reported as 107.
								retval = mVoiceRecorder.startMediaTimer();
								if(retval == 0)
									mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Stop voice recognition task.
	 */
	public void stopVoiceTask() {
		if (mVoiceRecorder != null) {
			mVoiceRecorder.VoiceTaskStop();
		}
	}

	/**
	 * Forced stops voice recognition.
	 */
	public void stopVoiceRecord() {
		if (mVoiceRecorder != null) {
			mVoiceRecorder.VoiceRecordStop();
			mVoiceRecorder.VoiceTaskStop();
		}
	}

	/**
	 * Recognition complete.
	 */
	public void stopVoiceRecordComplete() {
		if (mVoiceRecorder != null) {
			mVoiceRecorder.VoiceRecordStop();
			if (mNetworkASR != null)
				mNetworkASR.NetworkASR_RecordComplete();
		}
	}

	/**
	 * Session complete / server connection, task close.
	 */
	public void stopVoiceRecordCloseServer() {
		// The server side is closed only when a DIF connection exists.
		if (mVoiceRecorder != null)
			mVoiceRecorder.VoiceRecordStop();
		if (mNetworkASR != null && mNetworkASR.isDIFConnected()) {
			mNetworkASR.NetworkASR_RecordComplete();
			mNetworkASR.NetworkASR_SessionComplete();
			mNetworkASR.NetworkASR_CloseDIF();
			mNetworkASR.NetworkASR_CloseASRF();
		}

		if (mVoiceRecorder != null)
			mVoiceRecorder.VoiceTaskStop();
	}

	// CHECK
	/**
	 * First Init check.
	 * 
	 * @return result
	 */
	public boolean checkReady() {
		// True once initialize() or checkRetry() has made a recorder, until destroy().
		if (mVoiceRecorder != null) {
			return true;
		}

		return false;
	}

	/**
	 * Class init check
	 * 
	 * @return result
	 */
	public boolean checkSR() {
		if (mNetworkASR == null) {

			return false;
		}
		return true;
	}

	/**
	 * Normal recognition result. active is true.
	 * 
	 * @return result
	 */
	public boolean checkNormalResult() { 
		// An NBest flag of 0 means a single normal result; any other value returns false.
		if (mNetworkASR.NetworkASR_getNBestFlag() == 0)
			return true;
		return false;
	}

	// GET RESULT DATA
	/**
	 * Display recognition results on screen.
	 * 
	 * @return result string.
	 */
	public ArrayList<String> getResultArray() {   
		return mNetworkASR.ResultAnalysys();
	}

	/**
	 * (Debugging) Results xml data output.
	 * 
	 * @return xml data
	 */
	public byte[] getResultXML() {
		return mNetworkASR.NetworkASR_ResultString();
	}

	/**
	 * External application location information string output.
	 * 
	 * @return location information string.
	 */
	public String getExternalExchangeURL() {
		return mNetworkASR.NetworkASR_getUrlString();
	}

	/**
	 * External application excution flag.
	 * 
	 * @return result
	 */
	public boolean checkExternalExchangeDevice() {
		// Any non-zero info data flag means external data is present.
		if (mNetworkASR.NetworkASR_getInfoDataFlag() == 0)
			return false;
		return true;
	}

	/**
	 * External data result output.
	 * 
	 * @return result byte data.
	 */
	public byte[] getExternalExchangeResult() {
		return mNetworkASR.NetworkASR_getInfoDataString();
	}

	/**
	 * Decodes a 10-digit service key into ServiceKey and checks that both
	 * authentication parts match it.
	 * 
	 * @return true if the key is valid
	 */
	public boolean DecodingServiceKey(String svckey){
		
		String service_key = svckey;

		int ServiceKey_Authentication_first = 0;
		int ServiceKey_Authentication_last = 0;
		int ServiceKey_length = 0;
		
		int ServiceKey_Authentication_first_check = 12;
		int ServiceKey_Authentication_last_check = 3156;
		
		// Only a string of exactly 10 characters is decoded; any other length returns false. A
		// non-digit character in a parsed slice throws NumberFormatException instead of returning
		// false.
		if(service_key.length() == 10 || service_key == null){

			ServiceKey_Authentication_first = Integer.parseInt(service_key.substring(0, 2));
			ServiceKey_length = Integer.parseInt(service_key.substring(2,3));
			// digit 1 skips two padding digits, digit 2 skips one
			if(ServiceKey_length == 1){
				ServiceKey_length = 2;
			}else if(ServiceKey_length == 2){
				ServiceKey_length = 1;
			}else{
				ServiceKey_length = 0;
			}
			
			// Digit 2 picks where ServiceKey starts: 1 skips indices 3-4 (one digit, index 5), 2
			// skips index 3 (two digits, 4-5), anything else reads three digits (3-5). Padding
			// digits are never checked.
			ServiceKey = Integer.parseInt(service_key.substring(3+ServiceKey_length, 6));
			ServiceKey_Authentication_last = Integer.parseInt(service_key.substring(6, 10));
			
			// Both checks must give the same value. For ServiceKey 1 the first pair must be 13 (13
			// - 12) and the last four 3156 + 1 = 3157. The first pair is at most 99, so at most 87
			// can pass.
			if(ServiceKey_Authentication_first - ServiceKey_Authentication_first_check  == ServiceKey && ServiceKey_Authentication_last - ServiceKey_Authentication_last_check == ServiceKey){
				return true;
			}else{
				return false;
			}		
			
		}else{
			return false;
		}
	}
	
	
}
