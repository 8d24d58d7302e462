/*
 * Plays text-to-speech audio from NetworkASR through a 16 kHz mono 16-bit AudioTrack.
 * SettingVoicePlay builds the track, and TtsStartTask then starts a TtsMediaTask after 100 ms and
 * a VoicePlayTask after 500 ms, each on its own Timer. VoicePlayTask pulls blocks from NetworkASR,
 * decodes Speex frames when that compression is in use, and writes PCM to the track until the
 * engine signals the end. The handler gets TTS_PLAY_START on the first Play after setup and
 * TTS_PLAY_COMPLETE when the loop ends. The timer thread and the caller's thread share track and
 * mSpeexCodec; Destroy stops the tasks, then releases both.
 */
package com.ixsatec.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.talsalio.codec.SpeexCodec;
import com.ixsatec.network.NetworkASR;
import com.ixsatec.task.SessionTask;
import com.ixsatec.task.TtsMediaTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoicePlay {
	private static final String TAG="VoicePlay";
	private static final int SAMPLING_RATE_16=16000;
	/**
	 * 640 bytes is 320 16-bit samples, 20 ms at 16 kHz, and is the size of every block written to
	 * the track.
	 */
	private static final int AUDIO_PERIOD_16=640;
	/**
	 * Bytes of compressed data requested per loop step in Speex mode; each such frame decodes into
	 * one 640-byte block.
	 */
	private static final int CODEC_PERIOD_16=70;
	private static final int SAMPLING_RATE_8=8000;
	private static final int AUDIO_PERIOD_8=320;
	private static final int CODEC_PERIOD_8=38;
	private Timer mSessionTimer = null;
	private Timer mTtsMediaTimer = null;
	private Timer mVoicePlayTimer = null;
	private SessionTask mSessionTask = null;
    private TtsMediaTask mTtsMediaTask = null;
    private VoicePlayTask mVoicePlayTask = null;
	/**
	 * Set by SettingVoicePlay and cleared by the first Play, so TTS_PLAY_START is sent once per
	 * setup.
	 */
	private boolean First = true;
	  AudioTrack  track;
      short[] buffer = new short[1024];
      SpeexCodec mSpeexCodec=null;
    
      private NetworkASR mNetworkASR=null;
	private Handler mHandler=null;
	
	public VoicePlay(NetworkASR mNetService,Handler handler){
		this.mNetworkASR=mNetService;
		this.mHandler=handler;
	
	}
	
	public void SettingVoicePlay(){		
		First = true;
		int bufsize = AudioTrack.getMinBufferSize(SAMPLING_RATE_16,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
		
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE_16,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufsize,
                AudioTrack.MODE_STREAM);
		// On failure Destroy releases everything and leaves track null; Play, Stop, isPlay and
		// writeSamples then do nothing.
		if(track.getState()==AudioTrack.STATE_UNINITIALIZED){
		
			Destroy();
			return;
		}
		
	}
	/**
	 * Each call builds new timers and tasks and overwrites the fields, so call TaskStop first or
	 * the earlier tasks can no longer be stopped.
	 */
	public void TtsStartTask(){
		//TTS media task
			mTtsMediaTimer = new Timer();
	        mTtsMediaTask = new TtsMediaTask(mNetworkASR,mHandler);
	        mTtsMediaTask.TimerStart();
	        mTtsMediaTimer.schedule(mTtsMediaTask,100);
	        
		//Voice play task
	        mVoicePlayTimer = new Timer();
	        mVoicePlayTask = new VoicePlayTask();
	        mVoicePlayTask.TimerStart();
	        mVoicePlayTimer.schedule(mVoicePlayTask,500);  
		
	}
	/**
	 * Scheduled once rather than periodically: a single run loops until GetBuffer reports the end
	 * or TimerStop sets is_stop.
	 */
	class VoicePlayTask extends TimerTask {
    	/**
    	 * Volatile so that TimerStop, called from another thread, is seen by the running loop.
    	 */
    	volatile int is_stop=0;
    	byte[] tts_data = new byte[AUDIO_PERIOD_16]; 
    	byte[] tts_data_temp = new byte[AUDIO_PERIOD_16];
    	byte[] codec_read_data= new byte[CODEC_PERIOD_16];
    	FileOutputStream fos=null; 
		public void run() { 			
            int retval=0,iscodec=0,codec_retsize=0; 
            Play();
            mSpeexCodec = new SpeexCodec();
            mSpeexCodec.SpeexCodec_DecoderInit(SAMPLING_RATE_16,SpeexCodec.FRAME_SIZE_16000,1);
            // The compression method is read once, so it cannot change partway through playback.
            iscodec = mNetworkASR.NetworkASR_getCompressMoethod();
            while(is_stop==0){
            	if(iscodec == NetworkASR.COMPRESS_SPEEX_METHOD)
                {
            		retval = mNetworkASR.NetworkASR_GetBuffer(codec_read_data,CODEC_PERIOD_16);
                }
                else 
                {
                	retval = mNetworkASR.NetworkASR_GetBuffer(tts_data_temp, AUDIO_PERIOD_16);
                }
            	// 0 ends playback without writing, 3 retries at once with no wait, 2 plays the
            	// block and then ends, and any other value plays the block and continues.
            	if(retval==0){
            		break;
            	}
            	else if(retval==3){
            		continue;
            	}
            	else if(retval==2){
            		if(iscodec == NetworkASR.COMPRESS_SPEEX_METHOD)
                    {
            			codec_retsize = mSpeexCodec.SpeexCodec_DecoderExcuteByFrame(codec_read_data, CODEC_PERIOD_16, 0, tts_data);
            			// Both modes then write from tts_data_temp, which in raw mode GetBuffer
            			// has already filled.
            			System.arraycopy(tts_data, 0, tts_data_temp, 0, AUDIO_PERIOD_16);
            		}
            		writeSamples(tts_data_temp);
            		break;
            	}
            	else{              		           	
            		if(iscodec == NetworkASR.COMPRESS_SPEEX_METHOD)
                    {	   
            			codec_retsize=mSpeexCodec.SpeexCodec_DecoderExcuteByFrame(codec_read_data, CODEC_PERIOD_16, 0, tts_data);
                		System.arraycopy(tts_data, 0, tts_data_temp, 0, AUDIO_PERIOD_16);
                    }
            		writeSamples(tts_data_temp);
            	}
            }
            
            // Cleanup and TTS_PLAY_COMPLETE also run when the loop exits through TimerStop.
            if(mSpeexCodec!=null)
	            mSpeexCodec.SpeexCodec_DecoderFinish();
            mSpeexCodec = null;
            Stop();
            mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.TTS_PLAY_COMPLETE));	    
	     } 
		public void TimerStop() {
			is_stop = 1;
		}
		public void TimerStart() {
			is_stop = 0;
		}
    }
	
	public void Play(){
		if (track != null) track.play();
		if(First){
			First = false;
			mHandler.sendMessage(mHandler.obtainMessage(NetworkASR.TTS_PLAY_START));	
		}	    
	}
	
	public void Stop(){
		if (track != null)	track.stop();
	}
	
	public int isPlay(){
		if (track != null) return track.getPlayState();
		return -1;

	}
	
	/**
	 * In stream mode AudioTrack.write blocks until the data is queued, which paces the play loop
	 * to the playback speed.
	 */
	public void writeSamples(byte[] samples) {
		if(track!=null)track.write(samples, 0, samples.length);
	}
	
	/**
	 * TaskStop only raises the stop flag, and the 200 ms sleep gives the play loop time to leave
	 * before the track is released.
	 */
	public void Destroy(){
		TaskStop();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(track!=null){
		track.pause();
		// Flush drops audio that is still queued, so playback stops at once.
		track.flush();
		track.release();
		track=null;
		}
		
		if(mSpeexCodec!=null)mSpeexCodec.SpeexCodec_DecoderFinish();
		mSpeexCodec=null;
	}
    
    /**
     * Plays a raw file on the calling thread in 320-byte reads, through the track that
     * SettingVoicePlay set up at 16 kHz.
     */
    public void TestPlay(){
	    FileInputStream fis=null;
	
	    String writeFile="/sdcard/voice.snd";
    	byte[] read_data = new byte[AUDIO_PERIOD_8]; 
    	
    	try {
			fis = new FileInputStream(writeFile);
			Play();
			while(fis.read(read_data)>=0)
					{
				
						writeSamples(read_data);
						java.util.Arrays.fill(read_data, (byte) 0); // a short last read leaves no old bytes
						Log.d("read","track read");
				         }
				fis.close();
				
				track.stop();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
				}
	    }
	/**
	 * TimerTask.cancel does not stop a run that is already in progress, so each task's flag is set
	 * first to end its loop; Timer.cancel then ends the timer thread.
	 */
	public void TaskStop() {
		//session task stop
		if (mSessionTask != null) {
			mSessionTask.TimerStop();
			mSessionTask.cancel();
			mSessionTask = null;
		}
		if (mSessionTimer != null) {
			mSessionTimer.cancel();
			mSessionTimer = null;
		}
		//tts media task stop
		if (mTtsMediaTask != null) {
			mTtsMediaTask.TimerStop();
			mTtsMediaTask.cancel();
			mTtsMediaTask = null;
		}
		if (mTtsMediaTimer != null) {
			mTtsMediaTimer.cancel();
			mTtsMediaTimer = null;
		}
		//Voice play task stop
		if (mVoicePlayTask!=null){
			mVoicePlayTask.TimerStop();
			mVoicePlayTask.cancel();
			mVoicePlayTask = null;
		}
		if (mVoicePlayTimer != null){
			mVoicePlayTimer.cancel();
			mVoicePlayTimer = null;
		}
	}
    
}
