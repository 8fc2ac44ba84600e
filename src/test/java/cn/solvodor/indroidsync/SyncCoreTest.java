/*
 * Robolectric tests of DefaultSyncManager with one registered module, ECHO, whose transaction
 * records its mContext and the word it receives in sReceived. One test sends a word each way
 * through a connected Watch; the other shows that a request made with no watch reports -1 to its
 * callback.
 */
package cn.solvodor.indroidsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class SyncCoreTest {
	/**
	 * Static and never cleared, so the size check below counts exactly the two entries one
	 * transaction adds.
	 */
	static final List<Object> sReceived = new ArrayList<>();

	static class EchoModule extends Module {
		EchoModule() {
			super("ECHO");
		}

		@Override
		protected Transaction createTransaction() {
			return new Transaction() {
				@Override
				public void onStart(ArrayList<Projo> datas) {
					// The context goes in first and the word second, the order in which the
					// assertions read them.
					sReceived.add(mContext);
					sReceived.add(datas.get(0).get("word"));
				}
			};
		}
	}

	@Test
	public void watchConnectsReceivesAndSendsToModule() {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		manager.registerModule(new EchoModule());
		Watch watch = Watch.connect();

		Projo out = new DefaultProjo();
		out.put("word", "hello");
		manager.request(new Config("ECHO"), out);
		assertEquals("hello", watch.receive("ECHO").getDatas().get(0).get("word"));

		Projo in = new DefaultProjo();
		in.put("word", "hi");
		watch.send("ECHO", in);
		Watch.until(() -> sReceived.size() == 2);
		assertTrue(sReceived.get(0) instanceof Context);
		assertEquals("hi", sReceived.get(1));
	}

	@Test
	public void requestWithoutWatchCallsBackFailed() {
		List<Integer> results = new ArrayList<>();
		Config config = new Config("ECHO");
		// The result arrives as arg1 of this Message, handled on the main looper.
		config.mCallback = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				results.add(msg.arg1);
			}
		}.obtainMessage();
		DefaultSyncManager.getDefault().request(config, new DefaultProjo());
		Watch.until(() -> results.size() == 1);
		assertEquals(-1, (int) results.get(0));
	}
}
