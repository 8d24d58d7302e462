package com.example.speechdemo;

import com.ixsatec.AppHost;
import com.ixsatec.network.NetworkASR;
import com.ixsatec.ui.SpeechRecognition;
import com.ixsatec.ui.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library used as an app uses it, with Robolectric as the Android host and the stand-in of
 * stubs/ as the server (its port in the system property stub.port). AppHost does the host's part:
 * permissions, a microphone that hears a tone, and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechDemo {
	@Test
	public void run() throws Exception {
		int port = Integer.parseInt(System.getProperty("stub.port", "9000"));
		AppHost host = new AppHost();

		// Without a valid service key initialize() stops at the key check; the run goes on
		// behind it, setting what initialize() would have set.
		SpeechRecognition recognition = new SpeechRecognition();
		recognition.initialize(host.app, "0000000000", 1, host.handler, "127.0.0.1", port);
		recognition.checkRetry();
		AppHost.set(recognition, "mIpAddress", "127.0.0.1");
		AppHost.set(recognition, "mPort", port);
		AppHost.set(recognition, "mMediaType", 1);
		AppHost.set(recognition, "mServiceType", 1);
		recognition.startRecognition();
		host.waitFor(NetworkASR.MESSAGE_READY_OK, 10000);
		Thread.sleep(1500); // the user speaks
		recognition.stopVoiceRecordComplete();
		host.waitFor(NetworkASR.MESSAGE_SUCCESS_RECOGNIZE, 10000);
		System.out.println("recognised: " + recognition.getResultArray());
		recognition.destroy();

		host.messages.clear();
		TextToSpeech tts = new TextToSpeech();
		tts.initialize(host.app, "안녕하세요, 반갑습니다", host.handler, "127.0.0.1", port);
		tts.startPlay();
		host.waitFor(NetworkASR.TTS_PLAY_COMPLETE, 20000);
		System.out.println("text to speech messages: " + host.messages);
		tts.closeTTS();
	}
}
