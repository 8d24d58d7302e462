/*
 * Runs a network speech-recognition session. initialize checks a numeric service key, mutes the
 * music stream, builds the NetworkASR session and VoiceRecorder, reads device and GPS details, and
 * takes Wi-Fi and partial wake locks. startRecognition then fills in the request for the current
 * network type and, for the grammar media type, adds contact names. It starts recording and hands
 * the server exchange to a background thread that reports failures to the caller's Handler. The
 * session, recorder and contact reader are static and so shared by all instances; destroy tears
 * them down and unmutes, and checkRetry rebuilds whichever were cleared.
 */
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

public class SpeechRecognition {
	private final static String TAG = "SpeechRecognition";
	/**
	 * These three fields are static, so every instance uses the same session, contact reader and
	 * recorder, and destroy on one instance clears them for all.
	 */
	static NetworkASR mNetworkASR = null;
	static ContactAccess mPbook = null;
	static VoiceRecorder mVoiceRecorder = null;	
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
	/**
	 * GPS coordinates are read in initialize or checkRetry and sent as strings with each request.
	 */
	private Double lat, lon;
	boolean recog_flag = false;
	/**
	 * Service number set by DecodingServiceKey; initialize copies it into mServiceType only after
	 * the key passes its check.
	 */
	private int ServiceKey = 0;
	
	static final public int ST_INIT = 0;
	static final public int ST_READY = 1;
	static final public int ST_SERVER_ERROR = 2;
	static final public int ST_NETWORK_ERROR = 3;
	static final public int ST_TIMEOUT = 4;
	static final public int ST_RECOGNITION = 5;
	static final public int ST_EXTERNAL = 6;
	static final public int ST_RESULT_NOISE = 7;
	
	static final public int SERVICE_NAVI = 1;
	static final public int SERVICE_CALLCENTER = 2;
	static final public int SERVICE_QOOKTV = 3;
	static final public int SERVICE_SMARTDIAL = 4;
	
	/**
	 * If the key is rejected this returns false and leaves audio, network and locks untouched,
	 * though mContext and mEventHandler are already set. A null key becomes the text "null"
	 * through String.valueOf, which is four characters long and so is rejected.
	 */
	public boolean initialize(final Context context, String iServiceType, 
						final int iMediaType, final Handler eventHandler,
						final String strIPAddress, final int iPort) {
		
		mContext = context;
		mEventHandler = eventHandler;
				
		if(!DecodingServiceKey(String.valueOf(iServiceType))) return false;
		Log.d("LIBRARY","Library Ver 1.0.6");
		audioManager =(AudioManager)context.getSystemService(
				Context.AUDIO_SERVICE);
		VolumeMute(true); // mute the music stream
		mServiceType = ServiceKey;
		mMediaType = iMediaType;
		
		mNetworkASR = NetworkASR.createInstance(mContext);
		mNetworkASR.NetworkASR_Create();
		mNetworkASR.NetworkASR_Initialize();
		mNetworkASR.getGPSInfo();
		mNetworkASR.NetworkASR_SetStatus(NetworkASR.UNKNOWN_STATUS);
		lat = mNetworkASR.getgetGPSInfoLatitude();
		lon = mNetworkASR.getgetGPSInfoLongitude();
		// The server address goes through URLlookup only here; checkRetry does not repeat it, so
		// mIpAddress and mPort from this call are reused after destroy.
		mIpAddress = mNetworkASR.URLlookup(strIPAddress);
		mPort = iPort;
		mNetworkASR.getDeviceModelNameID();
		deviceid = mNetworkASR.getDeviceID();
		devicemodel = mNetworkASR.getDeviceModel();
		
		mVoiceRecorder = VoiceRecorder.createInstance();
		// The recorder is bound to this session and Handler, so recording events reach the same
		// Handler as the connection thread's messages.
		mVoiceRecorder.setNetworkASR(mNetworkASR, mContext, eventHandler); 
		
		// Each lock is created only while this instance holds none, so calling initialize again
		// does not acquire it twice. A reference-counted lock needs one release per acquire, and
		// destroy releases each once.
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
		return true;
	}
	
	public void InsertContext(Context context){
		mContext = context;
	}
	/**
	 * AudioManager is fetched on demand from mContext, so this works before initialize or after
	 * destroy as long as a context was given through initialize or InsertContext.
	 */
	public void VolumeMute(boolean type) {
		if(audioManager == null) audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, type);
	}
	
	/**
	 * Teardown order: release both locks, stop the recorder task and recording before destroying
	 * it, complete the record and session and close both connections, then destroy the session and
	 * unmute. Nulling the fields lets checkReady, checkSR and checkRetry detect the teardown.
	 */
	public void destroy() {
		if(wifiLock != null) {			
			wifiLock.release();
			wifiLock = null;
		}
		
		if(wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		
		if(mVoiceRecorder != null) {
			mVoiceRecorder.VoiceTaskStop();
			mVoiceRecorder.VoiceRecordStop();
			mVoiceRecorder.Destroy();
			mVoiceRecorder = null;
		}
		
		if(mNetworkASR != null) {
			mNetworkASR.NetworkASR_RecordComplete();
			mNetworkASR.NetworkASR_SessionComplete();
			mNetworkASR.NetworkASR_CloseDIF();
			mNetworkASR.NetworkASR_CloseASRF();
		}
		
		if(mNetworkASR != null) {			
			mNetworkASR.NetworkASR_Destroy();
			mNetworkASR = null;
		}
		VolumeMute(false);
	}
	
	/**
	 * Recreates only what destroy cleared. The recorder may first be bound to a null session; it
	 * is bound again once the new session exists.
	 */
	public void checkRetry() {
		
		if(mVoiceRecorder == null) {
			mVoiceRecorder = VoiceRecorder.createInstance();
			mVoiceRecorder.setNetworkASR(mNetworkASR, mContext, mEventHandler);
		}
		
		if(mNetworkASR == null) {
			mNetworkASR = NetworkASR.createInstance(mContext);
			mNetworkASR.NetworkASR_Create();
			mNetworkASR.NetworkASR_Initialize();
			mNetworkASR.getGPSInfo();
			lat = mNetworkASR.getgetGPSInfoLatitude();
			lon = mNetworkASR.getgetGPSInfoLongitude();
			mNetworkASR.getDeviceModelNameID();
			deviceid = mNetworkASR.getDeviceID();
			devicemodel = mNetworkASR.getDeviceModel();
			mVoiceRecorder.setNetworkASR(mNetworkASR, mContext, mEventHandler);
		}
		// The status goes back to unknown on every call, even when nothing was rebuilt.
		mNetworkASR.NetworkASR_SetStatus(NetworkASR.UNKNOWN_STATUS);
	}
	
	/**
	 * Returns -1 when the shared session has been destroyed, so callers can tell that apart from
	 * any NetworkASR status.
	 */
	public int getStatus() {
		if(mNetworkASR != null )
			return mNetworkASR.NetworkASR_GetStatus();
		else return -1; // It might be terminated already
	}
	
	/**
	 * Needs both the recorder and the session, that is, initialize or checkRetry first. Stopping
	 * the voice task first ends any task left from an earlier recognition.
	 */
	public boolean startRecognition() {
		recog_flag = false;
		mVoiceRecorder.VoiceTaskStop();
		mNetworkASR.NetworkASR_Initialize();
		mNetworkASR.getNetworkStateCheck();
		isWifi = mNetworkASR.getNetworkWifiCheck();
		isMobile = mNetworkASR.getNetworkMobileCheck();
		isWibro = mNetworkASR.getNetworkWibroCheck();
		// Network type is chosen in the order Wi-Fi, mobile, Wibro. With Wi-Fi and mobile both up,
		// Wi-Fi is sent, and with none up the request is still labelled Wi-Fi.
		if(isWifi) {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel, NetworkASR.NETWORK_TYPE_WIFI
			, mMediaType
			, mServiceType, NetworkASR.RESOURCE_ASR
			, lat.toString()
			, lon.toString(),
			mIpAddress, mPort);
		} else if(isMobile) {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel, NetworkASR.NETWORK_TYPE_3G
			, mMediaType
			, mServiceType, NetworkASR.RESOURCE_ASR
			, lat.toString(), lon.toString(),
			mIpAddress, mPort);
		} else if(isWibro) {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel, NetworkASR.NETWORK_TYPE_WIBRO
			, mMediaType
			, mServiceType,NetworkASR.RESOURCE_ASR
			, lat.toString(), lon.toString(),
			mIpAddress, mPort);
		} else {
			mNetworkASR.NetworkASR_SetInfomation(deviceid, devicemodel, NetworkASR.NETWORK_TYPE_WIFI
			, mMediaType
			, mServiceType
			, NetworkASR.RESOURCE_ASR
			, lat.toString(), lon.toString(),
			mIpAddress, mPort);
		}
		
		// names are sent only for media type 2
		if(mMediaType == NetworkASR.CONTENTS_GRAMMAR_VOICE) {
			mNetworkASR.NetworkASR_setIsAddressSend(true);
		} else {
			mNetworkASR.NetworkASR_setIsAddressSend(false);
		}
		
		// add the contact names to the request
		if(mMediaType == NetworkASR.CONTENTS_GRAMMAR_VOICE) {
			// The contact reader is created once and kept across calls, but the contact list is
			// read again on every call.
			if(mPbook == null) mPbook = new ContactAccess(mContext);
			mPbook.GetContactInfoNew();
			mRecogName = mPbook.GetNameRecogInfo();
			// A null name list shows a toast and returns false after the request details are set
			// but before recording or the connection thread starts, so no Handler message follows.
			if(mRecogName == null){
				Toast toast = Toast.makeText(mContext, "\uc8fc\uc18c\ub85d\uc5d0 \uc774\ub984\uc774 \uc5c6\uc2b5\ub2c8\ub2e4", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return false;
			}
			// Each non-null name is sent as EUC-KR bytes and null entries are skipped. If the
			// encoding is not supported, that name is left out and the loop goes on.
			for(int i = 0; i < mRecogName.size(); i++) {
				if(mRecogName.get(i).m_RecogName != null) {
					byte read_byte[] = null;
					try {
						read_byte = mRecogName.get(i).m_RecogName.getBytes("EUC-KR");
						mNetworkASR.NetworkASR_AddNameByte(read_byte);
						read_byte = null;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Recording starts before the connection thread and the status change.
		mVoiceRecorder.startVoiceRecord(null,mEventHandler, false);
		// Status 2 goes before the connection thread starts, so the 1 of a fast failure stays.
		mNetworkASR.NetworkASR_SetStatus(NetworkASR.READY_STATUS);
		startServerConnect();
		// Message 110 fires 600 ms after scheduling, on the Timer's own thread, which then ends.
		final Timer recordStartTimer = new Timer();
		recordStartTimer.schedule(new TimerTask() {
			public void run() {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_START_RECORD));
				recordStartTimer.cancel();
            }
		}, 600);

		// True only means recording, the connection thread and the timer were started; the
		// connection outcome arrives later through the Handler.
		return true;
	}

	/**
	 * On a new thread, connects, sends the request, reads the header and then the body, and
	 * finally starts the recorder's media timer, stopping at the first step that fails. The
	 * success path sends no message from here.
	 */
	private void startServerConnect() {		
		Thread connectThread = new Thread(new Runnable() {
			int retval = 0;
			public void run() {
				try {
					Log.i(TAG, "DIPSTART");
					retval = mNetworkASR.NetworkASR_ConnectDIF();
					// Any return of zero or below counts as failure. The connect and send steps
					// set CANT_CONNECT_STATUS and post MESSAGE_CONNECT_CANNOT.
					if (retval <= 0) {
						Log.i("NetWork Error", "SpeechRecog[1] " + mNetworkASR);
						mNetworkASR.NetworkASR_SetStatus(NetworkASR.CANT_CONNECT_STATUS);
						mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
						return;
					}
					
					Log.i(TAG, "NetworkASR_SendRequestToDIF");
					retval = mNetworkASR.NetworkASR_SendRequestToDIF();
					if (retval <= 0) {
						if (mNetworkASR != null) {
							mNetworkASR.NetworkASR_SessionComplete();
							mNetworkASR.NetworkASR_CloseDIF();
						}
						mNetworkASR.NetworkASR_SetStatus(NetworkASR.CANT_CONNECT_STATUS);
						Log.i("NetWork Error", "SpeechRecog[2]");
						mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
						return;
					}
					
					Log.i(TAG, "NetworkASR_RecvNetworkHeaderToDIF");
					retval = mNetworkASR.NetworkASR_RecvNetworkHeaderToDIF();
					// The header and body failures post MESSAGE_FAILURE and leave the status
					// unchanged, unlike the connect and send failures.
					if (retval <= 0) {
						if (mNetworkASR != null) {
							mNetworkASR.NetworkASR_SessionComplete();
							mNetworkASR.NetworkASR_CloseDIF();
						}
						Log.i("Normal Fail", "SpeechRecog[0]");
						mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
						return;
					}
					
					Log.i(TAG, "NetworkASR_RecvResponseBodyFromDIF");
					retval = mNetworkASR.NetworkASR_RecvResponseBodyFromDIF();
					if (retval <= 0) {						
						if (mNetworkASR != null) {
							mNetworkASR.NetworkASR_SessionComplete();
							mNetworkASR.NetworkASR_CloseDIF();
						}
						Log.i("Normal Fail", "SpeechRecog[1]");
						mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
						return;
					}					

					// A return of 0 from startMediaTimer is reported as MESSAGE_FAILURE even
					// though the server exchange succeeded.
					if(mVoiceRecorder.startMediaTimer() == 0) {
						Log.i("Normal Fail", "SpeechRecog[2]");
						mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_FAILURE));
						return;
					} 
				} catch (Exception e) {
					Log.i(TAG, "startServerConnect E[" + e.getMessage() + "]");
					mEventHandler.sendMessage(mEventHandler.obtainMessage(NetworkASR.MESSAGE_CONNECT_CANNOT));
				}
			}
		});
		
		connectThread.start();
	}
	
	public void stopVoiceTask() {
		if(mVoiceRecorder != null)
			mVoiceRecorder.VoiceTaskStop();
	}

	/**
	 * Stops recording, then the voice task.
	 */
	public void stopVoiceRecord() {
		if(mVoiceRecorder != null) {
			mVoiceRecorder.VoiceRecordStop();
			mVoiceRecorder.VoiceTaskStop();
		}
	}
	
	/**
	 * Stops recording and marks the record complete but leaves the session and connection open.
	 */
	public void stopVoiceRecordComplete() {
		if(mVoiceRecorder != null) {
			mVoiceRecorder.VoiceRecordStop();
			if(mNetworkASR != null)
				mNetworkASR.NetworkASR_RecordComplete();
		}
	}
	
	/**
	 * Closes the connection and stops the voice task but keeps the recorder and session objects,
	 * unlike destroy, so startRecognition can run again without checkRetry.
	 */
	public void stopVoiceRecordCloseServer() {
		if(mVoiceRecorder != null)
			mVoiceRecorder.VoiceRecordStop();

		if(mNetworkASR != null && mNetworkASR.isDIFConnected()) { // the connection may already be closed
			mNetworkASR.NetworkASR_RecordComplete();
			mNetworkASR.NetworkASR_SessionComplete();
			mNetworkASR.NetworkASR_CloseDIF();
			mNetworkASR.NetworkASR_CloseASRF();
		}
		if(mVoiceRecorder != null)
			mVoiceRecorder.VoiceTaskStop();
	}

	/**
	 * Checks only the recorder; the session may still be null.
	 */
	public boolean checkReady() {
		if(mVoiceRecorder != null)
			return true;
		return false;
	}
	
	public boolean checkSR() {
		if(mNetworkASR == null) return false;
		return true;
	}
	
	/**
	 * True only when the session's N-best flag is 0; needs a live session.
	 */
	public boolean checkNormalResult() {
		int result = mNetworkASR.NetworkASR_getNBestFlag();
		if(result == 0) return true;
		return false;		
	}
	
	public ArrayList<String> getResultArray() {
		return mNetworkASR.ResultAnalysys();
	}
	
	public byte[] getResultXML() {
		return mNetworkASR.NetworkASR_ResultString();
	}
	
	public String getExternalExchangeURL() {
		return mNetworkASR.NetworkASR_getUrlString();
	}

	/**
	 * True when the session exists and its info-data flag is nonzero.
	 */
	public boolean checkExternalExchangeDevice() {
		Log.i("Recog Error", "checkExternalExchangeDevice");
		if(mNetworkASR == null) return false;
		
		if(mNetworkASR.NetworkASR_getInfoDataFlag() == 0) return false;
		
		return true;
	}
	
	public byte[] getExternalExchangeResult() {
		return mNetworkASR.NetworkASR_getInfoDataString();
	}
	
	/**
	 * The key must be exactly ten characters, all digits where parsed; parseInt throws
	 * NumberFormatException on anything else, and this method does not catch it.
	 */
	public boolean DecodingServiceKey(String svckey){
		String ServiceKey_str = svckey;
		int ServiceKey_Authentication_first = 0;
		int ServiceKey_Authentication_last = 0;
		int ServiceKey_length = 0;
		int ServiceKey_Authentication_first_check = 12;
		int ServiceKey_Authentication_last_check = 3156;
		
		if(svckey == null || ServiceKey_str.length() != 10){
			return false;
		}
		ServiceKey_Authentication_first = Integer.parseInt(ServiceKey_str.substring(0, 2));
		// the third digit selects where the service number starts
		ServiceKey_length = Integer.parseInt((ServiceKey_str.substring(2,3)));
		// A third digit of 1 skips two more digits, 2 skips one, and any other value skips none,
		// so the service number is one, two or three digits ending at index 6.
		if(ServiceKey_length == 1)
			ServiceKey_length=2;
		else if(ServiceKey_length == 2)
			ServiceKey_length=1;
		else
			ServiceKey_length=0;

		ServiceKey = Integer.parseInt((ServiceKey_str.substring(3+ServiceKey_length,6)));
		ServiceKey_Authentication_last = Integer.parseInt((ServiceKey_str.substring(6,10)));
		// Both the first two digits minus 12 and the last four minus 3156 must equal the service
		// number. For "1310013157": the first two digits are 13, the third digit 1 gives the
		// service number "1" from index 5, and the last four are 3157; 13-12 and 3157-3156 both
		// give 1, so the key passes and ServiceKey is 1.
		if(ServiceKey_Authentication_first-ServiceKey_Authentication_first_check==ServiceKey && ServiceKey_Authentication_last-ServiceKey_Authentication_last_check==ServiceKey){
			
			return true;
		}
		else{
			return false;
		}
	}
}
