/*
 * libspeexcodec: the natives of com.talsalio.codec.SpeexCodec. The coding itself is libspeex's.
 * One encoder and one decoder are kept; Init replaces and Finish releases each.
 * Frames are 16-bit little-endian PCM: 640 bytes (320 samples) at 16 kHz, 320 bytes at 8 kHz.
 */
#include <jni.h>
#include <string.h>
#include <speex/speex.h>

static void *encoder = NULL;
static SpeexBits enc_bits;
static int enc_frame = 320;

static void *decoder = NULL;
static SpeexBits dec_bits;
static int dec_frame = 320;

#define CODEC(name) Java_com_talsalio_codec_SpeexCodec_##name

static const SpeexMode *mode_for(int sample_rate)
{
	return speex_lib_get_mode(sample_rate >= 16000 ? SPEEX_MODEID_WB : SPEEX_MODEID_NB);
}

JNIEXPORT jint JNICALL CODEC(EncoderFinish)(JNIEnv *env, jobject self)
{
	if (encoder == NULL)
		return 0;
	speex_encoder_destroy(encoder);
	speex_bits_destroy(&enc_bits);
	encoder = NULL;
	return 1;
}

JNIEXPORT jint JNICALL CODEC(EncoderInit)(JNIEnv *env, jobject self, jint sample_rate,
		jint quality, jint sample_size, jint vbr, jint noise_suppress)
{
	spx_int32_t value;
	CODEC(EncoderFinish)(env, self);
	encoder = speex_encoder_init(mode_for(sample_rate));
	if (encoder == NULL)
		return 0;
	speex_bits_init(&enc_bits);
	value = quality;
	speex_encoder_ctl(encoder, SPEEX_SET_QUALITY, &value);
	value = vbr;
	speex_encoder_ctl(encoder, SPEEX_SET_VBR, &value);
	value = sample_rate;
	speex_encoder_ctl(encoder, SPEEX_SET_SAMPLING_RATE, &value);
	speex_encoder_ctl(encoder, SPEEX_GET_FRAME_SIZE, &enc_frame);
	return 1;
}

/* Encodes one frame of source into destination; returns the coded byte count, 0 on failure. */
JNIEXPORT jint JNICALL CODEC(EncoderExcuteByFrame)(JNIEnv *env, jobject self, jbyteArray source,
		jbyteArray destination)
{
	spx_int16_t pcm[640];
	jbyte out[512];
	jsize in_len, out_len;
	int i, n;
	if (encoder == NULL || source == NULL || destination == NULL)
		return 0;
	in_len = (*env)->GetArrayLength(env, source);
	if (in_len < enc_frame * 2)
		return 0;
	jbyte *in = (*env)->GetByteArrayElements(env, source, NULL);
	for (i = 0; i < enc_frame; i++)
		pcm[i] = (spx_int16_t)((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
	(*env)->ReleaseByteArrayElements(env, source, in, JNI_ABORT);
	speex_bits_reset(&enc_bits);
	speex_encode_int(encoder, pcm, &enc_bits);
	out_len = (*env)->GetArrayLength(env, destination);
	n = speex_bits_write(&enc_bits, (char *)out, out_len < (jsize)sizeof(out) ? out_len : (jsize)sizeof(out));
	(*env)->SetByteArrayRegion(env, destination, 0, n, out);
	return n;
}

JNIEXPORT jint JNICALL CODEC(DecoderFinish)(JNIEnv *env, jobject self)
{
	if (decoder == NULL)
		return 0;
	speex_decoder_destroy(decoder);
	speex_bits_destroy(&dec_bits);
	decoder = NULL;
	return 1;
}

JNIEXPORT jint JNICALL CODEC(DecoderInit)(JNIEnv *env, jobject self, jint sample_rate,
		jint sample_size, jint enhancement)
{
	spx_int32_t value = enhancement;
	CODEC(DecoderFinish)(env, self);
	decoder = speex_decoder_init(mode_for(sample_rate));
	if (decoder == NULL)
		return 0;
	speex_bits_init(&dec_bits);
	speex_decoder_ctl(decoder, SPEEX_SET_ENH, &value);
	speex_decoder_ctl(decoder, SPEEX_GET_FRAME_SIZE, &dec_frame);
	return 1;
}

/* Decodes size bytes of source into destination as PCM; returns the PCM byte count, 0 on failure. */
JNIEXPORT jint JNICALL CODEC(DecoderExcuteByFrame)(JNIEnv *env, jobject self, jbyteArray source,
		jint size, jint enhancement, jbyteArray destination)
{
	spx_int16_t pcm[640];
	jbyte out[1280];
	int i;
	if (decoder == NULL || source == NULL || destination == NULL
			|| size > (*env)->GetArrayLength(env, source)
			|| (*env)->GetArrayLength(env, destination) < dec_frame * 2)
		return 0;
	jbyte *in = (*env)->GetByteArrayElements(env, source, NULL);
	speex_bits_read_from(&dec_bits, (char *)in, size);
	(*env)->ReleaseByteArrayElements(env, source, in, JNI_ABORT);
	if (speex_decode_int(decoder, &dec_bits, pcm) != 0)
		return 0;
	for (i = 0; i < dec_frame; i++) {
		out[2 * i] = (jbyte)(pcm[i] & 0xff);
		out[2 * i + 1] = (jbyte)((pcm[i] >> 8) & 0xff);
	}
	(*env)->SetByteArrayRegion(env, destination, 0, dec_frame * 2, out);
	return dec_frame * 2;
}
