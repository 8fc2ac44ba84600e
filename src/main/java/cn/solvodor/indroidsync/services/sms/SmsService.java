/*
 * A bound service whose binder answers from Android's SMS provider. Every call queries the
 * provider anew, newest first. Message calls map rows to Message objects, and thread calls fold
 * all rows into one Thread per thread id. page then cuts the requested window out of the full
 * list.
 */
package cn.solvodor.indroidsync.services.sms;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lets other apps read the SMS threads and messages of Android's SMS provider through
 * ISmsService. Threads are the messages grouped by their thread id.
 */
public class SmsService extends Service {

	/**
	 * Column order matters, because the readers below fetch by position, from 0 for _ID through 9
	 * for READ.
	 */
	private static final String[] MESSAGE_PROJECTION = { Telephony.Sms._ID,
			Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.DATE,
			Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.STATUS,
			Telephony.Sms.ERROR_CODE, Telephony.Sms.LOCKED, Telephony.Sms.READ };

	private final ISmsService.Stub mBinder = new ISmsService.Stub() {
		@Override
		public int get(String name) {
			// Counts by building the full list; a name that matches neither table gives 0.
			if (Sms.THREAD_TABLE.equals(name)) {
				return threads().size();
			} else if (Sms.MESSAGE_TABLE.equals(name)) {
				return messages(null).size();
			}
			return 0;
		}

		@Override
		public Thread[] getThreads(int position, int len) {
			return page(threads(), position, len).toArray(new Thread[0]);
		}

		@Override
		public Message[] getMessages(int thread_id, int position, int len) {
			return page(messages(thread_id), position, len).toArray(new Message[0]);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private static <T> List<T> page(List<T> all, int position, int len) {
		// Example: 10 items, position 8 and len 5 give from 8 and to 10, so two items; a negative
		// position starts at 0, and a negative len gives none.
		int from = Math.max(0, Math.min(position, all.size()));
		int to = Math.max(from, Math.min(all.size(), from + Math.max(0, len)));
		return all.subList(from, to);
	}

	/** The messages, newest first; those of one thread when threadId is set. */
	private List<Message> messages(Integer threadId) {
		List<Message> messages = new ArrayList<Message>();
		Cursor c = query(threadId);
		// A null cursor from the resolver gives an empty list.
		if (c == null) {
			return messages;
		}
		try {
			while (c.moveToNext()) {
				// Positions 0, 1 and 3 to 8 go to the Message: id, thread, date, body, type,
				// status, error code and locked; address and read are not passed.
				messages.add(new Message(c.getLong(0), c.getLong(1), c.getLong(3),
						c.getString(4), c.getInt(5), c.getLong(6), c.getInt(7), c.getInt(8), 0));
			}
		} finally {
			c.close();
		}
		return messages;
	}

	/** The threads, newest first, each from its messages. */
	private List<Thread> threads() {
		// LinkedHashMaps keep first-seen order, and since rows come newest first, the threads end
		// up ordered by their newest message.
		LinkedHashMap<Long, long[]> counts = new LinkedHashMap<Long, long[]>();
		LinkedHashMap<Long, Object[]> newest = new LinkedHashMap<Long, Object[]>();
		Cursor c = query(null);
		if (c == null) {
			return new ArrayList<Thread>();
		}
		try {
			while (c.moveToNext()) {
				long id = c.getLong(1);
				long[] count = counts.get(id);
				if (count == null) {
					// count, read (all read), error (any failed)
					count = new long[] { 0, 1, 0 };
					counts.put(id, count);
					// The first row of a thread is its newest, so it supplies the thread's
					// address, date and body.
					newest.put(id, new Object[] { c.getString(2), c.getLong(3), c.getString(4) });
				}
				count[0]++;
				// Example: a thread of 3 messages with one unread and none failed ends as count 3,
				// read 0 and error 0.
				if (c.getInt(9) == 0) {
					count[1] = 0;
				}
				if (c.getInt(5) == Telephony.Sms.MESSAGE_TYPE_FAILED) {
					count[2] = 1;
				}
			}
		} finally {
			c.close();
		}
		List<Thread> threads = new ArrayList<Thread>();
		for (Long id : counts.keySet()) {
			long[] count = counts.get(id);
			Object[] last = newest.get(id);
			threads.add(new Thread(id, (String) last[0], (Long) last[1], (int) count[0],
					(String) last[2], (int) count[1], (int) count[2], 0));
		}
		return threads;
	}

	private Cursor query(Integer threadId) {
		String selection = threadId == null ? null : Telephony.Sms.THREAD_ID + "=?";
		String[] args = threadId == null ? null : new String[] { String.valueOf(threadId) };
		return getContentResolver().query(Telephony.Sms.CONTENT_URI, MESSAGE_PROJECTION,
				selection, args, Telephony.Sms.DATE + " DESC");
	}
}
