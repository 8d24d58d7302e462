/*
 * Drives NetworkASR's protocol one call at a time against in-test sockets and the stub server.
 * Every message on both links is framed as a 4-byte id, a 4-byte length and a body: frame() builds
 * one and readBody() reads one. analyse() plays both servers on one listening socket and needs the
 * engine calls in handshake order: DIF connect, request, header, body, ASRF connect, audio, record
 * complete, sends, then the result header and body. The other tests cover the session and media
 * tasks, the VOD XML parser, autocomplete and device facts. Because the engine is one shared
 * instance, it is destroyed after each test.
 */
package com.ixsatec.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.ixsatec.AppHost;
import com.ixsatec.contact.AutoCompleteList;
import com.ixsatec.task.AsrMediaTask;
import com.ixsatec.task.SessionTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkASRTest {
	@ClassRule
	public static final AppHost.Stub stub = new AppHost.Stub();

	/** The engine instance is shared and keeps its first context: each test starts anew. */
	@After
	public void destroyEngine() {
		NetworkASR.createInstance(null).NetworkASR_Destroy();
	}

	static byte[] readBody(DataInputStream in) throws Exception {
		// The frame id is read and dropped; callers only need the body.
		in.readInt();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return body;
	}

	/** Runs one recognition through the engine against a server that answers with resultText. */
	static ArrayList<String> analyse(String resultText) throws Exception {
		// Loopback only, with a backlog of 5. The same socket accepts the DIF link and then,
		// through the route answer, the ASRF link.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket dif = server.accept()) {
					readBody(new DataInputStream(dif.getInputStream()));
					// Key=value lines whose asrf_port points back at this socket, so the engine's
					// ASRF connect lands on the second accept.
					byte[] answer = ("asrf_host=127.0.0.1\nasrf_port=" + server.getLocalPort() + "\n").getBytes();
					new DataOutputStream(dif.getOutputStream()).write(frame(NetworkASR.CA_SVCRTE_RSP, answer));
					try (Socket asrf = server.accept()) {
						// Drains voice frames until one whose body begins with 'E', which this
						// server takes as the end of the stream.
						while (readBody(new DataInputStream(asrf.getInputStream()))[0] != 'E')
							;
						// The result text is KSC5601-encoded and placed after two zero bytes of
						// prefix in the body.
						byte[] text = resultText.getBytes("KSC5601"), body = new byte[text.length + 2];
						System.arraycopy(text, 0, body, 2, text.length);
						new DataOutputStream(asrf.getOutputStream()).write(frame(NetworkASR.CA_MEDIA_STREAM_RPT, body));
					}
				} catch (Exception e) {
					// Server-side errors are only printed, so they show up as failed engine-side
					// assertions.
					e.printStackTrace();
				}
			}).start();
			NetworkASR asr = NetworkASR.createInstance(new AppHost().app);
			asr.NetworkASR_Create();
			asr.NetworkASR_Initialize();
			asr.NetworkASR_SetInfomation("id", "model", 1, 1, 1, 0, "0", "0", "127.0.0.1", server.getLocalPort());
			assertEquals(1, asr.NetworkASR_ConnectDIF());
			assertTrue(asr.NetworkASR_SendRequestToDIF() > 0);
			assertEquals(NetworkASR.CA_SVCRTE_RSP, asr.NetworkASR_RecvNetworkHeaderToDIF());
			assertEquals(1, asr.NetworkASR_RecvResponseBodyFromDIF());
			assertEquals(1, asr.NetworkASR_ConnectASRF());
			// 70 zero bytes are queued and recording is marked complete. The assertions then
			// expect the first send to return 1 and the second to return 2.
			asr.NetworkASR_PutBuffer(new byte[70], 70);
			asr.NetworkASR_RecordComplete();
			assertEquals(1, asr.NetworkASR_SendStreamVoiceDataASRF(1));
			assertEquals(2, asr.NetworkASR_SendStreamVoiceDataASRF(1));
			assertEquals(NetworkASR.CA_MEDIA_STREAM_RPT, asr.NetworkASR_RecvNetworkHeaderToASRF());
			assertEquals(1, asr.NetworkASR_RecvAsrResultBodyFromASRF());
			asr.NetworkASR_CloseASRF();
			asr.NetworkASR_CloseDIF();
			return asr.ResultAnalysys();
		}
	}

	/**
	 * DataOutputStream writes both ints big-endian. A 3-byte body, for example, makes an 11-byte
	 * frame.
	 */
	static byte[] frame(int id, byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(id);
		data.writeInt(body.length);
		data.write(body);
		return out.toByteArray();
	}

	@Test
	public void resultAnalysysReadsTheNBestWordsAndRejectsBrokenResults() throws Exception {
		// Each NBEST_nn joins its COUNT words into one string, so 서울 and 역 give 서울역. NBEST gives
		// the number of results.
		ArrayList<String> words = analyse("<RETURN>SUCC</RETURN><NBEST>2</NBEST>"
				+ "<NBEST_01><COUNT>2</COUNT><WORD_01>서울</WORD_01><WORD_02>역</WORD_02></NBEST_01>"
				+ "<NBEST_02><COUNT>1</COUNT><WORD_01>수원</WORD_01></NBEST_02>");
		assertEquals(2, words.size());
		assertEquals("서울역", words.get(0));
		assertEquals("수원", words.get(1));
		// Null is expected for FAIL, for a missing COUNT, and for a COUNT larger than the words
		// given (2 declared, 1 present).
		assertNull(analyse("<RETURN>FAIL</RETURN>"));
		assertNull(analyse("<RETURN>SUCC</RETURN><NBEST>1</NBEST><NBEST_01><WORD_01>서울</WORD_01></NBEST_01>"));
		assertNull(analyse("<RETURN>SUCC</RETURN><NBEST>1</NBEST><NBEST_01><COUNT>2</COUNT><WORD_01>서울</WORD_01></NBEST_01>"));
	}

	@Test
	public void sessionTaskEndsTheSessionWhenTheDifLinkClosesOrStaysSilent() throws Exception {
		AppHost host = new AppHost();
		NetworkASR asr = NetworkASR.createInstance(host.app);
		asr.NetworkASR_Create();
		try (ServerSocket dif = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			asr.NetworkASR_SetInfomation("id", "model", 1, 1, 1, 0, "0", "0", "127.0.0.1", dif.getLocalPort());
			assertEquals(1, asr.NetworkASR_ConnectDIF());
			// The peer closes at once, so SessionTask sees the link close and sets FAILURE_STATUS.
			// On the second connect the peer stays open and silent, so the task runs until the
			// time-out.
			dif.accept().close();
			new SessionTask(asr, host.handler, null).run();
			assertEquals(NetworkASR.FAILURE_STATUS, asr.NetworkASR_GetStatus());
			assertEquals(1, asr.NetworkASR_ConnectDIF());
			try (Socket silent = dif.accept()) {
				new SessionTask(asr, host.handler, null).run(); // waits out the engine's 30 s time-out
				// By now run() has returned, and waitFor only has to idle the looper to deliver
				// the message the task posted.
				host.waitFor(NetworkASR.MESSAGE_SESSION_TIMEOUT, 1000);
				assertEquals(NetworkASR.TIMEOUT_STATUS, asr.NetworkASR_GetStatus());
			}
		}
	}

	@Test
	public void asrMediaTaskWithoutAHandlerStopsQuietly() throws Exception {
		NetworkASR asr = NetworkASR.createInstance(new AppHost().app);
		asr.NetworkASR_Create();
		asr.NetworkASR_SetInfomation("id", "model", 1, 1, 1, 0, "0", "0", "127.0.0.1", stub.port);
		assertEquals(1, asr.NetworkASR_ConnectDIF());
		asr.NetworkASR_SendRequestToDIF();
		assertEquals(NetworkASR.CA_SVCRTE_RSP, asr.NetworkASR_RecvNetworkHeaderToDIF());
		assertEquals(1, asr.NetworkASR_RecvResponseBodyFromDIF());
		// No handler and no third argument. Because TimerStop comes before run, the task still
		// connects the ASRF but reads no result.
		AsrMediaTask task = new AsrMediaTask(asr, null, null);
		task.TimerStop(); // stopped before the results are read
		task.run();
		assertTrue(asr.isASRFConnected());
		asr.NetworkASR_SessionComplete();
	}

	@Test
	public void xmlParserFetchesTheItemsOfAWord() throws Exception {
		// SEARCHNAME is replaced with the word. The assertions expect two items echoing it, one in
		// the title and one in the semantic field, and also for a word with a space.
		String url = "http://127.0.0.1:" + stub.port + "/search?word=SEARCHNAME";
		for (String word : new String[] { "드라마", "영화 음악" }) {
			ArrayList<AutoCompleteList> items = NetworkASR.XmlParser(url, word, 1);
			assertEquals(2, items.size());
			assertEquals(word, items.get(0).btitle);
			assertEquals(word, items.get(1).bsemantic);
		}
		// With nothing listening on a free port the parser must give an empty list rather than
		// throw.
		assertEquals(0, NetworkASR.XmlParser("http://127.0.0.1:" + AppHost.freePort() + "/?q=SEARCHNAME", "드라마", 1).size());
	}

	@Test
	public void xmlParserFillsEveryFieldOfEachItem() {
		// The tags are in the same order as the fields on 612, so each field of item N must read
		// TAG+N, e.g. TITLE2 for the second title.
		String[] tags = { "CATEGORY_ID", "SERIES_YN", "CONST_ID", "NEW_HOT", "TITLE", "SEMANTIC", "HD_SD",
				"CATEGORY_NAME", "CATEGORY_BUY_TYPE", "CATEGORY_PULLNAME", "WON_YN" };
		StringBuilder xml = new StringBuilder("<VOD_LIST>");
		for (int item = 1; item <= 2; item++) {
			xml.append("<VOD_ITEM>");
			for (String tag : tags)
				xml.append('<').append(tag).append('>').append(tag).append(item).append("</").append(tag).append('>');
			xml.append("</VOD_ITEM>");
		}
		// A null URL with mode 0 makes the second argument the XML itself.
		ArrayList<AutoCompleteList> items = NetworkASR.XmlParser(null, xml.append("</VOD_LIST>").toString(), 0);
		assertEquals(2, items.size());
		for (int item = 1; item <= 2; item++) {
			AutoCompleteList a = items.get(item - 1);
			String[] fields = { a.bcategoryid, a.bseriesyn, a.bconstid, a.bnewhot, a.btitle, a.bsemantic, a.bhdsd,
					a.bcategoryname, a.bcategorybuytype, a.bcategorypullname, a.bwonyn };
			for (int i = 0; i < tags.length; i++)
				assertEquals(tags[i] + item, fields[i]);
		}
	}

	@Test
	public void autoCompleteConnectPrintsThePageOfTheSetServer() throws Exception {
		// The autocomplete address is read from this property. System.out is swapped to capture
		// the printed page and put back in finally.
		System.setProperty("networkasr.autocomplete.url", "http://127.0.0.1:" + stub.port + "/~demo/index.php?uquery=");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			NetworkASR.createInstance(new AppHost().app).AutoComleteConnect();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("<TITLE>RAIN 2</TITLE>"));
	}

	@Test
	public void deviceAndNetworkFacts() throws Exception {
		AppHost host = new AppHost();
		// A shadowed device id and GPS fix. The 15-digit id plus PKCS5 padding fills one 16-byte
		// AES block, hence 32 hex digits.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("350000000000001");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5);
		here.setLongitude(127.0);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		NetworkASR asr = NetworkASR.createInstance(host.app);
		asr.getDeviceModelNameID();
		String id = asr.getDeviceID();
		assertTrue(id.matches("[0-9A-F]{32}"));
		assertEquals(id, SimpleCrypto.encrypt("YOUR_MASTER_PASSWORD", "350000000000001"));
		assertNotEquals(id, SimpleCrypto.encrypt("YOUR_MASTER_PASSWORD", "350000000000002"));
		asr.getGPSInfo();
		assertEquals(37.5, asr.getgetGPSInfoLatitude(), 1e-9);
		assertEquals(127.0, asr.getgetGPSInfoLongitude(), 1e-9);
		asr.getNetworkStateCheck();
		assertTrue(asr.getNetworkMobileCheck());
		assertEquals("127.0.0.1", asr.URLlookup("127.0.0.1"));
		// .invalid is a reserved name that never resolves, so the lookup must give null.
		assertNull(asr.URLlookup("no-such-host.invalid"));
	}
}
