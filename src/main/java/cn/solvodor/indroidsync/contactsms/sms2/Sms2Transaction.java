/*
 * Takes batches of SMS records (Projo lists) from the sync framework and routes each batch to a
 * background handler thread, choosing the work by the tag of the first record. onStart maps that
 * tag to a message code, handlerSendMessage wraps the list into a Message, and
 * ExecuteDatasHandler.handleMessage does the matching work. That work is broadcasting intents,
 * writing the watch, local or sync databases through SmsDB, or passing records to Pdu. One
 * HandlerThread is shared by all instances, while each onStart call creates its own handler on it.
 * Progress goes out as broadcasts, and replies go back over the "SMS2" channel through
 * sendSmsList.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.Transaction;
import cn.solvodor.indroidsync.contactsms.contacts.ContactTransaction;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;

public class Sms2Transaction extends Transaction {

	private String TAG = "SMS2Transaction";

	private String tag = "In Sms2Transaction";

	/**
	 * Static, so every transaction queues its work on the same background thread and batches run
	 * one after another.
	 */
	private static HandlerThread thread = null;

	private ExecuteDatasHandler datasHandler;

	private SmsDB smsDB;

	private Pdu pdu;
	
	/**
	 * Holds the handler most recently built by getExecuteDatasHandler; each call replaces it.
	 */
	private static ExecuteDatasHandler Instance = null;

	public Sms2Transaction() {
		super();
		// smsDB is created once per transaction, while pdu and datasHandler are only created in
		// onStart for non-empty input.
		smsDB = new SmsDB();
	}

	@Override
	public void onStart(ArrayList<Projo> datas) {
		super.onStart(datas);
		
		// A null or empty batch returns after super.onStart, so no handler is created and nothing
		// is queued.
		if (datas == null || datas.size() == 0) {
			return;
		}
		pdu = new Pdu(mContext);
		// datasHandler must be set before any handlerSendMessage call below, because that method
		// posts to it.
		datasHandler = getExecuteDatasHandler();
		
		// Only the first record's tag picks the route; the whole list goes with it. The tag must
		// be present, since toString is called on it directly. "send_new_sms",
		// "watch_send_init_message" and unknown tags queue nothing.
		String tag = datas.get(0).get(SmsColumn2.tag).toString();
		if (tag.equals("sms_save_power_changed_message")) {
			handlerSendMessage(100, datas);
		} else if (tag.equals("sms_phone_have_send_changed_datas")) {
			handlerSendMessage(113, datas);
		} else if (tag.equals("sms_delete_tag")) {
			handlerSendMessage(105, datas);
		} else if (tag.equals("sms_update_tag")) {
			handlerSendMessage(104, datas);
		} else if (tag.equals("sms_insert_tag")) {
			handlerSendMessage(103, datas);
		} else if (tag.equals("sms_insert_all_tag")) {
			handlerSendMessage(106, datas);
		} else if (tag.equals("response_phone")) {
			handlerSendMessage(107, datas);
		} else if (tag.equals("watch_delete_sms_action")) {
			handlerSendMessage(108, datas);
		} else if (tag.equals("sms_want_new_datas")) {
			handlerSendMessage(109, datas);
		} else if (tag.equals("send_new_sms")) {
			// nothing to do
		} else if (tag.equals("send_read")) {
			handlerSendMessage(110, datas);
		} else if (tag.equals("sms_want_sync_datas_message")) {
			handlerSendMessage(112, datas);
		} else if (tag.equals("update_response_tag")) {
			handlerSendMessage(111, datas);
		} else if (tag.equals("watch_send_init_message")) {
			// nothing to do
		}
	}

	private void handlerSendMessage(int what, ArrayList<Projo> list) {
		Message message = new Message();
		message.what = what;
		Bundle bundle = new Bundle();
		// the list is wrapped in a raw list so it can be put into the bundle
		ArrayList bundlelist = new ArrayList();
		// handleMessage unwraps with get(0) under the same "list" key, so both sides must keep
		// this single-element wrapping.
		bundlelist.add(list);
		bundle.putParcelableArrayList("list", bundlelist);
		message.setData(bundle);
		datasHandler.sendMessage(message);
	}
	
	private class ExecuteDatasHandler extends Handler {

		public ExecuteDatasHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, including code 5 that the handler posts to itself, carries its list
			// under "list", so this unwrap holds for all cases.
			final ArrayList<Projo> executeList = (ArrayList) msg.getData()
					.getParcelableArrayList("list").get(0);
			switch (msg.what) {
			case 100:
				mContext.sendBroadcast(new Intent("sms_save_power_changed_message_action"));
				break;
			case 105:
				executeWatchDelete(executeList);
				break;
			case 103:
				// Code 5 is queued behind any work already waiting, and it sends the returned list
				// through sendSmsList only when it has entries.
				handlerSendMessage(5,
						executeWatchInsert(executeList));
				break;
			case 106:
				 // Clears the whole watch database before inserting, so code 106 replaces the
				 // contents rather than adding to them.
				 smsDB.getWatchSmsDB(mContext).deleteAll();
				handlerSendMessage(5, executeWatchInsert(executeList));
				break;
			case 104:
				handlerSendMessage(5,
						executeWatchUpdate(executeList));
				break;
			case 107:
				// phone id and watch id relationship
				executePhoneInsert(executeList);
				break;
			case 108:
				executePhoneDelete(executeList);
				break;
			case 109:
				mContext.sendBroadcast(new Intent("sms_want_datas_action"));
				break;
			case 5:
				if (executeList.size() != 0) {
					sendSmsList(executeList);
				}
				break;
			case 113:
				mContext.sendBroadcast(new Intent("sms_phone_have_send_changed_datas_action"));
				break;
			case 111:
				Sms2Transaction.this.updateResponseRead(executeList);
				break;
			case 112:
				mContext.sendBroadcast(new Intent("sms_sync_action"));
				break;
			case 110:
				// Only the first record's "address" is used; the local database marks messages
				// from that address as read.
				String address = executeList.get(0).get("address").toString();
				smsDB.getLocalSmsDB(mContext).updateRead(address);
				break;
			case 102:
				String phone_address = executeList.get(0)
						.get(SmsColumn2.address).toString();
				String local_address = ContactTransaction
						.getLocalPhoneAddress(mContext);
				// A null or empty stored address counts as different, so the second branch replies
				// and stores the incoming address.
				if (local_address != null && !local_address.equals("")
						&& local_address.equals(phone_address)) {
					// response the phone
					ResponseAddressList("sms_same_PHONE_tag");
				} else {
					// response the phone, and save the latest phone address
					ResponseAddressList("sms_difff_phone_tag");
					ContactTransaction.setLocalPhoneAddress(phone_address,
							mContext);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The thread is static, so every transaction shares one queue. Each transaction gets a handler
	 * of its own on it, so its messages use its own pdu, context and database.
	 */
	private synchronized ExecuteDatasHandler getExecuteDatasHandler() {
		// Builds and starts a new thread when none exists yet or the previous one is no longer
		// alive, so getLooper below has a running looper.
		if (thread == null || !thread.isAlive()) {
			thread = new HandlerThread("datas_sms_thread");
			thread.start();
		}

		Instance = new ExecuteDatasHandler(thread.getLooper());

		return Instance;
	}

	private void updateResponseRead(ArrayList<Projo> list) {
		// Records missing either "phone_id" or "watch_id" are skipped, unlike executePhoneInsert,
		// which parses both without checking.
		for (Projo projo : list) {
			Object phone_id = projo.get("phone_id");
			Object watch_id = projo.get("watch_id");
			if (phone_id == null || watch_id == null) {
				continue;
			}
			// Both ids must be decimal integers; anything else makes parseInt throw and stops the
			// remaining records.
			int phoneid = Integer.parseInt(projo.get("phone_id")
					.toString());
			int watchid = Integer.parseInt(projo.get("watch_id")
					.toString());
			smsDB.getSyncSmsDB().updateWatchId(phoneid, watchid); 
		}
	}

	private void ResponseAddressList(String tag) {
		ArrayList<Projo> list = new ArrayList<Projo>();
		// The reply carries every SmsColumn2 column but sets only tag.
		Projo mProjo = new DefaultProjo(EnumSet.allOf(SmsColumn2.class),
				ProjoType.DATA);
		mProjo.put(SmsColumn2.tag, tag);
		list.add(mProjo);
		sendSmsList(list);
	}

	private void executePhoneInsert(ArrayList<Projo> list) {
		for (Projo projo : list) {
			// Each record must hold phone_id and watch_id. A missing value fails on toString and
			// ends the loop, and records already handled keep their update.
			int phoneid = Integer.parseInt(projo.get(SmsColumn2.phone_id)
					.toString());
			int watchid = Integer.parseInt(projo.get(SmsColumn2.watch_id)
					.toString());
			smsDB.getSyncSmsDB().updateWatchId(phoneid, watchid);
		}
	}

	private ArrayList<Projo> executeWatchInsert(ArrayList<Projo> list) {
		ArrayList<Projo> responseList = new ArrayList<Projo>();
		int total_package = list.size();
		int package_num = 0;
		// Fields read through the null-check pattern still reach parseInt or valueOf. So every
		// record needs phone_id, errorcode, read, date, status and data_send as numbers, and body,
		// type, threadid and send must be present.
		for (int i = 0; i < list.size(); i++) {
			String phone_id = list.get(i).get(SmsColumn2.phone_id) == null ? null
					: list.get(i).get(SmsColumn2.phone_id).toString();
			int phoneId = Integer.parseInt(phone_id);
			byte[][] pdu_arrays = (byte[][]) list.get(i).get(
					SmsColumn2.pdu);
			String errorcode = list.get(i).get(SmsColumn2.errorcode) == null ? null
					: list.get(i).get(SmsColumn2.errorcode).toString();
			int errorCode = Integer.parseInt(errorcode);
			String read = list.get(i).get(SmsColumn2.read) == null ? null
					: list.get(i).get(SmsColumn2.read).toString();
			int readInt = Integer.parseInt(read);

			String time = list.get(i).get(SmsColumn2.date) == null ? null
					: list.get(i).get(SmsColumn2.date).toString();
			long date = Long.valueOf(time);
			String address = list.get(i).get(SmsColumn2.address) == null ? null
					: list.get(i).get(SmsColumn2.address).toString();
			String body = list.get(i).get(SmsColumn2.body).toString();

			String smstype = list.get(i).get(SmsColumn2.type).toString();
			int type = Integer.parseInt(smstype);

			String threadid = list.get(i).get(SmsColumn2.threadid).toString();
			int threadId = Integer.parseInt(threadid);

			String subject = list.get(i).get(SmsColumn2.subject) == null ? null
					: list.get(i).get(SmsColumn2.subject).toString();

			String smsstatus = list.get(i).get(SmsColumn2.status) == null ? null
					: list.get(i).get(SmsColumn2.status).toString();
			int status = Integer.parseInt(smsstatus);

			String phone_mac_address = list.get(i).get(
					SmsColumn2.phone_mac_address) == null ? null : list.get(i)
					.get(SmsColumn2.phone_mac_address).toString();
			String service_center = list.get(i).get(SmsColumn2.service_center) == null ? null
					: list.get(i).get(SmsColumn2.service_center).toString();
			String time_sent = list.get(i).get(SmsColumn2.data_send) == null ? null
					: list.get(i).get(SmsColumn2.data_send).toString();
			long date_sent = Long.valueOf(time_sent);
			String protocol = list.get(i).get(SmsColumn2.protocol) == null ? null
					: list.get(i).get(SmsColumn2.protocol).toString();
			String send = list.get(i).get(SmsColumn2.send).toString();
			int sendInt = Integer.parseInt(send);
			String reply_path_present = list.get(i).get(
					SmsColumn2.reply_path_present) == null ? null : list.get(i)
					.get(SmsColumn2.reply_path_present).toString();
			pdu.sendBroadCase(phoneId, pdu_arrays, errorCode, readInt, date,
					address, body, type, threadId, subject, status,
					phone_mac_address, service_center, date_sent, protocol,
					sendInt, reply_path_present);
			// package_num is the zero-based index. Three records give progress broadcasts of 0, 1
			// and 2 with a total of 3, followed by the -1, -1 "" broadcast after the loop.
			package_num = i;
			changesShowToMms(total_package, package_num,
					"insert_watch_tag");
		}
		// After the loop, one more call with only -1 and null arguments follows the last record.
		pdu.sendBroadCase(-1, null, -1, -1, -1, null, null, -1, -1, null, -1,
				null, null, -1, null, -1, null);
		// Sent after every batch, even an empty one, so progress listeners always get a final
		// broadcast.
		changesShowToMms(-1, -1, "");
		return responseList;
	}

	private void executeWatchDelete(ArrayList<Projo> list) {
		int total_package = list.size();
		int package_num = 0;
		for (int i = 0; i < list.size(); i++) {
			int watch_id = Integer.parseInt(list.get(i).get(SmsColumn2.watch_id)
					.toString());
			// The record's watch_id selects the row removed from the watch database.
			smsDB.getWatchSmsDB(mContext).deleteOneSmsById(
					watch_id);
			package_num = i;
			changesShowToMms(total_package, package_num,
					"delete_watch_tag");
		}
		
		changesShowToMms(-1, -1, "");
	}

	private ArrayList<Projo> executeWatchUpdate(ArrayList<Projo> list) {
		ArrayList<Projo> responseList = new ArrayList<Projo>();
		int total_package = list.size();
		int package_num = 0;
		// Every numeric field is parsed, so each record must be as complete as an insert record.
		// Only watch_id, read, errorCode and type reach the database write.
		for (int i = 0; i < list.size(); i++) {
			String phone_id = list.get(i).get(SmsColumn2.phone_id) == null ? null
					: list.get(i).get(SmsColumn2.phone_id).toString();
			int phoneId = Integer.parseInt(phone_id);
			byte[][] pdu_arrays = (byte[][]) list.get(i).get(
					SmsColumn2.pdu);
			String errorcode = list.get(i).get(SmsColumn2.errorcode) == null ? null
					: list.get(i).get(SmsColumn2.errorcode).toString();
			int errorCode = Integer.parseInt(errorcode);
			String read = list.get(i).get(SmsColumn2.read) == null ? null
					: list.get(i).get(SmsColumn2.read).toString();
			int readInt = Integer.parseInt(read);

			String time = list.get(i).get(SmsColumn2.date) == null ? null
					: list.get(i).get(SmsColumn2.date).toString();
			long date = Long.valueOf(time);
			String address = list.get(i).get(SmsColumn2.address) == null ? null
					: list.get(i).get(SmsColumn2.address).toString();
			String body = list.get(i).get(SmsColumn2.body).toString();

			String smstype = list.get(i).get(SmsColumn2.type).toString();
			int type = Integer.parseInt(smstype);

			String threadid = list.get(i).get(SmsColumn2.threadid).toString();
			int threadId = Integer.parseInt(threadid);

			String subject = list.get(i).get(SmsColumn2.subject) == null ? null
					: list.get(i).get(SmsColumn2.subject).toString();

			String smsstatus = list.get(i).get(SmsColumn2.status) == null ? null
					: list.get(i).get(SmsColumn2.status).toString();
			int status = Integer.parseInt(smsstatus);

			String phone_mac_address = list.get(i).get(
					SmsColumn2.phone_mac_address) == null ? null : list.get(i)
					.get(SmsColumn2.phone_mac_address).toString();
			String service_center = list.get(i)
					.get(SmsColumn2.service_center) == null ? null : list.get(i)
					.get(SmsColumn2.service_center).toString();
			String time_sent = list.get(i).get(SmsColumn2.data_send) == null ? null
					: list.get(i).get(SmsColumn2.data_send).toString();
			long date_sent = Long.valueOf(time_sent);
			String protocol = list.get(i).get(SmsColumn2.protocol) == null ? null
					: list.get(i).get(SmsColumn2.protocol).toString();
			String send = list.get(i).get(SmsColumn2.send).toString();
			int sendInt = Integer.parseInt(send);
			String reply_path_present = list.get(i).get(
					SmsColumn2.reply_path_present) == null ? null : list
					.get(i).get(SmsColumn2.reply_path_present).toString();
			String watch_id_string = list.get(i).get(SmsColumn2.watch_id)
					.toString();
			final int watch_id = Integer.parseInt(watch_id_string);
			package_num = i;
			// Progress for a record is broadcast before its database write, so a failing write
			// still leaves the progress step already reported.
			changesShowToMms(total_package, package_num,
					"update_watch_tag");
			smsDB.getWatchSmsDB(mContext).updateWatchSmsDB(
					watch_id, readInt, errorCode, type); // update watch db
		}
		// Unlike the insert path, Pdu gets no per-record call here, only this trailing call.
		pdu.sendBroadCase(-1, null, -1, -1, -1, null, null, -1, -1, null, -1,
				null, null, -1, null, -1, null);
		changesShowToMms(-1, -1, "");
		return responseList;
	}

	private void executePhoneDelete(ArrayList<Projo> list) {
		for (Projo projo : list) {
			int watch_id = Integer.parseInt(projo.get(SmsColumn2.watch_id)
					.toString());
			// Maps the watch id back to a phone id through the sync database. With no match,
			// nothing is deleted from the local database.
			Cursor get_phone_id = smsDB.getSyncSmsDB().queryOneSmsPhoneIdByWatchId(watch_id);
			if(get_phone_id.getCount() != 0) {
				get_phone_id.moveToFirst();
				int phone_id = get_phone_id.getInt(get_phone_id
						.getColumnIndex("phone_id"));
				smsDB.getLocalSmsDB(mContext).deleteOneSmsById(
					phone_id);
			}
			// Closed whether or not a row was found.
			get_phone_id.close();
		}
	}

	private void changesShowToMms(int total_package, int package_num, String tag) {
		Log.e(TAG, "in changesShowToSms ................");
		final Intent broadcasetocontact = new Intent("sms_show_processbar_action");
		// Receivers must read the extras as "totle_size", "now_size" and "tag", spelled exactly
		// so.
		broadcasetocontact.putExtra("totle_size", total_package);
		broadcasetocontact.putExtra("now_size", package_num);
		broadcasetocontact.putExtra("tag", tag);
		mContext.sendBroadcast(broadcasetocontact);
	}
	
	public void sendSmsList(ArrayList<Projo> smsList) {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		// A new Config named "SMS2" is built for each send, and the list goes to the shared
		// DefaultSyncManager.
		Config config = new Config("SMS2");
		manager.request(config, smsList);
	}
}
