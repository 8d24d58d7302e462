/*
 * Checks that a codec round trip keeps a 440 Hz tone's loudness: ten 320-sample frames of 16-bit
 * little-endian sine are encoded and decoded, then the RMS values are compared within 25 percent.
 */
package com.talsalio.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeexCodecTest {
	static double rms(byte[] pcm) {
		double sum = 0;
		for (int i = 0; i < pcm.length; i += 2) {
			// Masking the low byte stops sign extension, so only the high byte carries the sign.
			short v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += v * (double) v;
		}
		// An empty array gives NaN here, from 0.0 divided by 0.
		return Math.sqrt(sum / (pcm.length / 2));
	}

	@Test
	public void framesComeBackAsSoundCloseToTheInput() {
		SpeexCodec codec = new SpeexCodec();
		assertEquals(1, codec.SpeexCodec_EncoderInit(16000, 8, 320, 0, 3));
		assertEquals(1, codec.SpeexCodec_DecoderInit(16000, 320, 1));
		byte[] frame = new byte[640], coded = new byte[640], decoded = new byte[640];
		for (int n = 0; n < 10; n++) {
			for (int i = 0; i < 320; i++) {
				// The n*320+i index keeps the phase continuous, so frame 1 starts at sample 320.
				short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * 320 + i) / 16000.0));
				frame[2 * i] = (byte) v;
				frame[2 * i + 1] = (byte) (v >> 8);
			}
			int size = codec.SpeexCodec_EncoderExcuteByFrame(frame, coded);
			assertTrue(size > 0 && size <= 70);
			assertEquals(640, codec.SpeexCodec_DecoderExcuteByFrame(coded, size, 0, decoded));
		}
		// Only the last frame is compared, since each iteration overwrites frame and decoded.
		assertEquals(rms(frame), rms(decoded), rms(frame) * 0.25);
		codec.SpeexCodec_EncoderFinish();
		codec.SpeexCodec_DecoderFinish();
	}
}
