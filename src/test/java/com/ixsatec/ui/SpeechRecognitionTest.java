/*
 * Each test builds a SpeechRecognition behind the key check, then starts it and waits for
 * MESSAGE_READY_OK. It lets the tone play for a set time, stops with stopVoiceRecordComplete, and
 * waits for the success message. host and recognition are fields so that the @After method can
 * destroy whichever recognition the test made.
 */
package com.ixsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.AppHost;
import com.ixsatec.network.NetworkASR;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
	@ClassRule
	public static final AppHost.Stub stub = new AppHost.Stub();
	AppHost host;
	SpeechRecognition recognition;

	/** Begins behind the service-key check, then sets what initialize() would have set. */
	SpeechRecognition behindKeyCheck(int serverPort, int mediaType, int serviceType) throws Exception {
		host = new AppHost();
		recognition = new SpeechRecognition();
		// The media type is 1 for voice or 2 for names. The service type is 1, or 3 to also fetch
		// VOD items for the result.
		assertFalse(recognition.initialize(host.app, "0000000000", mediaType, host.handler, "127.0.0.1", serverPort));
		recognition.checkRetry();
		AppHost.set(recognition, "mIpAddress", "127.0.0.1");
		AppHost.set(recognition, "mPort", serverPort);
		AppHost.set(recognition, "mMediaType", mediaType);
		AppHost.set(recognition, "mServiceType", serviceType);
		return recognition;
	}

	/** Starts a recognition, speaks for speakMs once it is ready, and waits for its result. */
	void recognise(long speakMs) throws Exception {
		assertTrue(recognition.startRecognition());
		host.waitFor(NetworkASR.MESSAGE_READY_OK, 10000);
		Thread.sleep(speakMs);
		recognition.stopVoiceRecordComplete();
		host.waitFor(NetworkASR.MESSAGE_SUCCESS_RECOGNIZE, 10000);
	}

	@After
	public void destroy() {
		if (recognition != null)
			recognition.destroy();
	}

	@Test
	public void recognisesTheVoiceSpokenUntilStopped() throws Exception {
		behindKeyCheck(stub.port, 1, 1);
		// Two seconds of tone should give a single result, the server's report on the voice it
		// got, with a normal status.
		recognise(2000);
		assertTrue(host.messages.contains(NetworkASR.MESSAGE_START_RECORD));
		assertTrue(host.messages.contains(NetworkASR.MESSAGE_START_RECOGNIZE));
		ArrayList<String> result = recognition.getResultArray();
		assertEquals(1, result.size());
		assertTrue(result.get(0), result.get(0).startsWith("음성 "));
		assertTrue(recognition.checkNormalResult());
		assertEquals(NetworkASR.OK_RECOG_STATUS, recognition.getStatus());
		// Service type 1 brings no external exchange; 780 shows that type 3 does.
		assertFalse(recognition.checkExternalExchangeDevice());
	}

	@Test
	public void serviceType3BringsTheVodItemsOfTheResult() throws Exception {
		behindKeyCheck(stub.port, 1, 3);
		recognise(500);
		String word = recognition.getResultArray().get(0);
		assertTrue(recognition.checkExternalExchangeDevice());
		// The exchange result is EUC-KR XML, and parsed as XML text (mode 0) its first title must
		// equal the recognised word.
		String xml = new String(recognition.getExternalExchangeResult(), "EUC-KR");
		assertEquals(word, NetworkASR.XmlParser(recognition.getExternalExchangeURL(), xml, 0).get(0).btitle);
	}

	@Test
	public void noServerListeningGives101() throws Exception {
		// On a free port nothing listens: startRecognition still returns true, and the failure
		// arrives later as MESSAGE_CONNECT_CANNOT.
		behindKeyCheck(AppHost.freePort(), 1, 1);
		assertTrue(recognition.startRecognition());
		host.waitFor(NetworkASR.MESSAGE_CONNECT_CANNOT, 5000);
	}

	@Test
	public void nameRecognitionSendsTheHangulNamesOfTheAddressBook() throws Exception {
		behindKeyCheck(stub.port, 2, 1);
		AppHost.addressBook(new Object[] { "홍길동", "010-1111", 2, 1 }, new Object[] { "John", "010-2222", 2, 2 },
				new Object[] { "김철수", "010-3333", 2, 3 });
		recognise(0);
		// Only Hangul names reach the result, in address-book order, so "John" is dropped.
		assertEquals(Arrays.asList("홍길동", "김철수"), recognition.getResultArray());
	}

	@Test
	public void nameRecognitionWithAnEmptyAddressBookDoesNotStart() throws Exception {
		behindKeyCheck(stub.port, 2, 1);
		AppHost.addressBook();
		// With no names to send, the recognition must refuse to start.
		assertFalse(recognition.startRecognition());
	}
}
