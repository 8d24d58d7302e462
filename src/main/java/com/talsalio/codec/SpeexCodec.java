/*
 * Java wrapper around a native Speex encoder and decoder loaded from the "speexcodec" library.
 * Each public method passes its arguments unchanged to the matching native method and returns its
 * int result. The shown callers call Init before any per-frame call and Finish once they are done,
 * separately for each side.
 */
package com.talsalio.codec;

public class SpeexCodec {
	
	public static final int SAMPLE_RATE_8000=8000;
	public static final int SAMPLE_RATE_16000=16000;
	
	/**
	 * Samples per 20 ms frame: 160 at 8 kHz and 320 at 16 kHz, which is 640 bytes of 16-bit PCM.
	 */
	public static final int FRAME_SIZE_8000=160;
	public static final int FRAME_SIZE_16000=320;
	// The default SPEEX quality level
	public static final int DEFAULT_QUALITY_LEVEL = 8;
	public int SpeexCodec_EncoderInit(int sample_rate,int quality_level,int sample_size,int isvbr,int is_noise_suppress)
	{
		return EncoderInit(sample_rate,quality_level,sample_size,isvbr,is_noise_suppress);
	}
    public int SpeexCodec_EncoderExcuteByFrame(byte[] source, byte[] destination)
	{
    	return EncoderExcuteByFrame(source,destination);
	}
    public int SpeexCodec_EncoderFinish()
	{
    	return EncoderFinish();		
	}
    public int SpeexCodec_DecoderInit(int sample_rate,int sample_size,int speech_enhancement)
	{
    	return DecoderInit(sample_rate,sample_size,speech_enhancement);		
	}
    public int SpeexCodec_DecoderExcuteByFrame(byte[] source, int size, int enhancement, byte[] destination)
	{
    	return DecoderExcuteByFrame(source,size,enhancement,destination);		
	}
    public int SpeexCodec_DecoderFinish()
	{
    	return DecoderFinish();		
	}
	static { 
        System.loadLibrary("speexcodec"); 
    }
	private native int EncoderInit(int sample_rate,int quality_level,int sample_size,int isvbr,int is_noise_suppress);
	private native int EncoderExcuteByFrame(byte[] source, byte[] destination);
	private native int EncoderFinish();
	private native int DecoderInit(int sample_rate,int sample_size,int speech_enhancement);
	private native int DecoderExcuteByFrame(byte[] source, int size, int enhancement, byte[] destination);
	private native int DecoderFinish();
}
