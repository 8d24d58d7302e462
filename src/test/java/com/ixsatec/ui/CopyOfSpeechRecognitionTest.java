/*
 * Runs CopyOfSpeechRecognition through a name recognition against the stub with a one-entry
 * address book. It also checks that destroy after a refused key leaves it not running.
 * initialize() returns false at the key check, so the fields it would set are filled in by
 * reflection before startRecognition.
 */
package com.ixsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.AppHost;
import com.ixsatec.network.NetworkASR;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CopyOfSpeechRecognitionTest {
	@ClassRule
	public static final AppHost.Stub stub = new AppHost.Stub();

	@Test
	public void theTwinRecognisesTheAddressBookNames() throws Exception {
		AppHost host = new AppHost();
		AppHost.addressBook(new Object[] { "이영희", "010-1111", 2, 1 });
		CopyOfSpeechRecognition recognition = new CopyOfSpeechRecognition();
		// Media type 2 is name recognition, and false marks the refused key.
		assertFalse(recognition.initialize(host.app, "0000000000", 2, host.handler, "127.0.0.1", stub.port));
		recognition.checkRetry();
		AppHost.set(recognition, "mIpAddress", "127.0.0.1");
		AppHost.set(recognition, "mPort", stub.port);
		AppHost.set(recognition, "mMediaType", 2);
		AppHost.set(recognition, "mServiceType", 1);
		assertTrue(recognition.startRecognition());
		host.waitFor(NetworkASR.MESSAGE_READY_OK, 10000);
		// Stops at once without speaking: the result is expected to be exactly the one
		// address-book name.
		recognition.stopVoiceRecordComplete();
		host.waitFor(NetworkASR.MESSAGE_SUCCESS_RECOGNIZE, 10000);
		assertEquals(Arrays.asList("이영희"), recognition.getResultArray());
		recognition.stopVoiceRecordCloseServer();
	}

	@Test
	public void destroyAfterARefusedKeyEndsQuietly() {
		AppHost host = new AppHost();
		CopyOfSpeechRecognition recognition = new CopyOfSpeechRecognition();
		assertFalse(recognition.initialize(host.app, "0000000000", 1, host.handler, "127.0.0.1", stub.port));
		recognition.destroy();
		// After destroy, checkSR must report false even though recognition never started.
		assertFalse(recognition.checkSR());
	}
}
