/*
 * Plays texts through TextToSpeech against two stubs, the default and one started with compress=0.
 * An AudioTrack data listener adds to the played and heard fields. speak() resets them, waits for
 * TTS_PLAY_COMPLETE, checks TTS_PLAY_START came first, and closes the player. A last test checks
 * that a failed connection still releases the wake and Wi-Fi locks.
 */
package com.ixsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixsatec.AppHost;
import com.ixsatec.network.NetworkASR;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {
	@ClassRule
	public static final AppHost.Stub stub = new AppHost.Stub();
	@ClassRule
	public static final AppHost.Stub plainPcm = new AppHost.Stub("compress=0");

	/**
	 * Written by the listener on each AudioTrack write, and reset at the start of each speak().
	 */
	long played, heard;

	/** Speaks text through the stand-in on port; returns the PCM bytes the AudioTrack got. */
	long speak(AppHost host, String text, int port) throws Exception {
		played = 0;
		heard = 0;
		TextToSpeech tts = new TextToSpeech();
		assertTrue(tts.initialize(host.app, text, host.handler, "127.0.0.1", port));
		tts.startPlay();
		host.waitFor(NetworkASR.TTS_PLAY_COMPLETE, 20000);
		int start = host.messages.indexOf(NetworkASR.TTS_PLAY_START);
		// Start must be present and come before completion in the message order.
		assertTrue(host.messages.toString(), start >= 0 && start < host.messages.indexOf(NetworkASR.TTS_PLAY_COMPLETE));
		// getPlaying stays true after completion until closeTTS.
		assertTrue(tts.getPlaying());
		tts.closeTTS();
		assertFalse(tts.getPlaying());
		host.messages.clear();
		return played;
	}

	@Test
	public void speaksTextsAsLongAsTheyAre() throws Exception {
		AppHost host = new AppHost();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played += data.length);
		long shortText = speak(host, "안녕하세요", stub.port);
		long longText = speak(host, "오늘 서울의 날씨는 맑고 기온은 이십 도입니다", stub.port);
		// The short text must give over 16000 PCM bytes, and the longer one more than twice that.
		assertTrue(shortText > 16000);
		assertTrue(shortText + " < " + longText, longText > 2 * shortText);
	}

	@Test
	public void playsUncompressedVoiceAsSent() throws Exception {
		AppHost host = new AppHost();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			played += data.length;
			for (byte b : data)
				heard += b != 0 ? 1 : 0;
		});
		assertTrue(speak(host, "안녕하세요", plainPcm.port) > 16000);
		// Uncompressed voice must arrive as real sound: over 8000 nonzero bytes, not silence.
		assertTrue("nonzero bytes " + heard, heard > 8000);
	}

	@Test
	public void noServerGives101() throws Exception {
		AppHost host = new AppHost();
		TextToSpeech tts = new TextToSpeech();
		tts.initialize(host.app, "안녕하세요", host.handler, "127.0.0.1", AppHost.freePort());
		tts.startPlay();
		host.waitFor(NetworkASR.MESSAGE_CONNECT_CANNOT, 5000);
		// Index 0: the connect failure is the first message, with no play start before it.
		assertEquals(0, host.messages.indexOf(NetworkASR.MESSAGE_CONNECT_CANNOT));
		tts.destroy(); // playback never started: the locks go all the same
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}
}
