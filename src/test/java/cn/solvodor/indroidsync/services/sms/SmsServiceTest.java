package cn.solvodor.indroidsync.services.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.SmsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void sms(long thread, String address, long date, String body, int read) {
		ContentValues v = new ContentValues();
		v.put(Telephony.Sms.THREAD_ID, thread);
		v.put(Telephony.Sms.ADDRESS, address);
		v.put(Telephony.Sms.DATE, date);
		v.put(Telephony.Sms.BODY, body);
		v.put(Telephony.Sms.READ, read);
		v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
		app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, v);
	}

	/** Binds as another app would: the action, resolved through the manifest to the service. */
	private IBinder bind() {
		// Robolectric then creates the resolved service and hands over its onBind binder
		System.setProperty("robolectric.bindRealServices", "true");
		// The package makes the action resolve only within this app's manifest.
		Intent intent = new Intent(Sms.SMS_SERVICE_ACTION).setPackage(app.getPackageName());
		List<IBinder> bound = new ArrayList<>();
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName n, IBinder binder) {
				bound.add(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName n) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling the main looper delivers onServiceConnected; bound.get(0) throws if no connection
		// came.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(bound.get(0));
		return bound.get(0);
	}

	/**
	 * One "id,address,date,count,snippet,read,error,attachment" group per thread, space-separated.
	 */
	private static String threads(Thread[] threads) {
		StringBuilder s = new StringBuilder();
		for (Thread t : threads) {
			s.append(t.get_id()).append(',').append(t.getAddress()).append(',')
					.append(t.getDate()).append(',').append(t.getMessage_count()).append(',')
					.append(t.getSnippet()).append(',').append(t.getRead()).append(',')
					.append(t.getError()).append(',').append(t.getHas_attachment()).append(' ');
		}
		return s.toString();
	}

	private static String messages(Message[] messages) {
		StringBuilder s = new StringBuilder();
		for (Message m : messages) {
			s.append(m.getThread_id()).append(',').append(m.getDate()).append(',')
					.append(m.getBody()).append(',').append(m.isSms()).append(' ');
		}
		return s.toString();
	}

	private static void check(ISmsService sms) throws RemoteException {
		assertEquals(2, sms.get(Sms.THREAD_TABLE));
		assertEquals(3, sms.get(Sms.MESSAGE_TABLE));
		// Thread 5 comes first with the latest date, 3000. Thread 4 has two messages, takes date
		// 2000 and snippet "second" from its newest message, and has read 0 because that message
		// is unread.
		assertEquals("5,222,3000,1,late,1,0,0 4,111,2000,2,second,0,0,0 ",
				threads(sms.getThreads(0, 10)));
		// The arguments fit an offset and a count: offset 1, count 1 gives the second thread, and
		// offset 2 is past both threads, giving none.
		assertEquals("4,111,2000,2,second,0,0,0 ", threads(sms.getThreads(1, 1)));
		// Thread 4's messages come newest first, so offset 1 gives "first" at 1000, and offset 2
		// is empty.
		assertEquals("4,1000,first,true ", messages(sms.getMessages(4, 1, 5)));
		assertEquals(0, sms.getThreads(2, 5).length);
		assertEquals(0, sms.getMessages(4, 2, 5).length);
	}

	@Test
	public void clientReadsThreadsAndMessages() throws RemoteException {
		Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
		sms(4, "111", 1000, "first", 1);
		sms(5, "222", 3000, "late", 1);
		sms(4, "111", 2000, "second", 0);
		IBinder binder = bind();
		check(ISmsService.Stub.asInterface(binder));

		// the same calls as Binder transactions: a binder with no local interface makes
		// asInterface give the Proxy, whose Parcels go through the Stub's transact
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
					throws RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		};
		ISmsService proxy = ISmsService.Stub.asInterface(remote);
		// Shows that asInterface gave the Proxy, so the second check really goes through Parcels.
		assertEquals(false, proxy instanceof ISmsService.Stub);
		check(proxy);
	}
}
