/*
 * Keeps a mirror table of phone contacts (lookup key, watch key, raw contact version) and sends
 * the contacts that differ from it as Projo lists through DefaultSyncManager. Broadcasts, a
 * contacts ContentObserver and onCreate queue work codes on change_thread, whose handler runs a
 * full load, a diff pass or a pending-data pass, each one under the service lock. Each send is
 * stored in SEND_LIST under a "tag,code" title. ResponseHandler, on response_thread, finds the
 * entry by that title, adjusts Connect_sync and the load flags, and removes the entry.
 * delay_thread sends a start title every 10 s while a pass runs.
 */
package cn.solvodor.indroidsync.contactsms.contacts.phone;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.contactsms.contacts.ContactColumn;
import cn.solvodor.indroidsync.contactsms.contacts.provider.OperateDB;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoType;

import com.android.vcard.VCardComposer;
import com.android.vcard.VCardConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Runs only as a started service: onBind returns null, so clients cannot bind to it.
 */
public class ContactSyncService extends Service {

	private String TAG = "ContactSyncService";

	private String tag = "In ContactSyncService ....";

	private OperateDB db;
	/**
	 * Static, so pending requests and the request counter are shared across service instances in
	 * the same process. Synchronized, since change_thread and delay_thread add to it while
	 * response_thread reads and removes; the request counter is guarded by the same lock.
	 */
	private static List<Map<String, Object>> SEND_LIST = Collections
			.synchronizedList(new ArrayList<Map<String, Object>>());
	private HandlerThread responseThread;
	private ResponseHandler mResponseSend;

	/**
	 * Send tags form the first part of each title. ResponseHandler acts on tags 0, 1, 2, 3 and 6;
	 * for any other tag it only removes the SEND_LIST entry.
	 */
	private final static int SEND_ALL = 0;
	private final static int SEND_CHANGE_INSERT = 1;
	private final static int SEND_CHANGE_DELETE = 2;
	private final static int SEND_CHANGE_UPDATE = 3;
	private final static int SEND_SAVE_POWER_MESSAGE = 4;
	private final static int SEND_HAVE_SEND_SAVE_POWER_DATAS_MESSAGE = 5;
	private final static int SEND_WATCH_NEEDED_DATAS = 6;
	private final static int START_GAT_ALL_MESSAGE = 7;
	private final static int STOP_GET_ALL_MESSAGE = 8;
	private final static int START_GET_ALL_CHANGE_MESSAGE = 9;
	private final static int STOP_GET_ALL_CHANGE_MESSAGE = 10;
	private final static int NO_DATAS_CHANGES = 11;
	private final static int DELAY_TIME_MESSAGE = 12;

	/**
	 * Static, so it survives a new service instance in the process. A nonzero response sets it,
	 * and that makes the next "sync_connectivity_true_action" run ContactSync again.
	 */
	private static boolean Connect_sync = false;
	/**
	 * Next code for a title. It is read and incremented only inside the SEND_LIST lock, so two
	 * sends never share a title.
	 */
	private static int codeNumber = 0;

	/**
	 * Work codes for contactHandler and delayHandler. They are compared only within the handler
	 * they are sent to, so the two handlers may reuse the same values.
	 */
	private final int INSERT_CONTACT_START = 1;
	private final int CHANGE_CONTACT = 2;
	private final int CONTACT_LISTENER = 3;
	private final int DELAY_MESSAGE = 4;
	private final int REMOVE_DELAY_MESSAGE = 5;
	private final int CAN_LOADING_ALL = 6;
	private final int CAN_GET_WATCH_NEED = 7;


	private final long listener_time = 20 * 60 * 1000;
	/**
	 * Debounce delay in ms used by ContactChangeObserver before it queues a diff pass.
	 */
	private final long dalay_time = 1000;
	/**
	 * Delay in ms before the first and between further start titles while a pass is still running.
	 */
	private final long DELAY_TIME = 10000;

	private ExecuteContactsHandler contactHandler;
	private ExecuteDelayHandler delayHandler;

	private ContentObserver mContactChangeObserver = null;
	private boolean whenSavePowerModeUpdate = false;
	private boolean canGetNeedDatas = true;

	private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On disconnect, both gates are re-armed, so the next full load and ContactSync can
			// run again.
			if ("sync_connectivity_false_action".equals(action)) {

				canLoadAll = true;
				canGetNeedDatas = true;

			} else if ("sync_connectivity_true_action".equals(action)) {

				// Reruns only after a response with nonzero arg1 has set Connect_sync.
				if (Connect_sync) {
					ContactSync();
				}

			} else if ("update_action".equals(action)) {
				// Runs on the main thread, so the work is only queued on change_thread, where the
				// passes run one at a time.
				sendMessage(CHANGE_CONTACT);

			} else if ("catch_all_contacts_action".equals(action)) {
				sendMessage(INSERT_CONTACT_START);

			} else if ("for_contacts_sync_action".equals(action)) {

				ContactSync();
			}
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		db = new OperateDB();
		// The database must exist before any work message is queued, because every pass reads db.
		db.CreateSyncDB(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("sync_connectivity_false_action");
		filter.addAction("sync_connectivity_true_action");
		filter.addAction("update_action");
		filter.addAction("catch_all_contacts_action");
		filter.addAction("for_contacts_sync_action");
		// onReceive runs on the main thread, which is still busy in onCreate, so no broadcast can
		// reach sendMessage before contactHandler is assigned below.
		registerReceiver(mBluetoothStateReceiver, filter);

		HandlerThread changeThread = new HandlerThread("change_thread");
		changeThread.start();
		contactHandler = new ExecuteContactsHandler(changeThread.getLooper());

		mContactChangeObserver = new ContactChangeObserver();
		// notifyForDescendants is false, so only changes reported on the Contacts URI itself fire
		// the observer.
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
				false, mContactChangeObserver);

		HandlerThread delayThread = new HandlerThread("delay_thread");
		delayThread.start();
		delayHandler = new ExecuteDelayHandler(delayThread.getLooper());

		responseThread = new HandlerThread("response_thread");
		responseThread.start();
		mResponseSend = new ResponseHandler(responseThread.getLooper());

		/**
		 * 第一次进入时 先查看手机通讯录中有无新增等变化
		 */
		sendMessage(CONTACT_LISTENER);
		sendMessage(CHANGE_CONTACT);

	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Stop();
	}

	/**
	 * Runs at most once until canGetNeedDatas is set again, either by a disconnect broadcast or by
	 * a nonzero SEND_WATCH_NEEDED_DATAS response. Resetting SYNC_STATUS lets onChanged send the
	 * no-change title if neither queued pass finds anything.
	 */
	private void ContactSync() {
		if (canGetNeedDatas) {
			SYNC_STATUS = SYNC_NO_CHANGE;
			sendMessage(CONTACT_LISTENER);
			sendMessage(CHANGE_CONTACT);
			canGetNeedDatas = false;
		}

	}

	private String getAddress() {
		return BluetoothAdapter.getDefaultAdapter().getAddress();
	}

	/**
	 * Every work request goes through change_thread, so the passes never overlap each other.
	 */
	private void sendMessage(int what) {
		Message startMessage = new Message();
		startMessage.what = what;
		contactHandler.sendMessage(startMessage);
	}

	private void Stop() {
		unregisterReceiver(mBluetoothStateReceiver);
		if (mContactChangeObserver != null) {
			getContentResolver().unregisterContentObserver(
					mContactChangeObserver);
		}
		// Quitting the loopers drops any queued passes and delay titles. Sends already made stay
		// in the static SEND_LIST.
		contactHandler.getLooper().quit();
		delayHandler.getLooper().quit();
		responseThread.quit();
	}

	/**
	 * Rebuilds the sync table from scratch. Each local contact gets a row with an empty watch key
	 * and its current raw version, and its vCard is sent as one SEND_ALL batch. If any version
	 * lookup returns -1, it returns after clearing the table and adding some rows, sends nothing,
	 * and leaves canLoadAll set.
	 */
	private void insertSyncDB() {
		if (canLoadAll) {
			ArrayList<Projo> contactList = new ArrayList<Projo>();
			Cursor cursor = db.getContactDB(this).queryAllDB();
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				db.getSyncDB().deleteAll();
				sendTitleMessage("start_insert_change_message",
						START_GET_ALL_CHANGE_MESSAGE);
				do {
					int id = db.getContactDB(this).getLocalCursorId(cursor);
					String lookupkey = db.getContactDB(this)
							.getLocalCursorLookupKey(cursor);
					int version = getRawContactVersion(id);
					if (version == -1) {
						cursor.close();
						return;
					}
					db.getSyncDB()
							.insertDB(lookupkey,
									"", version);
					Projo projo = new DefaultProjo(
							EnumSet.allOf(ContactColumn.class), ProjoType.DATA);
					projo.put(ContactColumn.phonekey, lookupkey);
					projo.put(ContactColumn.address, getAddress());
					projo.put(ContactColumn.onevcard, getOneContactVcard(id));
					projo.put(ContactColumn.tag, "to_watch_insert_all");
					contactList.add(projo);
				} while (cursor.moveToNext());
				cursor.close();

				sendTitleMessage("stop_insert_change_message",
						STOP_GET_ALL_CHANGE_MESSAGE);
				sendContactsList(contactList, SEND_ALL);
				// Removes queued INSERT_CONTACT_START messages so that duplicate requests do not
				// repeat the load.
				finishLoadAll();
				return;
			}

			cursor.close();
		}
	}

	private void finishLoadAll() {
		canLoadAll = false;
		canGetNeedDatas = false;
		contactHandler.removeMessages(INSERT_CONTACT_START);

	}

	/**
	 * Uses the Android vCard library to compose a single vCard by selecting the contact whose _id
	 * equals id. terminate releases the composer's cursor.
	 */
	private String getOneContactVcard(int id) {
		final VCardComposer composer = new VCardComposer(this,
				VCardConfig.VCARD_TYPE_DEFAULT, true);
		composer.init(ContactsContract.Contacts.CONTENT_URI, "_id=?",
				new String[] { String.valueOf(id) }, null);
		String vcard = composer.createOneEntry();
		composer.terminate();
		return vcard;
	}

	/**
	 * Reports sync rows whose watch key is null or empty, meaning contacts that have no key from
	 * the watch. A row with sync_delete 1 is sent with its delete flag, and its row is then
	 * removed. If the table is empty, it runs the full load instead and sets status SYNC_ALL.
	 */
	private ArrayList<Projo> getWatchNeedDatas() {

		Cursor syncCursor = db.getSyncDB().queryAllDB();

		ArrayList<Projo> changeList = new ArrayList<Projo>();

		if (syncCursor.getCount() != 0) {
			sendTitleMessage("start_insert_change_message",
					START_GET_ALL_CHANGE_MESSAGE);
			syncCursor.moveToFirst();
			do {
				String localLookupKey = syncCursor
						.getString(syncCursor
								.getColumnIndex("_phone_lookup_key"));
				String watchLookupKey = syncCursor
						.getString(syncCursor
								.getColumnIndex("_watch_lookup_key"));
				int delete = syncCursor
						.getInt(syncCursor
								.getColumnIndex("sync_delete"));

				if (watchLookupKey == null || watchLookupKey.equals("")) {
					Projo projo = new DefaultProjo(
							EnumSet.allOf(ContactColumn.class), ProjoType.DATA);
					projo.put(ContactColumn.phonekey, localLookupKey);

					Cursor idCursor = db.getContactDB(this)
							.queryLocalContactId(localLookupKey);
					// If the contact no longer exists locally, the Projo is sent without a vCard.
					if (idCursor.getCount() != 0) {
						idCursor.moveToFirst();
						int id = idCursor.getInt(0);
						projo.put(ContactColumn.onevcard, getOneContactVcard(id));
					}
					idCursor.close();
					projo.put(ContactColumn.tag, "send_watch_need_contacts");
					projo.put(ContactColumn.address, getAddress());
					projo.put(ContactColumn.delete, delete);
					changeList.add(projo);
					
					if (delete == 1) {
						db.getSyncDB().deleteSyncContactByPhonekey(localLookupKey);
					}
				}
			} while (syncCursor.moveToNext());
			sendTitleMessage("stop_insert_change_message",
					STOP_GET_ALL_CHANGE_MESSAGE);

		} else {
			insertSyncDB();
			SYNC_STATUS = SYNC_ALL;

		}
		syncCursor.close();
		if (changeList.size() != 0) {
			sendContactsList(changeList, SEND_WATCH_NEEDED_DATAS);
			// Any pending data sets SYNC_STATUS to CHECK_CHANGED, so the diff pass that follows in
			// ContactSync does not send the no-change title.
			SYNC_STATUS = SYNC_CHECK_CHANGED;
		}
		return changeList;
	}

	/**
	 * Used after a nonzero response to a pending-data send. Entries sent with delete 1 had their
	 * sync rows removed in getWatchNeedDatas, so they are recorded again through
	 * addDeleteFailedDatas.
	 */
	private void returnCheckContactFailed(ArrayList<Projo> list) {
		for (Projo projo : list) {
			String phonekey = projo.get(ContactColumn.phonekey).toString();
			int delete = Integer.parseInt(projo.get(ContactColumn.delete).toString());
			if (delete == 1) {
				db.getSyncDB().addDeleteFailedDatas(phonekey);
			}
		}
		
	}

	/**
	 * The work methods lock on the service. sendContactsList locks on SEND_LIST instead, so title
	 * sends from the delay thread serialize with change_thread on codeNumber and SEND_LIST without
	 * waiting for a pass to end.
	 */
	private synchronized void getChange() {

		// Diffs lookup keys in both directions. Example: sync keys {A,B} and local keys {B,C} give
		// addList [C] and deleteList [A], while B goes on to the version check in doUpdate.
		Cursor syncCursor = db.getSyncDB().queryAllDB();
		Cursor localContacts = db.getContactDB(this).queryAllDB();

		LinkedList<String> syncLookupkeyList = new LinkedList<String>();
		LinkedList<String> localLookupkeyList = new LinkedList<String>();

		syncCursor.moveToFirst();
		if (syncCursor.getCount() != 0) {
			do {
				String syncPhoneLookupkey = syncCursor
						.getString(syncCursor
								.getColumnIndex("_phone_lookup_key"));
				syncLookupkeyList.add(syncPhoneLookupkey);
			} while (syncCursor.moveToNext());
		}

		syncCursor.close();

		localContacts.moveToFirst();
		if (localContacts.getCount() != 0) {
			do {

				String localPhoneLookupkey = localContacts.getString(localContacts
						.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

				localLookupkeyList.add(localPhoneLookupkey);

			} while (localContacts.moveToNext());
		}

		localContacts.close();

		ArrayList<String> addList = new ArrayList<String>();

		for (String localPhoneLookupkey : localLookupkeyList) {
			if (!syncLookupkeyList.contains(localPhoneLookupkey)) {
				addList.add(localPhoneLookupkey);
			}
		}
		ArrayList<String> deleteList = new ArrayList<String>();

		for (String syncPhoneLookupkey : syncLookupkeyList) {
			if (!localLookupkeyList.contains(syncPhoneLookupkey)) {
				deleteList.add(syncPhoneLookupkey);
			}
		}

		sendTitleMessage("start_insert_change_message",
				START_GET_ALL_CHANGE_MESSAGE);

		if (addList.size() != 0) {
			doInsert(addList);
		}

		if (deleteList.size() != 0) {
			doDelete(deleteList);
		}

		// Always runs, even when there is nothing to add or delete, because edits keep the lookup
		// key and change only the raw version.
		doUpdate();

		sendTitleMessage("stop_insert_change_message",
				STOP_GET_ALL_CHANGE_MESSAGE);

	}

	/**
	 * Each list is sent as its own batch with its own tag. SYNC_STATUS records the last kind sent.
	 * The no-change title is sent only when the update list is empty and the status is still
	 * SYNC_NO_CHANGE as set by ContactSync. The status is reset to -1 after every update step, so
	 * passes from onCreate or the observer never send it.
	 */
	private synchronized void onChanged(ArrayList<Projo> addList,
			ArrayList<Projo> deleteList, ArrayList<Projo> updateList) {
		if (addList != null) {
			executeList(addList, SEND_CHANGE_INSERT);
			SYNC_STATUS = SYNC_ADD;
		}

		if (deleteList != null) {
			executeList(deleteList, SEND_CHANGE_DELETE);
			SYNC_STATUS = SYNC_DELETE;
		}

		if (updateList != null) {
			if (updateList.size() == 0) {
				if (SYNC_STATUS == SYNC_NO_CHANGE) {
					sendTitleMessage("contact_sync_no_datas_changed_message",
							NO_DATAS_CHANGES);
				}

			} else {
				executeList(updateList, SEND_CHANGE_UPDATE);
				SYNC_STATUS = SYNC_UPDATE;
			}
			SYNC_STATUS = -1;
		}

	}

	private synchronized void executeList(ArrayList<Projo> contactList,
			int sendTag) {
		sendContactsList(contactList, sendTag);
	}

	private synchronized void doInsert(ArrayList<String> addList) {
		ArrayList<Projo> contactList = new ArrayList<Projo>();

		for (String lookupkey : addList) {
			// A key can vanish between the diff and this query, so an empty cursor skips that key.
			Cursor cursor = db.getContactDB(this).queryLocalContactId(lookupkey);

			if (cursor.getCount() == 0) {
				cursor.close();
				continue;
			}
			cursor.moveToFirst();
			int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			int version = getRawContactVersion(id);
			// The row starts with an empty watch key, so getWatchNeedDatas will report this
			// contact until a watch key is stored.
			db.getSyncDB().insertDB(lookupkey, "",
					version);

			Projo projo = new DefaultProjo(EnumSet.allOf(ContactColumn.class),
					ProjoType.DATA);
			projo.put(ContactColumn.phonekey, lookupkey);
			projo.put(ContactColumn.onevcard, getOneContactVcard(id));
			projo.put(ContactColumn.address, getAddress());
			projo.put(ContactColumn.tag, "to_watch_insert");

			contactList.add(projo);

			cursor.close();

		}
		onChanged(contactList, null, null);
	}

	private synchronized void doDelete(ArrayList<String> deleteList) {

		ArrayList<Projo> contactList = new ArrayList<Projo>();

		for (String lookupkey : deleteList) {

			// The stored watch key is read before the row is deleted, so the delete can name the
			// watch-side contact.
			Cursor cursor = db.getSyncDB().querySyncContactByPhoneKey(lookupkey);

			if (cursor.getCount() == 0) {
				cursor.close();
				continue;
			}

			cursor.moveToFirst();
			String watchLookupkey = cursor
					.getString(cursor
							.getColumnIndex("_watch_lookup_key"));
			String phoneLookupkey = cursor.getString(cursor
					.getColumnIndex("_phone_lookup_key"));

			Projo projo = new DefaultProjo(EnumSet.allOf(ContactColumn.class),
					ProjoType.DATA);
			projo.put(ContactColumn.phonekey, phoneLookupkey);
			projo.put(ContactColumn.watchkey, watchLookupkey);
			projo.put(ContactColumn.address, getAddress());
			projo.put(ContactColumn.tag, "to_watch_delete");

			contactList.add(projo);

			db.getSyncDB().deleteSyncContactByPhonekey(lookupkey);
			cursor.close();

		}
		onChanged(null, contactList, null);
	}

	private synchronized void doUpdate() {

		Cursor localContacts = db.getContactDB(this).queryAllDB();

		if (localContacts.getCount() != 0) {

			localContacts.moveToFirst();
			ArrayList<Projo> contactList = new ArrayList<Projo>();

			do {

				int id = db.getContactDB(this).getLocalCursorId(localContacts);

				String localLookupkey = db.getContactDB(this)
						.getLocalCursorLookupKey(localContacts);

				// A -1 version ends the pass at once, without sending the changes found so far or
				// resetting SYNC_STATUS.
				int localVersion = getRawContactVersion(id);
				if (localVersion == -1) {
					localContacts.close();
					return;

				}

				Cursor syncCursor = db.getSyncDB().querySyncContactByPhoneKey(
						localLookupkey);

				// A local contact with no sync row, such as one added while the pass runs, is
				// skipped here; the next pass inserts it.
				if (syncCursor.getCount() == 0) {
					syncCursor.close();
					continue;

				}

				syncCursor.moveToFirst();
				int syncVersion = syncCursor.getInt(syncCursor
						.getColumnIndex("_version"));

				// Any difference counts as a change, not only an increase. The stored version is
				// then set to the local one, so the same edit is not sent twice.
				if (localVersion != syncVersion) {
					String watchLookupkey = syncCursor
							.getString(syncCursor
									.getColumnIndex("_watch_lookup_key"));

					Projo projo = new DefaultProjo(
							EnumSet.allOf(ContactColumn.class), ProjoType.DATA);
					projo.put(ContactColumn.phonekey, localLookupkey);

					projo.put(ContactColumn.onevcard, getOneContactVcard(id));
					projo.put(ContactColumn.watchkey, watchLookupkey);
					projo.put(ContactColumn.address, getAddress());
					projo.put(ContactColumn.tag, "to_watch_update");

					contactList.add(projo);

					db.getSyncDB().updateContactByPhoneKey(localLookupkey,
							"", localVersion);
				}
				syncCursor.close();

			} while (localContacts.moveToNext());
			localContacts.close();
			onChanged(null, null, contactList);

		} else {
			Log.e(TAG, "when doupdate find local Contacts is null");
			localContacts.close();

		}
	}

	/**
	 * Returns the first column of the first raw contact row, or -1 when there is none. Callers
	 * treat -1 as a reason to stop.
	 */
	private synchronized int getRawContactVersion(int id) {
		Cursor rawCursor = db.getContactDB(this).queryRawContactVersion(id);
		int version;

		if (rawCursor.getCount() == 0) {
			rawCursor.close();
			return -1;
		}
		rawCursor.moveToFirst();
		version = rawCursor.getInt(0);
		rawCursor.close();
		return version;
	}

	private void sendContactsList(ArrayList<Projo> contactList,
			int sendTag) {
		// Building the title, adding the entry and incrementing codeNumber happen under one lock.
		// Example: codeNumber 7 with tag SEND_CHANGE_UPDATE gives the title "3,7" in both the
		// entry and the callback's obj.
		synchronized (SEND_LIST) {

			Message sendMessage = mResponseSend.obtainMessage();

			sendMessage.obj = sendTag + "," + codeNumber;

			DefaultSyncManager manager = DefaultSyncManager.getDefault();

			Config config = new Config("CONTACT");

			config.mCallback = sendMessage;

			Map<String, Object> sendMap = new HashMap<String, Object>();

			sendMap.put("title", sendTag + "," + codeNumber);
			sendMap.put("code_number", codeNumber);
			sendMap.put("list", contactList);

			// The entry is added before request is called, so a response cannot arrive for a title
			// that is not yet listed.
			SEND_LIST.add(sendMap);

			codeNumber++;

			manager.request(config, contactList);
		}

	}

	/**
	 * Records every entry of a delete batch through addDeleteFailedDatas, because doDelete had
	 * already removed their sync rows. It then empties the list.
	 */
	private void deleteReturnFailed(ArrayList<Projo> deleteContactsList) {
		int size = deleteContactsList.size();
		if (size == 0) {
			
			Log.e(TAG, "when delete return failed delete list size is 0 !");
			return;
		}
		for (Projo projo : deleteContactsList) {
			String phonekey = (String) projo.get(ContactColumn.phonekey);
			db.getSyncDB().addDeleteFailedDatas(phonekey);
		}
		deleteContactsList.clear();
	}

	/**
	 * Sends a one-item list that holds only a tag string. These titles use tags 7 to 12, which
	 * ResponseHandler does not act on.
	 */
	private void sendTitleMessage(String tag, int sendTag) {

		ArrayList<Projo> list = new ArrayList<Projo>();
		Projo projo = new DefaultProjo(EnumSet.allOf(ContactColumn.class),
				ProjoType.DATA);
		projo.put(ContactColumn.tag, tag);
		list.add(projo);
		sendContactsList(list, sendTag);

	}

	/**
	 * Gate for insertSyncDB. finishLoadAll clears it, and it is set again by a disconnect or by a
	 * nonzero SEND_ALL response.
	 */
	private boolean canLoadAll = true;

	private int SYNC_NO_CHANGE = 0;
	private int SYNC_CHECK_CHANGED = 1;
	private int SYNC_ADD = 2;
	private int SYNC_DELETE = 3;
	private int SYNC_UPDATE = 4;
	private int SYNC_ALL = 5;
	/**
	 * -1 means no pass started by ContactSync is in progress. Only ContactSync sets
	 * SYNC_NO_CHANGE.
	 */
	private int SYNC_STATUS = -1;

	private class ResponseHandler extends Handler {

		public ResponseHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			ArrayList<Projo> sendList = new ArrayList<Projo>();
			int index = -1;
			String title = null;

			// A linear search by title. The synchronized list locks each call, not the whole loop,
			// so adds from change_thread can happen between get calls. Since they only append, the
			// earlier indexes stay valid.
			for (int i = 0; i < SEND_LIST.size(); i++) {

				title = SEND_LIST.get(i).get("title").toString();
				if (title.equals(msg.obj)) {
					sendList = (ArrayList<Projo>) SEND_LIST.get(i).get("list");
					index = i;
					break;

				}

			}
			if (title != null && index != -1) {
				String[] titleArray = title.split(",");

				// Example: title "6,12" parses to 6, which is SEND_WATCH_NEEDED_DATAS.
				switch (Integer.parseInt(titleArray[0])) {
				case SEND_ALL:
					// A nonzero arg1 sets Connect_sync and re-arms the full load. A zero arg1
					// clears Connect_sync.
					if (msg.arg1 != 0) {
						Connect_sync = true;
						canLoadAll = true;

					} else {
						Connect_sync = false;
					}

					break;
				case SEND_WATCH_NEEDED_DATAS:
					if (msg.arg1 != 0) {
						returnCheckContactFailed(sendList);
						Connect_sync = true;
						canGetNeedDatas = true;

					} else {
						Connect_sync = false;
					}
					break;
				case SEND_CHANGE_INSERT:
					if (msg.arg1 != 0) {
						Connect_sync = true;

					} else {
						Connect_sync = false;
					}
					break;
				case SEND_CHANGE_DELETE:
					if (msg.arg1 != 0) {
						deleteReturnFailed(sendList);
						Connect_sync = true;

					} else {
						Connect_sync = false;
					}
					break;
				case SEND_CHANGE_UPDATE:
					if (msg.arg1 != 0) {
						Connect_sync = true;
					} else {
						Connect_sync = false;
					}
					break;
				}
				// The entry is removed by the index found above. Only response_thread removes
				// entries, so that index still points to the same entry.
				SEND_LIST.remove(index);
			} else {
				Log.e(TAG, "when returnd title is null!!! or index = -1!!!!");
			}

		}

	}

	private class ExecuteContactsHandler extends Handler {

		public ExecuteContactsHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			// Each pass schedules a start title 10 s ahead. It queues REMOVE_DELAY_MESSAGE when it
			// ends, which cancels it. Example: a 25 s pass sends start titles at about 10 s and 20
			// s.
			case INSERT_CONTACT_START:
				delayHandler.sendEmptyMessageDelayed(DELAY_MESSAGE,
						DELAY_TIME);
				insertSyncDB();
				delayHandler.sendEmptyMessage(REMOVE_DELAY_MESSAGE);
				break;

			case CHANGE_CONTACT:
				delayHandler.sendEmptyMessageDelayed(DELAY_MESSAGE,
						DELAY_TIME);
				getChange();
				delayHandler.sendEmptyMessage(REMOVE_DELAY_MESSAGE);
				break;

			case CONTACT_LISTENER:
				delayHandler.sendEmptyMessageDelayed(DELAY_MESSAGE,
						DELAY_TIME);
				getWatchNeedDatas();
				delayHandler.sendEmptyMessage(REMOVE_DELAY_MESSAGE);
				break;

			}

		}
	}

	private class ContactChangeObserver extends ContentObserver {

		public ContactChangeObserver() {
			// Built in onCreate on the main thread, so onChange is delivered on the main looper
			// and only posts to change_thread.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);
			// Debounces bursts of changes. Each change replaces the pending diff with one 1 s
			// later, so five changes 200 ms apart give one pass about 1 s after the last change.
			contactHandler.removeMessages(CHANGE_CONTACT);
			contactHandler.sendEmptyMessageDelayed(CHANGE_CONTACT, dalay_time);
		}
	}

	private class ExecuteDelayHandler extends Handler {

		public ExecuteDelayHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case DELAY_MESSAGE:
				// Removes any duplicate that is still pending, then sends the title and schedules
				// the next one, so exactly one repeat stays queued.
				delayHandler.removeMessages(DELAY_MESSAGE);
				sendTitleMessage("start_insert_change_message",
						START_GET_ALL_CHANGE_MESSAGE);
				delayHandler.sendEmptyMessageDelayed(DELAY_MESSAGE,
						DELAY_TIME);
				break;
			case REMOVE_DELAY_MESSAGE:
				// Both delay messages go through delay_thread in order, so this removes the repeat
				// scheduled by the pass that has just ended.
				delayHandler.removeMessages(DELAY_MESSAGE);
				break;
			}

		}
	}

}
