package com.ixsatec.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talsalio.codec.SpeexCodec;
import com.ixsatec.network.NetworkASR;
import com.ixsatec.task.AsrMediaTask;
import com.ixsatec.task.SessionTask;
import com.ixsatec.task.TtsMediaTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Define the recorder class
 */
public class VoiceRecorder{
	private static final String TAG="VoiceRecorder";
	
	//Recorder is a singleton
	static VoiceRecorder m_Recorder = null;
	/**
	 * These fields are static, so every VoiceRecorder and its WaveRecorder share the engine and
	 * handler last given to setNetworkASR.
	 */
	static NetworkASR mNetworkASR = null;
	private Context mContext;
	static Handler mHandler = null;
	static AsrMediaTask mAsrMediaTask = null;
	//WaveRecorder that really recording voice
	private static WaveRecorder mcWaveRecord = null;
	
	/*****************************************************************
	 * 函数功能      : 创建实例
	 * 参数          : void
	 * 返回值        : VoiceRecorder
	 *****************************************************************/
	public static VoiceRecorder createInstance() {
		// Returns the one shared instance, creating it on the first call.
		if (m_Recorder == null) {
			m_Recorder = new VoiceRecorder();
		}
		return m_Recorder;
	}

	/*****************************************************************
	 * 函数功能      : 设置网络语音识别引擎
	 * 参数          : NetworkASR， Context、Handler
	 * 返回值        : void
	 *****************************************************************/
	public void setNetworkASR(NetworkASR net, Context ctx, Handler dhandler) {
		// Must be called before StartRecord or startMediaTimer, which use mNetworkASR without a
		// null check.
		mNetworkASR = net;
		mContext = ctx;
		mHandler = dhandler;
	}
	
	/************************************
	 * createWaveRecorder
	 * 创建WaveRecorder实例
	 **********************************/
    void createWaveRecorder() {
   	 // Creates the WaveRecorder on demand when none exists yet.
   	 mcWaveRecord = new WaveRecorder();
	}
    /************************************
     * 文件录制接口函数
     * 传入参数：
     *       RecordFile: 音频文件路径
     *       dhandler: 消息发送句柄
     *       file_test: 判断语音数据来源：
     *             false: 从mcAudioRecord
     *             true: 从测试文件读取
     * 返回参数：
     *       1: 成功
     *       0: 失败
     ************************************/
    public int startVoiceRecord(String RecordFile,Handler dhandler,boolean file_test){
   	 // Captures at 16 kHz and starts no network tasks; startMediaTimer starts them afterwards.
   	 if (mcWaveRecord != null) {
   		return mcWaveRecord.startRecord(RecordFile,dhandler,file_test);
   	 }else{
   		createWaveRecorder();
   		return mcWaveRecord.startRecord(RecordFile,dhandler,file_test);
   	 }
    }
    /************************************
     * 开启媒体任务接口函数
     * 传入参数：
     *       void
     * 返回参数：
     *       1: 成功
     *       0: 失败
     ************************************/
    public int startMediaTimer(){
   	 // Returns 0 when no WaveRecorder exists or no recording is running.
   	 if (mcWaveRecord != null){
   		return mcWaveRecord.startMediaTimer(); 
   	 }else{
   		 return 0;
   	 }
    }
    /************************************
     * 实时录制接口函数
     * 传入参数：
     *       RecordFile: 音频文件路径
     *       dhandler: 消息发送句柄
     *       file_test: 判断语音数据来源：
     *             false: 从mcAudioRecord
     *             true: 从测试文件读取
     * 返回参数：
     *       1: 成功
     *       0: 失败
     ************************************/
    public int VoiceRecordStart(String RecordFile,Handler dhandler,boolean file_test){
   	 if (mcWaveRecord != null){
   		return mcWaveRecord.StartRecord(RecordFile,dhandler,file_test); 
   	 }else{
   		createWaveRecorder();
   		return mcWaveRecord.StartRecord(RecordFile,dhandler,file_test);
   	 }
    }
    
    /************************************
     * 停止录制接口函数
     * 传入参数：
     *       void
     * 返回参数：
     *       1: 成功
     *       0: 失败
     ************************************/
    public int VoiceRecordStop(){
   	 // Nothing to stop counts as success and returns 1.
   	 if (mcWaveRecord != null){
   		 return mcWaveRecord.StopRecord();
   	 }else{
   		 return 1;
   	 }
    }
    /************************************
     * 任务关闭接口函数
     * 传入参数：
     *       void
     * 返回参数：
     *       void
     ************************************/
    public void VoiceTaskStop(){
   	 if (mcWaveRecord != null){
   		 mcWaveRecord.TaskStop();
   	 }
    }
    /************************************
     * 销毁接口函数
     * 传入参数：
     *       void
     * 返回参数：
     *       void
     ************************************/
    public void Destroy(){
   	 // Only drops the reference; the AudioRecord, timers and file are released by VoiceRecordStop
   	 // and VoiceTaskStop.
   	 mcWaveRecord = null;
    }
    
    /*****************************************************************
	 * 类功能      : 定义录音的类
	 * 成员函数      : startRecord(); StartRecord(); startMediaTimer(); StopRecord(); TaskStop()
	 *****************************************************************/
	private class WaveRecorder {

		private String TAG = "WAVE RECODER";
		//录音的对象
		private AudioRecord mcAudioRecord = null;
		// define the recorder rate
		private static final int AUDIO_SAMPLE_FREQ_16 = 16000;
		private static final int AUDIO_SAMPLE_FREQ_8 = 8000;
		//buffer size
		private static final int AUDIO_BUFFER_SIZE_16 = 640000;
		private static final int AUDIO_BUFFER_SIZE_8 = 320000;
		//define the period, period index=buffer size/period
		private static final int AUDIO_PERIOD_8 = 320;
		/**
		 * 640 bytes is 320 16-bit samples, one 20 ms Speex frame at 16 kHz.
		 */
		private static final int AUDIO_PERIOD_16 = 640;
		private byte[] read_data = new byte[AUDIO_PERIOD_16];
		private FileOutputStream fos = null;
		//recording timer
		private Timer mcRecordTimer = null;
		//session task timer
		private Timer mSessionTimer = null;
		//asr media task timer
		private Timer mAsrMediaTimer = null;
		//tts media task timer
		private Timer mTtsMediaTimer = null;
		private WaveGetData mcWaveGetData = null;
		private SessionTask mSessionTask = null;
		private AsrMediaTask mAsrMediaTask = null;
		private TtsMediaTask mTtsMediaTask = null;
		
		// handler for communicating with the parent activity
		private Handler wrdhandler=null;
		//recordstop ==1 means stop, recordstop==0 means recording is on going 
		private int recordstop=1;
	    /**
		 * default constructor
		**/
		public WaveRecorder(){
			
			recordstop=1;
		}
		/*****************************************************************
		 * 函数功能      : 录制语音
		 * 参数          : RecordFile, dhandler, file_test
		 * 返回值        : int: 1:成功,0:失败
		 *****************************************************************/
		public int startRecord(String RecordFile,Handler dhandler,boolean file_test){
			if(dhandler==null)return 0;
			System.out.println("RECORD START");
			wrdhandler=dhandler;
			
			// A second start while recording changes only the handler and still returns 1.
			if(recordstop==1){
				try {	
						if(AudioRecord.getMinBufferSize(AUDIO_SAMPLE_FREQ_16, 
								                  AudioFormat.CHANNEL_IN_MONO,
								                      AudioFormat.ENCODING_PCM_16BIT) >= 0){
										mcAudioRecord = new AudioRecord(
										MediaRecorder.AudioSource.VOICE_RECOGNITION,
										AUDIO_SAMPLE_FREQ_16, AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										AUDIO_BUFFER_SIZE_16);
						}
						if(mcAudioRecord==null) return 0;
						//the AudioRecord could not be initialized, destroy it
						if(mcAudioRecord.getState()==AudioRecord.STATE_UNINITIALIZED){
							mcAudioRecord.release();
							mcAudioRecord=null;
							return 0;
							 }
					 }
				catch (IllegalArgumentException e) {
					e.printStackTrace();
					return 0;
				}
				
				// In file-test mode the AudioRecord is created but never started; data comes from
				// the test file instead.
				if(!file_test){
					try {
							 mcAudioRecord.startRecording();
						}
					 catch (IllegalStateException e) {
						 e.printStackTrace();
							  return 0;
						}// start recording
				}
						try {
							if(RecordFile!=null)fos = new FileOutputStream(RecordFile);
							else fos=null;
							mcRecordTimer=new Timer();
							
							mcWaveGetData=new WaveGetData(wrdhandler,AUDIO_BUFFER_SIZE_16,0,file_test);//建立定时器的新实例
							// Capture begins after 100 ms. recordstop is cleared only after
							// scheduling, so any earlier failure leaves the recorder stopped.
							mcRecordTimer.schedule(mcWaveGetData, 100);//start recording after 100 ms
						}catch (FileNotFoundException e) {
							e.printStackTrace();
							mcAudioRecord.release();
							mcAudioRecord=null;
							return 0;
						} 
				recordstop=0;
				}
			return 1;
		}
		/*****************************************************************
		 * 函数功能      : 开启timer任务
		 * 参数          : void
		 * 返回值        : 1:成功,0:失败
		 *****************************************************************/
		public int startMediaTimer(){
			// Starts the session and ASR media tasks only while a recording is running; they
			// follow capture at 200 and 250 ms.
			if(recordstop==0){
				mSessionTimer = new Timer();
				mSessionTask = new SessionTask(mNetworkASR,mHandler,m_Recorder);
				mSessionTask.TimerStart();
				mSessionTimer.schedule(mSessionTask,200);//mSessionTimer: session task
				mAsrMediaTimer = new Timer();
				mAsrMediaTask = new AsrMediaTask(mNetworkASR,mHandler,m_Recorder);
				mAsrMediaTask.TimerStart();
				mAsrMediaTimer.schedule(mAsrMediaTask,250);
				
				return 1;
			}           
			else
				return 0;
		}
		/*****************************************************************
		 * 函数功能      : 录制语音
		 * 参数          : RecordFile, dhandler, file_test
		 * 返回值        : 1:成功,0:失败
		 *****************************************************************/
		public int StartRecord(String RecordFile,Handler dhandler,boolean file_test){
			
			if(dhandler==null)return 0;
			wrdhandler=dhandler;
			
			if(recordstop==1){
				try {	
						mNetworkASR.NetworkASR_getVoiceFormat();
						// A rate of 16 selects 16 kHz capture; any other value selects 8 kHz with
						// the smaller buffer.
						if(mNetworkASR.NetworkASR_getSamplingRate()==NetworkASR.SAMPLING_RATE16K){
							if(AudioRecord.getMinBufferSize(AUDIO_SAMPLE_FREQ_16, 
				                  AudioFormat.CHANNEL_IN_MONO,
				                      AudioFormat.ENCODING_PCM_16BIT) < 0)
								return 0;
								mcAudioRecord = new AudioRecord(
												MediaRecorder.AudioSource.VOICE_RECOGNITION,
												AUDIO_SAMPLE_FREQ_16, AudioFormat.CHANNEL_IN_MONO,
												AudioFormat.ENCODING_PCM_16BIT,
												AUDIO_BUFFER_SIZE_16);
						}else{
							if(AudioRecord.getMinBufferSize(AUDIO_SAMPLE_FREQ_8, 
				                  AudioFormat.CHANNEL_IN_MONO,
				                      AudioFormat.ENCODING_PCM_16BIT) < 0)
								return 0;
								mcAudioRecord = new AudioRecord(
												MediaRecorder.AudioSource.VOICE_RECOGNITION,
												AUDIO_SAMPLE_FREQ_8, AudioFormat.CHANNEL_IN_MONO,
												AudioFormat.ENCODING_PCM_16BIT,
												AUDIO_BUFFER_SIZE_8);
						}
						if(mcAudioRecord==null) return 0;
						//the AudioRecord could not be initialized, destroy it
						if(mcAudioRecord.getState()==AudioRecord.STATE_UNINITIALIZED){
							mcAudioRecord.release();
							mcAudioRecord=null;
							return 0;
							 }
					 }
				catch (IllegalArgumentException e) {
					e.printStackTrace();
					return 0;
				}
				
				if(!file_test){
					try {
							 mcAudioRecord.startRecording();
						}
					 catch (IllegalStateException e) {
						 e.printStackTrace();
							  return 0;
						}// start recording
				}
						try {
							if(RecordFile!=null)fos = new FileOutputStream(RecordFile);
							else fos=null;
							mcRecordTimer=new Timer();
							if(mNetworkASR.NetworkASR_getSamplingRate()==NetworkASR.SAMPLING_RATE16K)
								mcWaveGetData=new WaveGetData(wrdhandler,AUDIO_BUFFER_SIZE_16,0,file_test);//建立定时器的新实例
							else
								mcWaveGetData=new WaveGetData(wrdhandler,AUDIO_BUFFER_SIZE_8,0,file_test);
							mcRecordTimer.schedule(mcWaveGetData, 100);//start recording after 100 ms
											
							// Unlike startRecord, this path starts the session and ASR media tasks
							// itself.
							mSessionTimer = new Timer();
							mSessionTask = new SessionTask(mNetworkASR,mHandler,m_Recorder);
							mSessionTask.TimerStart();
							mSessionTimer.schedule(mSessionTask,200);//mSessionTimer: session task
							
							mAsrMediaTimer = new Timer();
							mAsrMediaTask = new AsrMediaTask(mNetworkASR,mHandler,m_Recorder);
							mAsrMediaTask.TimerStart();
							mAsrMediaTimer.schedule(mAsrMediaTask,250);
						}catch (FileNotFoundException e) {
							e.printStackTrace();
							mcAudioRecord.release();
							mcAudioRecord=null;
							return 0;
						} 
				recordstop=0;
				}
			return 1;
		}
		/*****************************************************************
		 * 函数功能      : 停止录音
		 * 参数          : void
		 * 返回值        : 1:成功,0:失败
		 *****************************************************************/
		public int StopRecord(){
			// With recordstop already 1 nothing is touched and 1 is returned. WaveGetData.run also
			// calls this when its loop ends.
			if(recordstop==0){
				Log.d(TAG,"StopRecord");
				recordstop=1;
				if(mcWaveGetData!=null){
				mcWaveGetData.setRecordStopFlag();
				try {
					// The stop flag is set first, and the 200 ms sleep lets the read loop leave
					// before its AudioRecord is stopped and released.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try{
					mcWaveGetData.cancel();	
				}catch(Exception e){	
					e.printStackTrace();
				}
				mcWaveGetData = null;
				}
				if(mcAudioRecord!=null){
					mcAudioRecord.stop();//stop recording		
					mcAudioRecord.release();	
					mcAudioRecord=null;
				}
				if(mcRecordTimer!=null){
					mcRecordTimer.cancel();
					mcRecordTimer=null;
				}
				
				try {
					if(fos!=null){
						fos.flush();
						fos.close();
					}
					fos=null;
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
			}
			return 1;
		}
		
		
		/**
		 * Tasks get their stop flags before cancel(), because cancel() does not end a run()
		 * already in progress.
		 */
		public void TaskStop() {
			//data session stop
			if (mSessionTask != null) {
				mSessionTask.TimerStop();
				mSessionTask.cancel();
				mSessionTask = null;
			}
			if (mSessionTimer != null) {
				mSessionTimer.cancel();
				mSessionTimer = null;
			}
			//asr media stop
			if (mAsrMediaTask!=null){
				mAsrMediaTask.TimerStop();
				mAsrMediaTask.cancel();
				mAsrMediaTask = null;
			}
			if (mAsrMediaTimer != null){
				mAsrMediaTimer.cancel();
				mAsrMediaTimer = null;
			}
			//tts media stop
			if (mTtsMediaTask != null) {
				mTtsMediaTask.TimerStop();
				mTtsMediaTask.cancel();
				mTtsMediaTask = null;
			}
			if (mTtsMediaTimer != null) {
				mTtsMediaTimer.cancel();
				mTtsMediaTimer = null;
			}
		}

		 /**
		 * The inner class WaveGetData is derived from TimerTask. It reads wave
		 * data from the microphone or a test file, optionally saves it into a
		 * file, encodes it with Speex and hands it to NetworkASR.
		 */
		class WaveGetData extends TimerTask {
			  int size=0,read_size=0;
			  volatile int is_stop=0;
			  Handler wgddhandler=null;
			  SpeexCodec mSpeexCodec=null;
			  int audio_buffer_max_size=0,period_size=0;
			  boolean is_file_test=false;
			  FileInputStream fis=null;
			  int iDisplay = 0;
				
				public WaveGetData(Handler dhandler,int buffer_size,int stop,boolean file_test){
					 this.wgddhandler = dhandler;
					 this.audio_buffer_max_size=buffer_size;
					 this.is_stop=stop;
					 this.is_file_test=file_test;
					 if(this.is_file_test){
								try {
									fis = new FileInputStream("/sdcard/test.pcm");
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									// With no test file the task starts already stopped and no
									// encoder is created.
									is_stop=1;
									return;
								}
							}
					
					  mSpeexCodec = new SpeexCodec();
					  // The encoder runs at the capture rate that the buffer size tells, quality 8, with
					  // 20 ms frames: 320 samples (640 bytes a read) at 16 kHz, 160 (320) at 8 kHz.
					  int rate = buffer_size==AUDIO_BUFFER_SIZE_16 ? AUDIO_SAMPLE_FREQ_16 : AUDIO_SAMPLE_FREQ_8;
					  mSpeexCodec.SpeexCodec_EncoderInit(rate,SpeexCodec.DEFAULT_QUALITY_LEVEL,rate/50,0,3);
					  this.period_size=rate/25;
				}
		      
		      // Override the running method to finish the recording task.
		      public void run() {
		    	  if(!this.is_file_test){
			           size = mcAudioRecord.read(read_data, 0, this.period_size);
			      }
		    	  else {
		    		   try {
		    			   	size = fis != null ? fis.read(read_data, 0, this.period_size) : -1;
		    		   }catch (IOException e) {
		    			   		e.printStackTrace();
		    			   		return;
		    		   } 
			}    
		    Message msg;
			
			byte[] writeb=null;
			int lsize=0,compress_method=NetworkASR.COMPRESS_SPEEX_METHOD;
			if(this.period_size==AUDIO_PERIOD_16){
				writeb=new byte[AUDIO_PERIOD_16];
			}
			else{
				writeb=new byte[AUDIO_PERIOD_8];
			}
		    // Runs until a read returns a negative size, the stop flag is set, or read_size
		    // reaches audio_buffer_max_size.
		    while(size>=0){     
		    	read_size+=size;
		    	// send pcm data for display every third frame
		    	if ( iDisplay >= 3)  {
		    		// Every third frame the raw PCM goes out as message 109, with the byte count
		    		// in arg1 and the samples under "PCM".
		    		msg = mHandler.obtainMessage(NetworkASR.MESSAGE_DISPLAY_WAVE); 
		    		msg.arg1 = size;
		    		Bundle bundle = new Bundle();
		    		bundle.putByteArray("PCM", read_data.clone());
		    		msg.setData(bundle);
		    		wgddhandler.sendMessage(msg); 
		    		iDisplay = 0 ; 
		    	}
		    	iDisplay++; 		       
		           try {
		    		   	if(fos!=null)fos.write(read_data, 0, size);
		           } catch (IOException e) {                     
		        	   e.printStackTrace();
		           }
		           // The stop check follows the file write but precedes encoding, so a frame read
		           // after stopping is saved but not sent.
		           if(this.is_stop!=0) {
		        	   break;
		           }
		           if(size<this.period_size)java.util.Arrays.fill(read_data, size, this.period_size, (byte)0);
		           if(compress_method == NetworkASR.COMPRESS_SPEEX_METHOD)
		           {
		        	   lsize = this.mSpeexCodec.SpeexCodec_EncoderExcuteByFrame(read_data, writeb);
		        	   if(mNetworkASR == null)break;
		        	   mNetworkASR.NetworkASR_PutBuffer(writeb,lsize);
		           }
		           else
		           {
		        	   if(mNetworkASR == null)break;
		        	   mNetworkASR.NetworkASR_PutBuffer(read_data,this.period_size);
		           }
		           if(this.is_stop == 1)break;
		           // check if TIME OUT
		          if(read_size<this.audio_buffer_max_size){		        
		        	// The limit is checked after sending, so the frame that reaches it is still
		        	// encoded and delivered.
		        	if(!this.is_file_test){
		        		if(mcAudioRecord != null){
		        			size = mcAudioRecord.read(read_data, 0, this.period_size);
		        		}
		        	}
		    	    else {
		    		   try {
		    			   	size = fis.read(read_data, 0, this.period_size);
		    		   }catch (IOException e) {
		    			   		e.printStackTrace();
		    		   }
			       }
		          if(size==1)break;
		        }
		          else
		        	  break;
		    } 
		    // The engine, when set, is told recording is complete before local resources are released.
		    if(mNetworkASR != null) mNetworkASR.NetworkASR_RecordComplete();
		    writeb=null;
		    StopRecord();
		    if(mSpeexCodec!=null)
		    	mSpeexCodec.SpeexCodec_EncoderFinish();
		    mSpeexCodec=null;
		    
		    try {
				if(fos!=null){//if write a file
					fos.flush();
					fos.close();
				}
				fos=null;
				if(fis!=null)fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// send message just in case of recording timed out
		    if(wgddhandler!=null&&!is_file_test){
		    	// With full reads (640 bytes at 16 kHz, 320 at 8 kHz) the limit is hit after exactly
		    	// 1000 frames, 20 s. Reaching it, or reading nothing, counts as a time-out: the
		    	// session is closed, status set to 3 and message 103 sent.
		    	if(this.read_size == 0 || this.read_size == this.audio_buffer_max_size){
					mNetworkASR.NetworkASR_SessionComplete();		
					
					mNetworkASR.NetworkASR_CloseDIF();
					mNetworkASR.NetworkASR_CloseASRF();
					mNetworkASR.NetworkASR_SetStatus(NetworkASR.TIMEOUT_STATUS);
					wgddhandler.sendMessage(mHandler.obtainMessage(NetworkASR.MESSAGE_SESSION_TIMEOUT));//record time out
		    		Log.d(TAG, "VoiceRecorder Session time out");
		    	}
		    }
		}
		
		public void setRecordStopFlag(){
			this.is_stop=1;
		}
		public void setRecordStartFlag(){
			this.is_stop=0;
		}
	}	
}
}
