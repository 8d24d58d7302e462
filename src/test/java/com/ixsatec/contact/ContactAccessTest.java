/*
 * Checks the contact loader against rows served by AppHost's provider, and also RecogItem's Hangul
 * check, the call intent and Ping. The loader is expected to merge rows that share a name into one
 * entry, keeping each number and type in row order. It also keeps only the Hangul of a name, and
 * leaves the recognised name null when a row has none.
 */
package com.ixsatec.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixsatec.AppHost;
import com.ixsatec.network.Ping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactAccessTest {
	@Test
	public void loadsPhoneRowsMergingSameNamesAndKeepingHangul() {
		AppHost host = new AppHost();
		// Five rows become four entries. The two 홍길동 rows merge, "김 A 철수" loses its space and
		// Latin letter, "John" keeps no recognised name, and the null-name row stands alone.
		AppHost.addressBook(new Object[] { "홍길동", "010-1111", 2, 1 }, new Object[] { "홍길동", "02-2222", 1, 1 },
				new Object[] { "김 A 철수", "010-3333", 2, 2 }, new Object[] { "John", "010-4444", 2, 3 },
				new Object[] { null, "010-5555", 2, 4 });
		ContactAccess book = new ContactAccess(host.app);
		assertEquals(1, book.GetContactInfoNew());
		assertEquals(4, book.GetPhoneInfoCount());
		NameRecogInfo first = book.GetPhoneInfo(0);
		assertEquals("홍길동", first.m_RecogName);
		assertArrayEquals(new Object[] { "010-1111", "02-2222" }, first.m_PhoneNumber.toArray());
		assertArrayEquals(new Object[] { 2, 1 }, first.m_PhoneType.toArray());
		assertEquals("김철수", book.GetPhoneInfo(1).m_RecogName);
		// Index 2 is the "John" row: a name with no Hangul leaves m_RecogName null.
		assertNull(book.GetNameRecogInfo().get(2).m_RecogName);
		assertEquals("010-5555", book.GetPhoneInfo(3).m_PhoneNumber.get(0)); // a row with no name
		assertNull(book.GetPhoneInfo(3).m_RecogName);
		// After Destroy both the count and a fresh load give 0.
		book.Destroy();
		assertEquals(0, book.GetPhoneInfoCount());
		assertEquals(0, book.GetContactInfoNew());
	}

	@Test
	public void emptyOrStoppedLoadsGiveNoList() {
		AppHost host = new AppHost();
		// With no rows, the load returns 0 and the list is null rather than empty.
		AppHost.addressBook();
		ContactAccess book = new ContactAccess(host.app);
		assertEquals(0, book.GetContactInfoNew());
		assertNull(book.GetNameRecogInfo());
		AppHost.addressBook(new Object[] { "홍길동", "010-1111", 2, 1 });
		// setStop(true) makes the load return 0 even with a row present, and clearing it lets the
		// next load succeed.
		book.setStop(true);
		assertEquals(0, book.GetContactInfoNew());
		book.setStop(false);
		assertEquals(1, book.GetContactInfoNew());
		// addressBook replaces the provider's rows, and a row with an empty name still yields an
		// entry that keeps its number.
		AppHost.addressBook(new Object[] { "", "010-6666", 2, 5 }); // an empty name first
		assertEquals(1, book.GetContactInfoNew());
		assertEquals("010-6666", book.GetPhoneInfo(0).m_PhoneNumber.get(0));
	}

	@Test
	public void callStartsAPhoneCall() {
		// An Activity context, so that Robolectric records the started intent for inspection.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new ContactAccess(activity).Call("010-1111");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-1111", call.getDataString());
	}

	@Test
	public void hangulCheckTakesOnlyWholeSyllables() {
		// The second argument lets spaces through, but a Latin letter or a lone jamo still fails.
		// Code points just outside the syllable block fail too.
		assertTrue(RecogItem.HangulCheck("가힣홍", false));
		assertFalse(RecogItem.HangulCheck("홍 길동", false));
		assertTrue(RecogItem.HangulCheck("홍 길동", true));
		assertFalse(RecogItem.HangulCheck("홍John", true));
		assertFalse(RecogItem.HangulCheck("ㄱ", false)); // a jamo, not a syllable
		assertFalse(RecogItem.HangulCheck("\uabff", false)); // just below the syllable block
		assertFalse(RecogItem.HangulCheck("\ud7b0", false)); // just above it
		assertNull(RecogItem.GetHangul("\ud7b0A"));
	}

	@Test
	public void pingReportsWhetherAnAddressAnswers() throws Exception {
		AppHost host = new AppHost();
		// "127.0.0.1.5" is no valid dotted address, so its ping must report unreachable. The
		// loopback ping answers in the background and is polled for up to 5 s.
		Ping local = new Ping(host.app), malformed = new Ping(host.app);
		local.SetSessionIpaddress("127.0.0.1");
		malformed.SetSessionIpaddress("127.0.0.1.5");
		local.SessionPing();
		malformed.SessionPing();
		for (int i = 0; i < 50 && !local.isReachable(); i++)
			Thread.sleep(100);
		assertTrue(local.isReachable());
		assertFalse(malformed.isReachable());
		local.PingStop();
		malformed.PingStop();
	}
}
