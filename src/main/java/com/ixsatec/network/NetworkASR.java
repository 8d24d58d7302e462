/*
 * Exposes a native speech-recognition and speech-synthesis client to Android code as a
 * process-wide singleton, together with helpers for parsing recognition results, parsing
 * autocomplete XML, and reading device, network and location information. Almost every NetworkASR_
 * method forwards unchanged to a private native method in the "networkasr" library, which holds
 * the sockets, buffers and session state. The Java side keeps only a few flags: the two connection
 * results, a status code, the voice-detect flag, and the cached device, network and location
 * values. ResultAnalysys turns the native result bytes into one string per n-best entry. The
 * context-based helpers need createInstance to have stored a Context first.
 */
package com.ixsatec.network;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixsatec.contact.AutoCompleteList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances come from createInstance, so all callers share one native session. The native state is
 * created by NetworkASR_Create and released by NetworkASR_Destroy.
 */
public class NetworkASR 
{
	private static final String TAG = "NetworkASR";
	/*
	 * TCP-IP
	 */
	private int mASRFConnected = 0;	//0 close, 1 conn
	/**
	 * Holds the raw return of the last ConnectDIF call. isDIFConnected is true only when this is
	 * exactly 1. NetworkASR_CloseDIF does not change it.
	 */
	private int mDIFConnected = 0;	// 0 close, 1 conn	
	private final int RECOG_RESULT_MAX_COUNT = 10;

	/*
	 * Status
	 */
	public static final int UNKNOWN_STATUS 			= 0;	
	/**
	 * Status codes are not checked anywhere here. NetworkASR_SetStatus stores any int, and
	 * NetworkASR_GetStatus returns it unchanged.
	 */
	public static final int CANT_CONNECT_STATUS 	= 1;
	public static final int READY_STATUS 			= 2;
	public static final int TIMEOUT_STATUS 			= 3;
	public static final int START_RECOG_STATUS 		= 4;
	public static final int FAIL_RECOG_STATUS 		= 5;
	public static final int OK_RECOG_STATUS 		= 6;
	public static final int FAILURE_STATUS 			= 7;
	public static final int NONE_DATA_STATUS 		= 8;
	public static final int PLAY_FIN_STATUS 		= 9;
	
	/*
	 * Message
	 */
	public static final int MESSAGE_CONNECT_CANNOT = 101;
	/**
	 * The 101–112 message codes form one group, and the small codes below (2 to 29 and -11) form a
	 * second group. The two groups do not overlap, so a handler can tell them apart by value.
	 */
	public static final int MESSAGE_READY_OK = 102;
	public static final int MESSAGE_SESSION_TIMEOUT = 103;
	public static final int MESSAGE_START_RECOGNIZE = 104;
	public static final int MESSAGE_FAILED_RECOGNIZE = 105;
	public static final int MESSAGE_SUCCESS_RECOGNIZE = 106;
	public static final int MESSAGE_FAILURE = 107;
	public static final int MESSAGE_DISCONNECT = 108;	//disconnected
	public static final int MESSAGE_DISPLAY_WAVE = 109;
	public static final int MESSAGE_START_RECORD = 110;
	public static final int TTS_PLAY_COMPLETE = 111;
	public static final int TTS_PLAY_START = 112;
	
	public static final int MESSAGE_CA_SVCRTE_REQ_ERR = 2; 
	public static final int MESSAGE_CA_SVCRTE_RSP_ERR = 3;
	public static final int MESSAGE_CA_SVCRTE_RPT_ERR = 4;
	public static final int MESSAGE_CA_INFO_RPT_ERR = 5;
	public static final int MESSAGE_DIF_ERR = 6;
	public static final int MESSAGE_DIF_ERR_TIMEOUT =  -11;
	public static final int MESSAGE_CA_MEDIA_STREAM_REQ_TEXT_ERR = 21;
	public static final int MESSAGE_CA_MEDIA_STREAM_REQ_VOICE_ERR = 22;
	public static final int MESSAGE_MAX_RECORD 			= 27;
	public static final int MESSAGE_DIFSERVER_CONNECT_FAIL = 28;
	public static final int MESSAGE_ASRFSERVER_CONNECT_FAIL = 29;

	public static final int MESSAGE_RECORD_AND_SEND = 900;
	public static final int MESSAGE_RECOG_ING		= 901;
	public static final int MESSAGE_INFO_RECOG_ING  = 902;
	/*
	 * LINK TYPE
	 */
	public static final int DIF_SERVER_CLOSE = 0;
	/**
	 * Both close values equal 0, which matches the "0 close" state of mDIFConnected and
	 * mASRFConnected.
	 */
	public static final int ASRF_SERVER_CLOSE = 0;

    /*
     * 네트워크 값.
     */
    public static final int NETWORK_TYPE_WIFI = 0;
    /**
     * These values follow the iNetworkType numbering given in the NetworkASR_SetInfomation
     * comment: 0 wifi, 1 3g, 2 wibro, 3 4g.
     */
    public static final int NETWORK_TYPE_3G = 1;
    public static final int NETWORK_TYPE_WIBRO = 2;
	public static final int NETWORK_TYPE_4G = 3;
    
    /*
     *  contents type
     */
    public static final int CONTENTS_GRAMMAR 		= 0;	
    /**
     * These values follow the iContentsType numbering in the NetworkASR_SetInfomation comment.
     */
    public static final int CONTENTS_VOICE 			= 1;
    public static final int CONTENTS_GRAMMAR_VOICE 	= 2;
    public static final int CONTENTS_TTS 			= 3;
    
    /*
     *  resource type - servicetype == 1,2,3,4 일때만 사용, servicetype == 5 일때는 사용하지 않는다.
     */
    public static final int RESOURCE_ASR 	= 0;	
    public static final int RESOURCE_TTS 	= 1;
     
    /*
     *  service type 
     */
	public static final int SERVICE_TYPE_01 = 1;		// grammar, voice
	/**
	 * These are passed as iservieType to NetworkASR_SetInfomation. The resource-type comment above
	 * says resource type is ignored when this value is 5.
	 */
	public static final int SERVICE_TYPE_02 = 2;		// grammar, voice, tts
	public static final int SERVICE_TYPE_03 = 3;		// grammar, voice, text buffer
	public static final int SERVICE_TYPE_04 = 4;		// grammar, voice, keyword extract
	public static final int SERVICE_TYPE_05 = 5;		// grammar, text buffer
    
    /*
     * ServerMsg
     */
	public static final int CA_SVCRTE_REQ 		= 0x0000b010;
	/**
	 * Each request, response and report triplet shares its low hex digits and differs only in the
	 * top hex digit: 0 for REQ, 1 for RSP and 2 for RPT.
	 */
	public static final int CA_SVCRTE_RSP 		= 0x1000b010;
	public static final int CA_SVCEND_RPT 		= 0x2000b011;
	public static final int CA_INFO_RPT 		= 0x2000b012;
	public static final int CA_MEDIA_STREAM_REQ = 0x0000b015;
	public static final int CA_MEDIA_STREAM_RSP = 0x1000b015;
   	public static final int CA_MEDIA_STREAM_RPT = 0x2000b015;
   	public static final int CA_CONTINUE_RPT 	= 0x2000b014;

   	public static final int CA_MEDIA_PAUSE_REQ = 0x0000b016;
	public static final int CA_MEDIA_PAUSE_RSP = 0x1000b016;
	public static final int CA_MEDIA_PAUSE_RPT = 0x2000b016;
    
	public static final int CA_MEDIA_STOP_REQ = 0x0000b017;
	public static final int CA_MEDIA_STOP_RSP = 0x1000b017;
	public static final int CA_MEDIA_STOP_RPT = 0x2000b017;
    
    /*
     * EPD Flag
     */
    public static final int EPD_SERVER = 0;
    public static final int EPD_DEVICE = 1;
    
    //결과
    public static final int RESPONSE_USE_ON = 1;
    public static final int RESPONSE_USE_OFF = 0;
    
    /*
     * VOICE DATA
     */
    public static final int VOICE_FORMAT_PCM = 1;
    public static final int VOICE_FORMAT_OTHER = 2;

    /**
     * The values are the rate in kHz (8 and 16), not the rate in Hz.
     */
    public static final int SAMPLING_RATE8K = 8;
    public static final int SAMPLING_RATE16K = 16;

    public static final int COMPRESS_NONE_METHOD = 0;
    public static final int COMPRESS_SPEEX_METHOD = 1;
    public static final int COMPRESS_DSR_METHOD = 2;
    public static final int COMPRESS_FLAC_METHOD = 3;
    
 	private String mDeviceID = "";
 	private String crypto = "";// 디바이스 아이디를 암호화 했을때
 	private String mDeviceModel = "";
 	/**
 	 * Used as the key for SimpleCrypto.encrypt in getDeviceModelNameID. Changing it changes the
 	 * value getDeviceID returns.
 	 */
 	private String masterpassword = "YOUR_MASTER_PASSWORD";
 	/**
 	 * NetworkASR_Initialize resets this to UNKNOWN_STATUS. Otherwise only NetworkASR_SetStatus
 	 * changes it.
 	 */
 	private int mStatus;
 	
 	/**
 	 * The shared instance. It is null before the first createInstance and again after
 	 * NetworkASR_Destroy.
 	 */
 	static NetworkASR mNetworkASR = null;
 	
 	static 	{
	    // Runs once when the class is initialized, so the native methods below are bound before
	    // any instance exists. If the library is missing, class loading fails with
	    // UnsatisfiedLinkError.
	    System.loadLibrary("networkasr");
 		
 	}
 	
 	public boolean isVoiceDetect = false;
	/**
	 * Shared by getGPSInfo, getNetworkStateCheck and getDeviceModelNameID, which all dereference
	 * it. Calling them before createInstance or after NetworkASR_Destroy fails with a
	 * NullPointerException.
	 */
	static Context mContext = null;
	/**
	 * These stay null until getGPSInfo runs. The two latitude/longitude getters unbox them, so
	 * calling those getters first throws a NullPointerException.
	 */
	Double lat,lon;
	boolean isMobile = false;
	boolean isWifi = false;
	boolean isWibro = false;
	boolean is4g = false;
	/**
	 * Static, and reset to false only when createInstance builds a new instance. A second
	 * createInstance call leaves it unchanged.
	 */
	private static boolean isAddressSend = false;
	
	public static NetworkASR createInstance(Context mcontext)
	{
	    // The context argument is stored only on the first call. Later calls return the existing
	    // instance and ignore their argument until NetworkASR_Destroy clears the singleton.
	    if (mNetworkASR == null)
	    {
	    	mContext = mcontext;
	    	isAddressSend = false;
	      mNetworkASR = new NetworkASR();
	    }

	    return mNetworkASR;
  }

	public int NetworkASR_GetStatus()
	{
		return mStatus;
	}
	
	public void NetworkASR_SetStatus(int iStatus)
	{
		mStatus = iStatus;
	}

	//asr 접속 체크.
	public boolean isASRFConnected()
	{
		// Compares against exactly 1. Any other value returned by ConnectASRF, including error
		// codes, counts as not connected.
		if(mASRFConnected == 1)
			return true;
		else
			return false;
	}
	
	//DIF 접속 체크.
	public boolean isDIFConnected()
	{
		if(mDIFConnected == 1)
			return true;
		else
			return false;
	}
	
	public void NetworkASR_Create()
	{
	   Create();
	}
	
	public void NetworkASR_Destroy()
	{
		// The Java references are cleared before the native Destroy runs. A later createInstance
		// therefore builds a fresh object and stores the new context.
		mNetworkASR = null;
		mContext = null;
		Destroy();
	}

	public void NetworkASR_Initialize()
	{
		// The Java-side status and voice-detect flag are reset first, so they match the freshly
		// initialized native session.
		mStatus = UNKNOWN_STATUS;
		isVoiceDetect = false;
		Initialize();
	}
	
	//음성인식이름추가, byte 배열.
	public int NetworkASR_AddNameByte(byte[] recogname)
	{
		return AddNameByte(recogname);
	}
	
	//TTS입력 text
	public int NetworkASR_TTSInputDataByte(byte[] tts_input_text)
	{
		return TTSInputDataByte(tts_input_text);
	}
	
	//음성데이터 -> C++
	public void NetworkASR_PutBuffer(byte[] data, int inputsize)
	{
		// Hands inputsize bytes of captured audio to the native buffer. The Java side keeps no
		// copy or count.
		PutBuffer(data, inputsize);
	}
	
	public int NetworkASR_GetBuffer(byte[] data, int inputsize)
	{
		return GetBuffer(data, inputsize);
	}
	
	//Dif 헤더를 받아온다.
	public int NetworkASR_RecvNetworkHeaderToDIF()
	{
		return RecvNetworkHeaderToDIF();
	}
	
	//ASR 헤더를 받아온다.
	public int NetworkASR_RecvNetworkHeaderToASRF()
	{
		return RecvNetworkHeaderToASRF();
	}
	
	//Dif 서버와 접속,
	public int NetworkASR_ConnectDIF()
	{
		// The connect result is cached here, and isDIFConnected reads the cache instead of
		// querying the native side.
		mDIFConnected = ConnectDIF();
		Log.d("NetworkASR_ConnectDIF", "NetworkASR_ConnectDIF " + mDIFConnected);
		return mDIFConnected ;
	}
	
	//디프로 부터 연결 해제.
	public int NetworkASR_CloseDIF()
	{
		return CloseDIF();
	}
	
	//ASR 서버 접속.
	public int NetworkASR_ConnectASRF()
	{
		// Same caching as NetworkASR_ConnectDIF, feeding isASRFConnected.
		mASRFConnected =  ConnectASRF();
		Log.d("NetworkASR_ConnectASRF", "NetworkASR_ConnectASRF " + mASRFConnected );
		return mASRFConnected ;
	}
	
	//ASR서버 접속 해제.
	public int NetworkASR_CloseASRF()
	{
		return CloseASRF();
	}
	
	//음성 녹음 완료
	public void NetworkASR_RecordComplete()
	{
		RecordComplete();
	}
	
	//DIF 에 음성 인식 요청.
	public int NetworkASR_SendRequestToDIF()
	{
		return SendRequestToDIF();
	}
	
	//음성인식 데이터 전송.
	public int NetworkASR_SendStreamVoiceDataASRF(int response_use)
	{
		return SendStreamVoiceDataASRF(response_use);
	}
		
	public int  NetworkASR_RecvStreamVoiceDataBodyFromASRF(int response_use)
	{
		return RecvStreamVoiceDataBodyFromASRF(response_use);
	}
	
	//연속 메세지 받기. 
	public int NetworkASR_RcvStreamVoiceOrTextDataContinueFromASRF()
	{
		return RcvStreamVoiceOrTextDataContinueFromASRF();
	}
	
	//문자열 인식.
	public int NetworkASR_SendStreamTextDataASRF(int response_use)
	{
		return SendStreamTextDataASRF(response_use);
	}
	
	//tts 전송.
	public int NetworkASR_SendStreamTTSTextDataASRF(int response_use)
	{
		return SendStreamTTSTextDataASRF(response_use);
	}
	
	public int NetworkASR_RcvStreamVoiceOrTextDataResponseFromASRF()
	{
		return RcvStreamVoiceOrTextDataResponseFromASRF();
	}
	
	//결과 가져오기.
	public byte[] NetworkASR_ResultString()
	{
		// Returns the raw result bytes from the native side, which may be null. ResultAnalysys
		// decodes them as KSC5601.
		return ResultString();
		
	}
	
	//DIF 에서 음성인식 결과 분석
	public int NetworkASR_RecvResponseBodyFromDIF()
	{
		return RecvResponseBodyFromDIF();
	}
	
	public int NetworkASR_RecvAsrResultBodyFromASRF()
	{
		return RecvAsrResultBodyFromASRF();
	}
	
	public int NetworkASR_RecvInfoDataBodyFromASRF()
	{
		return RecvInfoDataBodyFromASRF();
	}
	
	public int NetworkASR_SessionComplete()
	{
		return SessionComplete();
	}
	
	/**
	 * 	정보설정함수
	 *  deviceId : 디바이스고유아이디
	 *  iNetworkType : 네트워크타입, 0 : wifi, 1 : 3g, 2 : wibro, 3 : 4g
	 *	iContentsType : 콘텐츠타입, 0 : 문법, 1 : 음성, 2 : 문법 음성, 3 : tts
	 *  	iServiceType : 서비스타입 (SERVICE_TYPE_01 ~ SERVICE_TYPE_05)
	 *  	iResourceType : 0 = asr, 1 = tts
	 *	sLatitude : 위도
	 * 	sLongitude : 경도
	 * 	strIpADDRESS : IP
	 * 	port : 포트
	 */
	public void NetworkASR_SetInfomation(String deviceId, 
																				String deviceModel, 
																				int iNetworkType, 
																				int iContentsType,
																				int iservieType,
																				int iresourceType,
																				String sLatitude,
																				String sLongitude,
																				String strIPADDRESS,
																				int port)
	{
		// All ten values go to native code in one call, in the order documented above. No argument
		// is validated in Java.
		SetInfomation(deviceId, deviceModel, iNetworkType, iContentsType, iservieType, iresourceType, sLatitude, sLongitude, strIPADDRESS, port);
	}
	
    public int NetworkASR_getInfoDataFlag()
    {
    	return getInfoDataFlag();
    }
    
    public int NetworkASR_getEpdFlag()
    {
    	return getEpdFlag();
    }
    
    public int NetworkASR_getNBestFlag()
    {
    	return getNBestFlag();
    }
    
    public int NetworkASR_getResponseFlag()
    {
    	return getResponseFlag();
    }
    
    public int NetworkASR_getVoiceFormat()
    {
    	return getVoiceFormat();
    }
    
    public int  NetworkASR_getSamplingRate()
    {
    	return getSamplingRate();
    }
    
    public int NetworkASR_getCompressMoethod()
    {
    	return getCompressMoethod();
    }
    
    public String NetworkASR_getUrlString()
    {
    	return getUrlString();
    }    
    public String NetworkASR_getVersionInfo()
    {
    	return getVersionInfo();
    }
    
    public int NetworkASR_getCodecQualityLevel()
    {
    	return getCodecQualityLevel();
    }
    
    public byte[] NetworkASR_getInfoDataString()
    {
    	return getInfoDataString();
    }
    
    public void NetworkASR_setIsAddressSend(boolean issend)
    {
    	// Only changes the static flag. Nothing shown here reads it except
    	// NetworkASR_getIsAddressSend.
    	isAddressSend = issend;
    }
    
    public boolean NetworkASR_getIsAddressSend()
    {
    	return isAddressSend;
    }
    //문자열 분석
	public ArrayList<String> ResultAnalysys()
	{
		// Returns null for any malformed result, but returns an empty list when NBEST parses as
		// zero or less. Callers must handle both cases.
		System.out.println("RESULT ANALYSYS");
        
    byte[] res_str;
    String strx = null;
    ArrayList<String> resultArray = null;
    String strResult = "";
    int word_start_index = -1;
    int word_end_index = -1;
    int n_best_index = -1;
    int n_best_str_len = -1;

    resultArray = new ArrayList<String>();
    
    // Reads through the static singleton, not this, so it relies on createInstance having run.
    res_str = mNetworkASR.NetworkASR_ResultString();

    if(res_str == null)
    {
        Log.d(TAG, "not result");
        resultArray = null;
        return resultArray;
    }
    try {
        // If the runtime lacks the KSC5601 charset, the method logs and returns null.
        strx = new String(res_str, "KSC5601");
        res_str = null;
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        resultArray = null;
        Log.d(TAG, "CONVERT ERROR");
        return resultArray;
    }

    // The four characters after "<RETURN>" (8 chars long) are the status. For "<RETURN>SUCC…",
    // return_index + 8 points at 'S', and the copy stops four characters later.
    int return_index = strx.indexOf("<RETURN>");
    byte[] return_value = new byte[10];
    if(return_index == -1)
    {
        resultArray = null;
        strx = null;
        Log.d(TAG, "not result1");
        return resultArray;
    }

    try
    {
        // This getBytes overload keeps only the low byte of each char. If fewer than four
        // characters follow the tag, the exception is printed and return_value stays all zero, so
        // the SUCC check below fails and null is returned.
        strx.getBytes((return_index + 8), ((return_index+8) + 4), return_value, 0);
    }
    catch(StringIndexOutOfBoundsException e)
    {
        System.out.println("1.  " + e);
    }

    String strreturnvalue = new String(return_value);
    // Contains is used because return_value is 10 bytes and only 4 are filled, so the built string
    // carries trailing zero chars.
    if(strreturnvalue.contains("SUCC") == false)
    {
        resultArray = null;
        strx = null;
        Log.d(TAG, "not result FAIL");
        return resultArray;
    }
    return_value = null;

    int nbest_start_index = strx.indexOf("<NBEST>");
    int nbest_end_index = strx.indexOf("</NBEST>");

    // Rejects a missing tag and a close tag placed before the open tag ends. "<NBEST></NBEST>"
    // still passes with length zero, and its empty text then fails the integer parse.
    if(nbest_start_index == -1 || nbest_end_index == -1
        || nbest_end_index < nbest_start_index + "<NBEST>".length())
    {
        resultArray = null;
        strx = null;
        Log.d(TAG, "not result2");
        return resultArray;
    }
    byte[] nbest_value = new byte[nbest_end_index - (nbest_start_index + "<NBEST>".length())];
    for(int i = 0 ; i < nbest_end_index - (nbest_start_index + "<NBEST>".length()); i++)
    {
        nbest_value[i] = 0;
    }

    try
    {
        strx.getBytes((nbest_start_index + "<NBEST>".length()), (nbest_end_index), nbest_value, 0);
    }
    catch(StringIndexOutOfBoundsException e)
    {
        System.out.println("2.  " + e);
    }

    String strnbestvalue = new String(nbest_value);
    nbest_value = null;

    Integer inbest;
    try
    {
        // The n-best count must be bare digits. Text such as " 2" or "2\n" throws
        // NumberFormatException, and the method returns null.
        inbest = new Integer(strnbestvalue);
    }
    catch(NumberFormatException e)
    {
        resultArray = null;
        strx = null;
        Log.d(TAG, "not result2");
        return resultArray;
    }

    // n-best
    for(int nbest_count = 1; nbest_count <= inbest.intValue(); nbest_count++)
    {
        String strStartFindstring = "";
        String strEndFindString = "";
        int count_start_index = -1;
        int count_end_index = -1;
        // Formats with two digits, so entry 1 looks for "<NBEST_01>" and entry 10 for
        // "<NBEST_10>". Only the closing tag is used. It marks where the next entry's search
        // begins.
        strStartFindstring = String.format("<NBEST_%02d>", nbest_count);
        strEndFindString = String.format("</NBEST_%02d>", nbest_count);

        n_best_index = strx.indexOf(strEndFindString);
        // n-best 종료 태그 길이
        n_best_str_len = strEndFindString.length();

        // Searches the remaining text, which each iteration trims past the previous "</NBEST_nn>".
        // The first COUNT found therefore belongs to the current entry.
        count_start_index = strx.indexOf("<COUNT>");
        count_end_index = strx.indexOf("</COUNT>");

        if(count_start_index == -1 || count_end_index == -1
            || count_end_index < count_start_index + "<COUNT>".length())
        {
            resultArray = null;
            strx = null;
            Log.d(TAG, "not result3");
            return resultArray;
        }

        byte[] count_value = new byte[count_end_index - (count_start_index + "<COUNT>".length())];
        for(int i = 0 ; i < count_end_index - (count_start_index + "<COUNT>".length()); i++)
        {
            count_value[i] = 0;
        }

        try
        {
            strx.getBytes((count_start_index + "<COUNT>".length()), (count_end_index), count_value, 0);
        }
        catch(StringIndexOutOfBoundsException e)
        {
            System.out.println("3.  " + e);
        }

        String strcountvalue = new String(count_value);
        count_value = null;

        Integer icount;
        try
        {
            icount = new Integer(strcountvalue);
        }
        catch(NumberFormatException e)
        {
            resultArray = null;
            strx = null;
            Log.d(TAG, "not result3");
            return resultArray;
        }

        strStartFindstring = null;
        strEndFindString = null;

        //여기서 파싱 단어만큼
        for(int j = 1; j <= icount.intValue(); j++)
        {
            // Word tags are also searched from the start of the remaining text. Each entry's
            // WORD_01, WORD_02 and so on must appear before any later entry's.
            strStartFindstring = String.format("<WORD_%02d>", j);
            strEndFindString = String.format("</WORD_%02d>", j);
            word_start_index = strx.indexOf(strStartFindstring);

            word_end_index = strx.indexOf(strEndFindString);

            if(word_start_index == -1 || word_end_index == -1
                || word_end_index < word_start_index + strStartFindstring.length())
            {
                resultArray = null;
                strx = null;
                Log.d(TAG, "not result4");
                return resultArray;
            }

            /*
             * 여기서 이제 단어 가져오기.
             */
            char[] word_value = new char[word_end_index - (word_start_index + strStartFindstring.length())];
            for(int k = 0 ; k < word_end_index - (word_start_index + strStartFindstring.length()); k++)
            {
                word_value[k] = 0;
            }

            // Unlike the other copies, getChars keeps full chars, so the decoded KSC5601 text
            // survives intact.
            strx.getChars((word_start_index + strStartFindstring.length()), (word_end_index), word_value, 0);

            String strwordvalue = new String(word_value);
            word_value = null;
            strStartFindstring = null;
            strEndFindString = null;

            	// string 결과를 여기서 저장.
            strResult = strResult + strwordvalue;
        }
        // Drops everything through this entry's closing tag. The next iteration's COUNT and WORD
        // searches then start inside the following entry.
        String restring = strx.substring((n_best_index + n_best_str_len));
        strx = restring;

        resultArray.add(strResult);
        strResult = "";
    }
    strx = null;
    return resultArray;
	}
	
	/*
	 * 자동완성 카테고리
	 */
	public static ArrayList<AutoCompleteList> XmlParser(String externUrl,String sword,int type)
	{        
		// Returns a possibly empty list, or null only when EUC-KR encoding of sword fails for type
		// 1.
		ArrayList<AutoCompleteList> mAutoCompleteList= new ArrayList<AutoCompleteList>();
    AutoCompleteList AutoComplete = null;
    InputStream stream = null;
   
   try
   {		
		XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
   		XmlPullParser parser = parserCreator.newPullParser();
   		
   		// type 1: sword 로 URL 조회, 그 외: sword 자체가 XML
   		if(type == 1)
   		{	
   				URL text;
   				String strword;
   				String url = null;
   				try
   				{
   					// sword is EUC-KR URL-encoded and replaces every "SEARCHNAME" in externUrl.
   					// The result is fetched, and the response stream is parsed with the parser
   					// detecting its encoding.
   					strword = URLEncoder.encode(sword, "EUC-KR");
   					url = externUrl.replace("SEARCHNAME", strword);
   				}
   				catch (UnsupportedEncodingException e)
   				{
   					e.printStackTrace();
   					return null;	
   				}
   				text = new URL(url);
   				parser.setInput(stream = text.openStream(), null);
   		}
   		else
   		{
   			// For any type other than 1, sword itself is the XML document.
   			parser.setInput(new StringReader(sword));
   		}
   		
    int parserEvent = parser.getEventType();
    
    String tag;
    // Each flag is raised by its start tag and consumed by the next TEXT event. That routes the
    // element's text into the matching AutoCompleteList field.
    boolean categoryid = false;
    boolean seriesyn = false;
    boolean constid = false;
    boolean newhot = false;
    boolean title = false;
    boolean semantic = false;
    boolean hdsd = false;
    boolean categoryname = false;
    boolean categorybuytype = false;
    boolean categorypullname = false;
    boolean wonyn = false;
    
    System.out.println("PARSING START");
    while(parserEvent != XmlPullParser.END_DOCUMENT)
    {
    	switch(parserEvent)
    	{
    		case XmlPullParser.START_TAG:
    			tag = parser.getName();
       		if(tag.compareTo("VOD_ITEM") == 0)
       		{
       			// Opens a new item. The field tags that follow write into it until the closing
       			// VOD_ITEM adds it to the list.
       			AutoComplete = new AutoCompleteList();
       		}
       		else if(tag.compareTo("CATEGORY_ID") == 0)
       		{
       			categoryid = true;
       		}
       		else if(tag.compareTo("SERIES_YN") == 0)
       		{
       			seriesyn = true;
       		}
       		else if(tag.compareTo("CONST_ID") == 0)
       		{
       			constid = true;
       		}
       		else if(tag.compareTo("NEW_HOT") == 0)
       		{
       			newhot = true;
       		}
       		else if(tag.compareTo("TITLE") == 0)
       		{
       			title = true;
       		}
       		else if(tag.compareTo("SEMANTIC") == 0)
       		{
       			semantic = true;
       		}
       		else if(tag.compareTo("HD_SD") == 0)
       		{
       			hdsd = true;
       		}
       		else if(tag.compareTo("CATEGORY_NAME") == 0)
       		{
       			categoryname = true;
      		}
       		else if(tag.compareTo("CATEGORY_BUY_TYPE") == 0)
       		{
       			categorybuytype = true;
       		}
       		else if(tag.compareTo("CATEGORY_PULLNAME") == 0)
       		{
       			categorypullname = true;
       		}
      		else if(tag.compareTo("WON_YN") == 0)
       		{
      			wonyn = true;
       		}
       		break;
       	case XmlPullParser.TEXT:
       		// The flags are tested in this fixed order, and only the first raised flag takes the
       		// text and is cleared.
       		if(categoryid == true)
       		{	
       			AutoComplete.bcategoryid = parser.getText();
       			categoryid = false;
       		}
       		else if(seriesyn == true)
       		{
       			AutoComplete.bseriesyn = parser.getText();
       			seriesyn = false;
       		}
       		else if(constid == true)
       		{
       			AutoComplete.bconstid = parser.getText();
       			constid = false;
       		}
       		else if(newhot == true)
       		{
       			AutoComplete.bnewhot = parser.getText();
       			newhot = false;
       		}
       		else if(title == true)
       		{
       			AutoComplete.btitle = parser.getText();
       			title = false;
       		}
       		else if(semantic == true)
       		{
       			AutoComplete.bsemantic = parser.getText();
       			semantic = false;
       		}
       		else if(hdsd == true)
       		{
       			AutoComplete.bhdsd = parser.getText();
       			hdsd = false;
       		}
       		else if(categoryname == true)
       		{
       			AutoComplete.bcategoryname = parser.getText();
       			categoryname = false;
       		}
       		else if(categorybuytype == true)
       		{
       			AutoComplete.bcategorybuytype = parser.getText();
       			categorybuytype = false;
       		}
       		else if(categorypullname == true)
       		{
       			AutoComplete.bcategorypullname = parser.getText();
       			categorypullname = false;
       		}
       		else if(wonyn == true)
       		{
       			AutoComplete.bwonyn = parser.getText();
       			wonyn = false;
       		}
       		break;
       	case XmlPullParser.END_TAG:
       		tag = parser.getName();
       		if(tag.compareTo("VOD_ITEM") == 0)
       		{
       			// Adds the current object reference. A new object is created only at the next
       			// VOD_ITEM start tag.
       			mAutoCompleteList.add(AutoComplete);
       		}
       		break;
    	}
      
      parserEvent = parser.next();
    }
   }
   catch(Exception e)
   {
  	// Any parse or I/O error ends the loop. The items completed before the error are still
  	// returned.
  	Log.e("dd","Error in network call" + e);
   }     
   finally
   {
   	// Closes the URL stream only in the type-1 path. The StringReader path leaves stream null.
   	try { if(stream != null) stream.close(); } catch(IOException e) { e.printStackTrace(); }
   }
   
   return mAutoCompleteList;
  }
  
	public void AutoComleteConnect() throws Exception 
	{
    	BufferedReader in = null;
    	// The system property networkasr.autocomplete.url points the lookup at another server.
    	String strurl = System.getProperty("networkasr.autocomplete.url", "http://203.0.113.10/~demo/index.php?uquery=");
    	// The query word is fixed, so each call requests the same lookup.
    	String strword = URLEncoder.encode("RAIN", "EUC-KR");
    	String stretc = "&cate=&product_id=&appID=YOUR_APP_ID";
    	
    	String url = strurl + strword + stretc;
    	try
    	{
    		HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet();    
        request.setURI(new URI(url));

        // Errors from the request or URI parsing propagate to the caller, as the method declares
        // throws Exception. The finally block still closes the reader.
        HttpResponse response = client.execute(request);
        
        in=new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "EUC-KR")); // closed in finally, which frees the link
        StringBuilder builder=new StringBuilder(); 
        String str;  

        while ((str = in.readLine()) != null) 
        { 
            // readLine strips line terminators, so each line is re-joined with "\n".
            builder.append(str + "\n"); 
        } 
         
        // Re-encodes the decoded text with the platform default charset and decodes those bytes as
        // UTF-8. The page is only printed, not returned.
        String page = new String(builder.toString().getBytes(), "UTF-8");
        System.out.println(page);
    	}
        finally
        {
        	if(in != null)
        	{
	            try
	            {
	                in.close();
	            } 
	            catch (IOException e) 
	            {
	                e.printStackTrace();
	            }
        	}
        }
	}
	
	//VoiceDetect 여부.
	public boolean isVoiceDetected()
	{
		return isVoiceDetect;
	}
	
	//voice detect set
	public void SetVoiceDected(boolean detect)
	{
		isVoiceDetect = detect;
	}
	
	public void getGPSInfo()
	{
		LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();

		// Coarse accuracy, low power and no altitude, bearing or speed let network-based providers
		// qualify.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);

		// Passing true limits the choice to enabled providers. With none enabled, both coordinates
		// become 0 and no lookup is attempted.
		String bestProvider = locationManager.getBestProvider(criteria, true);

		if (bestProvider == null) 
		{
			lat = new Double(0);
			lon = new Double(0);
		    return;
		}
		
		// Uses the cached last fix and requests no new update, so the values may be stale or
		// absent.
		Location location = locationManager.getLastKnownLocation(bestProvider);
		
		if (location != null) 
		{
			// Both branches yield the same number, so latitude is simply copied. An exact 0 stays
			// 0.
			if(location.getLatitude() != 0)
				lat = new Double(location.getLatitude());
			else
				lat = new Double(0);
			if(location.getLongitude() != 0)
				lon = new Double(location.getLongitude());
			else
				lon = new Double(0);
		}
		else  				
		{
			// No cached fix also yields 0,0, so callers cannot tell a missing fix from a real 0,0
			// position.
			lat = new Double(0); 		
			lon = new Double(0);
		}
	}

	public double getgetGPSInfoLatitude()
	{
		// Unboxes lat, so getGPSInfo must have run first.
		return lat.doubleValue();
	}
	
	public double getgetGPSInfoLongitude()
	{
		return lon.doubleValue();
	}
	
	public void getIPaddress() 
	{
    try {
         // Walks every interface and address and prints each to standard output. Nothing is stored
         // in fields.
         Enumeration<NetworkInterface> enumeration = NetworkInterface
                 .getNetworkInterfaces();
         NetworkInterface networkInterface = null;
         while (enumeration.hasMoreElements()) {
             networkInterface = enumeration.nextElement();
             InetAddress ia = null;

             System.out.println("iface " + networkInterface.getDisplayName());

             Enumeration<InetAddress> ips = networkInterface.getInetAddresses();
             while (ips.hasMoreElements()) {
                 ia = ips.nextElement();
                 System.out.println(" Ipaddress " + (ia instanceof Inet6Address));
                 String address = ia.getHostAddress();
                 System.out.println(" ip address " + address + " active " + ia.getHostName());
                 if (!(ia instanceof Inet6Address))
                 {
                	
                 }
             }

         }
     } catch (SocketException e) {
         e.printStackTrace();
     }
 }
	
	/*
	 * NetworkStateCheck
	 */
	public void getNetworkStateCheck() 
	{
		// Refreshes isMobile, isWifi and isWibro for the three getters below. Call it before
		// reading them.
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			   // getNetworkInfo may return null on devices without mobile data. The exception from
			   // that case is treated as mobile being absent.
			   isMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
		}
		catch(Exception e)
		{
			// An exception from the mobile lookup leaves isMobile false instead of aborting the
			// check.
			isMobile = false;
		}
		// Mobile and Wi-Fi require isConnected. WiMAX below also accepts isConnectedOrConnecting,
		// so a link still coming up counts as Wibro.
		isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		
		NetworkInfo networkInfo_WIMAX = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
	   
		// The result is null when the device reports no WiMAX network, which counts as not connected.
		isWibro = false;
		if(networkInfo_WIMAX != null) 
		{
			if(networkInfo_WIMAX.isConnectedOrConnecting()) 
			{   
				isWibro = true;
			}
		}
		
		// The active network is only logged and does not change any of the flags.
		NetworkInfo ni = manager.getActiveNetworkInfo();
		if (ni != null) 
		{

			Log.d(TAG, "network is connect Typename: "+ ni.getTypeName());
			if(ni.getDetailedState()==NetworkInfo.DetailedState.CONNECTED)
			{
				Log.d(TAG, "NetworkInfo.DetailedState.CONNECTED");
			}
		} 
		

	}
	
	public boolean getNetworkMobileCheck()
	{
		return isMobile;
	}
	
	public boolean getNetworkWifiCheck()
	{
		return isWifi;
	}
	
	public boolean getNetworkWibroCheck()
	{
		return isWibro;
	}
	/*
	 * getDeviceModelNameID
	 */
	public void getDeviceModelNameID()
	{
		TelephonyManager telephonyManager =  (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the telephony device ID, which may be null. A null ID is replaced with the literal
		// text "null" before encryption.
		mDeviceID  = telephonyManager.getDeviceId();
		
	    String modelname  = Build.MODEL;
	    int SDK_INT = Build.VERSION.SDK_INT;
	    
	    if(mDeviceID == null)
	    {
	    	mDeviceID = "null";
	    }
	    
	    if(modelname == null)
	    {
	    	// Falls back to a fixed model string so the replace below never sees null.
	    	modelname = "9876543219";
	    }
	   try {
		// If encryption throws, crypto keeps its previous value, which is "" before the first
		// success, and getDeviceID returns that.
		crypto = SimpleCrypto.encrypt(masterpassword,mDeviceID);	    	
	} catch (Exception e) {
		e.printStackTrace();
	} // 디바이스 아이디 암호화
	     // Spaces become underscores, so "Model X 1" is stored as "Model_X_1".
	     mDeviceModel = modelname.replace(" ", "_");
	}

	public String getDeviceModel()
	{
		return mDeviceModel;
	}
	
	public String getDeviceID()
	{
		// Returns the encrypted ID from getDeviceModelNameID, never the raw device ID.
		return crypto;
	}
	
	public String Test() {
		return stringFromJNI();
	}
 
  /* ns service lookup */
 public String URLlookup(String strURL)
 {
 	// Delegates the lookup entirely to native code. The returned string is whatever the library
 	// produces.
 	return nslookup(strURL);
 }

 
   /* NDK JNI Interface */
	private native void Create();
	private native void Destroy();
	private native void Initialize();
	
	private native int AddNameByte(byte[] recogname);
	private native int TTSInputDataByte(byte[] ttsInputText);
	private native void PutBuffer(byte[] data, int inputSize);
	private native int GetBuffer(byte[] data, int inputSize);
	
	private native int RecvNetworkHeaderToDIF();
	private native int ConnectDIF();
	private native int CloseDIF();
	private native int RecvNetworkHeaderToASRF();
	private native int ConnectASRF();
	private native int CloseASRF();
	private native void RecordComplete();
	private native int SendRequestToDIF();
	
	private native int RcvStreamVoiceOrTextDataContinueFromASRF();
	private native int SendStreamVoiceDataASRF(int response_use);
  private native int RecvStreamVoiceDataBodyFromASRF(int response_use);
  private native int SendStreamTextDataASRF(int response_use);
  private native int SendStreamTTSTextDataASRF(int response_use);
	private native int RcvStreamVoiceOrTextDataResponseFromASRF();
  
	/**
	 * Returns bytes rather than a String so ResultAnalysys can choose the KSC5601 decoding.
	 */
	private native byte[] ResultString();	//스트링 가져오기
	private native String getUrlString();
	private native int RecvResponseBodyFromDIF();
	private native int RecvAsrResultBodyFromASRF();
	
	private native int RecvInfoDataBodyFromASRF();
	
	private native int SessionComplete();

	/**
	 * The parameter order must match the native signature. Swapping two ints or two Strings would
	 * still compile and link, but send wrong values.
	 */
	private native void SetInfomation(String deviceId, String deviceModel,  int iNetworkType, int iContentsType, int iserviceType, int iresourceType,
																	String sLatitude, String sLongitude, String strIPADDRESS, int port);
  
	private native int getInfoDataFlag();
	private native int getEpdFlag();
	private native int getNBestFlag();
	private native int getResponseFlag();
	private native int getVoiceFormat();
  private native int getSamplingRate();
  private native int getCompressMoethod();
  
  private native String getVersionInfo();
  private native int getCodecQualityLevel();
  private native String nslookup(String url);
  
  private native String stringFromJNI();
  private native byte[] getInfoDataString();
  
  private native int TestProcess(byte[] data);
}
