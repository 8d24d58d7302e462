/*
 * Exercises the voice recorder against the stub server and the host's tone-fed microphone. The
 * first test walks the engine through the DIF handshake by hand, records for about a second, and
 * checks from the server's report that frames went out at the narrowband size. The other two check
 * that a recording which cannot go on, or whose output file cannot be opened, leaves the shared
 * recorder's microphone released, read by reflection through microphone().
 */
package com.ixsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsatec.AppHost;
import com.ixsatec.network.NetworkASR;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
	@ClassRule
	public static final AppHost.Stub narrowband = new AppHost.Stub("sampling_rate=8");

	@Test
	public void voiceAt8kHzGoesOutAsNarrowbandFrames() throws Exception {
		AppHost host = new AppHost();
		NetworkASR asr = NetworkASR.createInstance(host.app);
		asr.NetworkASR_Create();
		asr.NetworkASR_Initialize();
		asr.NetworkASR_SetInfomation("id", "model", 1, 1, 1, 0, "0", "0", "127.0.0.1", narrowband.port);
		assertEquals(1, asr.NetworkASR_ConnectDIF());
		asr.NetworkASR_SendRequestToDIF();
		asr.NetworkASR_RecvNetworkHeaderToDIF();
		assertEquals(1, asr.NetworkASR_RecvResponseBodyFromDIF());
		assertEquals(8, asr.NetworkASR_getSamplingRate());
		VoiceRecorder recorder = VoiceRecorder.createInstance();
		recorder.setNetworkASR(asr, host.app, host.handler);
		// With an engine and a handler set, the start returns 1, and MESSAGE_READY_OK then marks
		// the recorder as streaming.
		assertEquals(1, recorder.VoiceRecordStart(null, host.handler, false));
		host.waitFor(NetworkASR.MESSAGE_READY_OK, 10000);
		Thread.sleep(1000);
		recorder.VoiceRecordStop();
		asr.NetworkASR_RecordComplete();
		host.waitFor(NetworkASR.MESSAGE_SUCCESS_RECOGNIZE, 10000);
		recorder.VoiceTaskStop();
		// the stand-in tells the 20 ms frames and bytes it got; a narrowband frame at quality 8 is 38 bytes
		Matcher heard = Pattern.compile("음성 (\\d+)ms (\\d+)바이트").matcher(asr.ResultAnalysys().get(0));
		assertTrue(heard.matches());
		// The report gives total milliseconds and bytes, and milliseconds / 20 is the frame count.
		// For example, 1000 ms is 50 frames, and 1900 bytes / 50 = 38 bytes a frame.
		assertEquals(38, Integer.parseInt(heard.group(2)) / (Integer.parseInt(heard.group(1)) / 20));
		asr.NetworkASR_Destroy();
	}

	/** The AudioRecord the shared recorder holds, null when it has let the microphone go. */
	static Object microphone() throws Exception {
		// Reads the static mcWaveRecord of VoiceRecorder, then that object's mcAudioRecord field.
		return AppHost.get(AppHost.get(VoiceRecorder.class, "mcWaveRecord"), "mcAudioRecord");
	}

	/** Waits for a started recording to end by itself, letting the microphone go. */
	static void assertEnds() throws Exception {
		// Polls up to 50 times at 100 ms, about 5 s, before the final assertion.
		for (int i = 0; i < 50 && microphone() != null; i++)
			Thread.sleep(100);
		assertNull(microphone());
	}

	@Test
	public void recordingsThatCannotRunEndAtOnce() throws Exception {
		AppHost host = new AppHost();
		VoiceRecorder recorder = VoiceRecorder.createInstance();
		recorder.setNetworkASR(null, host.app, host.handler); // no engine yet
		// Even with no engine the start reports 1, so whether the recording ends can only be seen
		// by the microphone being let go.
		assertEquals(1, recorder.startVoiceRecord(null, host.handler, false));
		assertEnds();
		recorder.setNetworkASR(NetworkASR.createInstance(host.app), host.app, host.handler);
		// The last argument selects the file test, and with no test file present the recording
		// must likewise end by itself.
		assertEquals(1, recorder.startVoiceRecord(null, host.handler, true)); // file test, no test file
		assertEnds();
	}

	@Test
	public void anOutputFileThatCannotBeMadeLeavesNoMicrophoneOpen() throws Exception {
		AppHost host = new AppHost();
		NetworkASR asr = NetworkASR.createInstance(host.app);
		asr.NetworkASR_Create();
		VoiceRecorder recorder = VoiceRecorder.createInstance();
		recorder.setNetworkASR(asr, host.app, host.handler);
		// A path in a missing folder makes both start methods return 0, and after each the
		// microphone must already be released.
		assertEquals(0, recorder.startVoiceRecord("/no/such/folder/voice.pcm", host.handler, false));
		assertNull(microphone());
		assertEquals(0, recorder.VoiceRecordStart("/no/such/folder/voice.pcm", host.handler, false));
		assertNull(microphone());
	}
}
