package cn.solvodor.indroidsync.contactsms.sms2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.Telephony.Sms;

import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.SmsProviderStandIn;
import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class Sms2Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private Watch watch;

	/**
	 * Takes alternating keys and values; an odd count throws on keyValues[i + 1]. For example
	 * projo("tag", "x", "watch_id", 77) holds two entries.
	 */
	private static Projo projo(Object... keyValues) {
		Projo p = new DefaultProjo();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.put((String) keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	/**
	 * Stores an inbox row and returns the id from the last path segment of the returned URI.
	 */
	private long sms(String address, int thread) {
		ContentValues v = new ContentValues();
		v.put(Sms.ADDRESS, address);
		v.put(Sms.THREAD_ID, thread);
		v.put(Sms.BODY, "hi from " + address);
		v.put(Sms.DATE, 1000L);
		v.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
		return Long.parseLong(app.getContentResolver().insert(Sms.CONTENT_URI, v)
				.getLastPathSegment());
	}

	/** "_id:read" of each stored SMS, by id. */
	private String stored() {
		StringBuilder s = new StringBuilder();
		try (Cursor c = app.getContentResolver().query(Sms.CONTENT_URI,
				new String[] { Sms._ID, Sms.READ }, null, null, Sms._ID)) {
			while (c.moveToNext()) {
				s.append(c.getLong(0)).append(':').append(c.getInt(1)).append(' ');
			}
		}
		return s.toString().trim();
	}

	/**
	 * A count of 1 means a row pairs that phone id with that watch id.
	 */
	private int mapped(long phoneId, int watchId) {
		try (Cursor c = SmsSyncDatabaseHelper.getInstance(app).getReadableDatabase().query(
				"sms_sync", null, "phone_id=? AND watch_id=?",
				new String[] { "" + phoneId, "" + watchId }, null, null, null)) {
			return c.getCount();
		}
	}

	private List<Intent> of(String action) {
		List<Intent> l = new ArrayList<>();
		for (Intent i : received) {
			if (action.equals(i.getAction())) {
				l.add(i);
			}
		}
		return l;
	}

	/** Sends one list and waits until the transaction's thread handled it and what came before. */
	private void sendAndDrain(Projo... projos) {
		watch.send("SMS2", projos);
		// Counted before the marker is sent, so one more broadcast means this marker's answer.
		int before = of("sms_want_datas_action").size();
		watch.send("SMS2", projo("tag", "sms_want_new_datas"));
		Watch.until(() -> of("sms_want_datas_action").size() == before + 1);
	}

	private Projo insert(int phoneId, String body) {
		// The pdu is a single two-byte array, which the test reads back from the first PDU
		// broadcast.
		return projo("tag", "sms_insert_tag", "phone_id", phoneId, "pdu",
				new byte[][] { { 1, 2 } }, "errorcode", 0, "read", 1, "date", "2000",
				"address", "555", "body", body, "type", 1, "threadid", "7", "status", "-1",
				"data_send", "1990", "send", "0");
	}

	@Test
	public void watchListsReachTheSmsStores() {
		Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
		IntentFilter filter = new IntentFilter("sms_want_datas_action");
		filter.addAction(Pdu.SMS_PDU_ACTION);
		filter.addAction("sms_show_processbar_action");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_EXPORTED);
		// Two messages from 111 in thread 1 and one from 222 in thread 2, all unread.
		long a1 = sms("111", 1), a2 = sms("111", 1), b = sms("222", 2);
		watch = Watch.connect();

		// an empty list does nothing (and does not fail); the want-new-datas request is broadcast
		sendAndDrain();
		// The only broadcast recorded is the marker's answer, so the empty list broadcast nothing.
		assertEquals(1, received.size());

		// Maps phone id a1 to watch id 77 so a delete by 77 can find it.
		watch.send("SMS2", projo("tag", "response_phone", "phone_id", (int) a1, "watch_id", 77));
		Watch.until(() -> mapped(a1, 77) == 1);
		// a watch id with no mapping deletes nothing
		sendAndDrain(projo("tag", "watch_delete_sms_action", "watch_id", 99));
		// The unmapped id 99 left all three rows, and their read flags, unchanged.
		assertEquals(a1 + ":0 " + a2 + ":0 " + b + ":0", stored());
		watch.send("SMS2", projo("tag", "watch_delete_sms_action", "watch_id", 77));
		Watch.until(() -> stored().equals(a2 + ":0 " + b + ":0"));

		watch.send("SMS2", projo("tag", "send_read", "address", "111"));
		// send_read by address marks the remaining 111 message read and leaves 222 alone.
		Watch.until(() -> stored().equals(a2 + ":1 " + b + ":0"));

		// Cleared so the counts below cover only the insert list.
		received.clear();
		watch.send("SMS2", insert(40, "first"), insert(41, "second"));
		// Two progress broadcasts for the two messages plus one closing broadcast.
		Watch.until(() -> of("sms_show_processbar_action").size() == 3);
		List<Intent> pdus = of(Pdu.SMS_PDU_ACTION);
		assertEquals(3, pdus.size());
		assertEquals(40, pdus.get(0).getIntExtra("phone_id", 0));
		assertEquals("first", pdus.get(0).getStringExtra("body"));
		assertEquals("555", pdus.get(0).getStringExtra("address"));
		assertEquals(2000L, pdus.get(0).getLongExtra("date", 0));
		assertArrayEquals(new byte[] { 1, 2 },
				((byte[][]) pdus.get(0).getSerializableExtra("pdu"))[0]);
		assertEquals("second", pdus.get(1).getStringExtra("body"));
		// After the two messages a third PDU broadcast carries phone_id -1 and no body.
		assertEquals(-1, pdus.get(2).getIntExtra("phone_id", 0));
		assertEquals(null, pdus.get(2).getStringExtra("body"));
		StringBuilder progress = new StringBuilder();
		for (Intent i : of("sms_show_processbar_action")) {
			progress.append(i.getIntExtra("totle_size", 0)).append('/')
					.append(i.getIntExtra("now_size", 0)).append(i.getStringExtra("tag")).append(' ');
		}
		// The closing broadcast has -1 for both counts and an empty tag; a null tag would have
		// appended "null".
		assertEquals("2/0insert_watch_tag 2/1insert_watch_tag -1/-1 ", progress.toString());
	}
}
