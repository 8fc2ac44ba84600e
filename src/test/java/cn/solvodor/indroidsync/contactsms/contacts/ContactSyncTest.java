/*
 * Checks that ContactSyncService mirrors the address book to a connected Watch, running it under
 * Robolectric on the GrowingContacts provider. setUp seeds two contacts and builds the service
 * from the start intent the app issued. It lets the first pass fail with no watch attached, then
 * connects the watch and keeps the full batch that follows in firstPass. Each test then changes
 * contacts through the resolver, advances the main looper past the debounce and reads the next
 * data batch with nextBatch. The provider's static sAddDuringPass is the one state the test thread
 * shares with the service's threads.
 */
package cn.solvodor.indroidsync.contactsms.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import cn.solvodor.indroidsync.contactsms.contacts.phone.ContactSyncService;
import cn.solvodor.indroidsync.contactsms.contacts.provider.OperateDB;
import cn.solvodor.indroidsync.data.Projo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import standin.ContactsProviderStandIn;
import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	/**
	 * Contact URIs returned by addContact; tests read lookup keys from them and update or delete
	 * through them.
	 */
	private Uri ann;
	private Uri bob;
	private Watch watch;
	/**
	 * The full-book batch received in setUp; only contactsAreMirroredToTheWatch checks it.
	 */
	private List<Projo> firstPass;
	/**
	 * Kept so aPassThatRunsLongStillTellsTheWatch can hold its monitor.
	 */
	private ContactSyncService service;

	/** The contacts provider, where another app adds a contact while a change pass reads the book. */
	public static class GrowingContacts extends ContactsProviderStandIn {
		/**
		 * One-shot name, volatile because the test thread writes it and whichever thread queries
		 * the provider reads it.
		 */
		static volatile String sAddDuringPass;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			String name = sAddDuringPass;
			// Only an unfiltered read of the whole Contacts table triggers the insert, so
			// single-contact lookups such as lookupKey never do.
			if (name != null && Contacts.CONTENT_URI.equals(uri) && selection == null) {
				// Cleared first so the contact is added once per setting, on the first matching
				// query.
				sAddDuringPass = null;
				// The count is taken before the insert, so the cursor handed back describes the
				// book as it was when the pass read it. The new contact is left for a later pass.
				c.getCount();
				ContentValues contact = new ContentValues();
				contact.put(Contacts.DISPLAY_NAME, name);
				insert(Contacts.CONTENT_URI, contact);
			}
			return c;
		}
	}

	/**
	 * Inserts the contact row, then a phone row tied to the id parsed from the returned URI (e.g.
	 * .../contacts/3 gives CONTACT_ID 3), and returns the contact URI.
	 */
	private Uri addContact(String name, String number) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, name);
		Uri uri = resolver.insert(Contacts.CONTENT_URI, contact);
		ContentValues phone = new ContentValues();
		phone.put(Phone.CONTACT_ID, ContentUris.parseId(uri));
		phone.put(Phone.NUMBER, number);
		resolver.insert(Phone.CONTENT_URI, phone);
		return uri;
	}

	/**
	 * The moveToFirst result is ignored, so the contact must still exist; tests read the key
	 * before deleting.
	 */
	private String lookupKey(Uri contact) {
		Cursor c = resolver.query(contact, new String[] { Contacts.LOOKUP_KEY },
				null, null, null);
		c.moveToFirst();
		String key = c.getString(0);
		c.close();
		return key;
	}

	/** The next contact batch the watch gets; the title lists (tags ..._message) are skipped. */
	private List<Projo> nextBatch() {
		// Title lists are dropped one at a time; each receive takes the next CONTACT list off the
		// watch.
		while (true) {
			List<Projo> datas = watch.receive("CONTACT").getDatas();
			// Only the first entry's tag is looked at; String.valueOf turns a missing tag into
			// "null", which counts as data.
			if (!String.valueOf(datas.get(0).get(ContactColumn.tag)).endsWith("_message")) {
				return datas;
			}
		}
	}

	/** A change to the contacts reaches the service after its 1 s debounce. */
	private void afterDebounce() {
		// Advances main-looper time by 1.1 s, enough for a task posted with the debounce delay to
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** Runs the service's thread of this name until it has nothing left to do. */
	private static void idle(String thread) {
		// Matches loopers by thread name; a name no looper has leaves everything untouched.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (thread.equals(looper.getThread().getName())) {
				shadowOf(looper).idle();
			}
		}
	}

	@Before
	public void setUp() {
		// In the app's order: the contacts are there, the app starts the service, no watch yet.
		Robolectric.setupContentProvider(GrowingContacts.class, ContactsContract.AUTHORITY);
		ann = addContact("Ann Lee", "5551234");
		bob = addContact("Bob Ray", "5556789");
		// The service must already have been started by the app itself; a null intent here fails
		// the test.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ContactSyncService.class.getName(), start.getComponent().getClassName());
		// create() only runs onCreate, which starts the first pass; the looper work stays queued
		// until the idles below.
		service = Robolectric.buildService(ContactSyncService.class, start).create().get();
		// Its first pass goes to no watch, and the failed replies come back.
		idle("change_thread");
		idle("response_thread");
		watch = Watch.connect();
		firstPass = nextBatch();
		// The first pass's change check (its start and stop titles) ends before a test goes on.
		watch.receive("CONTACT");
		watch.receive("CONTACT");
		// Clears broadcasts so aDeleteThatFailsIsSentAgain waits only for the connectivity
		// broadcast its own disconnect causes.
		shadowOf(app).clearBroadcastIntents();
	}

	@Test
	public void contactsAreMirroredToTheWatch() {
		// On its first connection the watch gets the whole address book, with the vCards.
		List<Projo> all = firstPass;
		// Two entries, Ann first then Bob, in the order setUp inserted them.
		assertEquals(2, all.size());
		assertEquals(lookupKey(ann), all.get(0).get(ContactColumn.phonekey));
		String vcard = (String) all.get(0).get(ContactColumn.onevcard);
		assertTrue(vcard, vcard.contains("FN:Ann Lee") && vcard.contains("5551234"));
		vcard = (String) all.get(1).get(ContactColumn.onevcard);
		assertTrue(vcard, vcard.contains("FN:Bob Ray") && vcard.contains("5556789"));

		Uri cat = addContact("Cat Orr", "5550000");
		afterDebounce();
		List<Projo> insert = nextBatch();
		// An insert sends only the new contact, not the whole book again.
		assertEquals(1, insert.size());
		assertEquals("to_watch_insert", insert.get(0).get(ContactColumn.tag));
		assertEquals(lookupKey(cat), insert.get(0).get(ContactColumn.phonekey));
		assertTrue(((String) insert.get(0).get(ContactColumn.onevcard)).contains("5550000"));

		// The key is read before the delete, since lookupKey needs the row to exist.
		String annKey = lookupKey(ann);
		resolver.delete(ann, null, null);
		afterDebounce();
		List<Projo> delete = nextBatch();
		assertEquals("to_watch_delete", delete.get(0).get(ContactColumn.tag));
		assertEquals(annKey, delete.get(0).get(ContactColumn.phonekey));

		ContentValues name = new ContentValues();
		name.put(Contacts.DISPLAY_NAME, "Bob Ray-Smith");
		resolver.update(bob, name, null, null);
		afterDebounce();
		List<Projo> update = nextBatch();
		assertEquals(1, update.size());
		assertEquals("to_watch_update", update.get(0).get(ContactColumn.tag));
		assertEquals(lookupKey(bob), update.get(0).get(ContactColumn.phonekey));
		assertTrue(((String) update.get(0).get(ContactColumn.onevcard)).contains("Bob Ray-Smith"));
	}

	@Test
	public void editsGoOutWhenAContactIsAddedDuringThePass() {
		// Set before the edit, so the pass started by the edit adds Cat while it reads the book.
		GrowingContacts.sAddDuringPass = "Cat Orr";
		ContentValues name = new ContentValues();
		name.put(Contacts.DISPLAY_NAME, "Ann Lee-Cole");
		resolver.update(ann, name, null, null);
		afterDebounce();
		// The edit still goes out even though the book grew during the read.
		List<Projo> update = nextBatch();
		assertEquals("to_watch_update", update.get(0).get(ContactColumn.tag));
		assertEquals(lookupKey(ann), update.get(0).get(ContactColumn.phonekey));
		// The contact added meanwhile goes in the next pass.
		afterDebounce();
		List<Projo> insert = nextBatch();
		assertEquals("to_watch_insert", insert.get(0).get(ContactColumn.tag));
		assertTrue(((String) insert.get(0).get(ContactColumn.onevcard)).contains("FN:Cat Orr"));
	}

	@Test
	public void aPassThatRunsLongStillTellsTheWatch() {
		// The connection's pass and its watchdog have ended.
		idle("change_thread");
		idle("delay_thread");
		// A change pass holds the service for over 10 s: its watchdog's start title goes out meanwhile.
		synchronized (service) {
			ContentValues name = new ContentValues();
			name.put(Contacts.DISPLAY_NAME, "Bob Ray-Smith");
			resolver.update(bob, name, null, null);
			afterDebounce();
			// Polls until the change thread's top frame is getChange, the point where it stands
			// blocked on the monitor.
			Watch.until(() -> java.lang.Thread.getAllStackTraces().entrySet().stream().anyMatch(
					t -> "change_thread".equals(t.getKey().getName()) && t.getValue().length > 0
							&& "getChange".equals(t.getValue()[0].getMethodName())));
			// Ten seconds of main-looper time fire the watchdog, whose start title reaches the
			// watch while the pass is still held.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals("start_insert_change_message",
					watch.receive("CONTACT").getDatas().get(0).get(ContactColumn.tag));
		}
		// Once the monitor is released the held pass finishes and sends the update.
		assertEquals("to_watch_update", nextBatch().get(0).get(ContactColumn.tag));
	}

	@Test
	public void aDeleteThatFailsIsSentAgain() {
		// With no watch, the delete comes back with arg1 -1 and goes back into the sync table.
		watch.disconnect();
		// Waits for the not-connected broadcast so the delete below is attempted with no watch.
		Watch.until(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "sync_connectivity_false_action".equals(i.getAction())));
		String annKey = lookupKey(ann);
		resolver.delete(ann, null, null);
		afterDebounce();
		OperateDB db = new OperateDB();
		// CreateSyncDB runs before getSyncDB is used.
		db.CreateSyncDB(app);
		// Retries until Ann's row is back in the sync table with sync_delete set to 1.
		Watch.until(() -> {
			Cursor c = db.getSyncDB().querySyncContactByPhoneKey(annKey);
			boolean back = c.moveToFirst() && c.getInt(c.getColumnIndex("sync_delete")) == 1;
			c.close();
			return back;
		});

		// The failed send lets the reconnect sync again: the delete is sent, flagged.
		shadowOf(app).clearBroadcastIntents();
		watch = Watch.connect();
		// Picks Ann's entry out of the reconnect batch; get() fails the test if it is missing.
		Projo again = nextBatch().stream()
				.filter(p -> annKey.equals(p.get(ContactColumn.phonekey))).findFirst().get();
		assertEquals("send_watch_need_contacts", again.get(ContactColumn.tag));
		// Compared as text, so either an Integer 1 or a String "1" passes.
		assertEquals("1", String.valueOf(again.get(ContactColumn.delete)));
		// The change pass that follows (its start and stop titles) ends before the test does.
		watch.receive("CONTACT");
		watch.receive("CONTACT");
	}
}
