package com.ixsatec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * What the host does for the library in a test: grants the permissions an app holds, feeds the
 * microphone a 440 Hz tone at real-time pace, idles the main looper for the Handler, and starts the
 * stand-in server of stubs/.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Integer> messages = new ArrayList<>();
	/** Bytes the microphone has given; Robolectric asks the provider anew for each read. */
	long sent = 0;
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	public AppHost() {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION);
		long start = System.nanoTime();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				long due = start + (sent + n) * 1_000_000_000L / 32000;
				try {
					Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i + 1 < n; i += 2) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (sent / 2 + i / 2) / 16000.0));
					b[off + i] = (byte) v;
					b[off + i + 1] = (byte) (v >> 8);
				}
				sent += n;
				return n;
			}
		});
	}

	/** Idles the main looper until message what arrives; fails after timeoutMs. */
	public void waitFor(int what, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!messages.contains(what) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("message " + what + " not received, got " + messages, messages.contains(what));
	}

	/** Sets a field that initialize() would have set, for a run that begins behind the key check. */
	public static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** A field's value; a static one when target is a Class. */
	public static Object get(Object target, String name) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The stand-in of stubs/ on a free port, for a test class's @ClassRule; difFields as FIELD=VALUE. */
	public static class Stub extends ExternalResource {
		public int port;
		Process process;
		final String[] difFields;

		public Stub(String... difFields) {
			this.difFields = difFields;
		}

		@Override
		protected void before() throws Exception {
			port = freePort();
			String script = System.getProperty("stub.server", new File("stubs/asr_server.py").getAbsolutePath());
			List<String> command = new ArrayList<>(List.of("python3", script, String.valueOf(port)));
			command.addAll(List.of(difFields));
			process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			new BufferedReader(new InputStreamReader(process.getInputStream())).readLine(); // it listens
		}

		@Override
		protected void after() {
			process.destroy();
		}
	}

	/** An address book of rows {name, number, type, contact id}, served as the contacts provider. */
	public static void addressBook(Object[]... rows) {
		Contacts.rows = rows;
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
	}

	public static class Contacts extends ContentProvider {
		static Object[][] rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(
					new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.CONTACT_ID });
			for (Object[] row : rows)
				cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
