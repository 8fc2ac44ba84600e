/*
 * Robolectric tests that drive SearchActivity through discovery, pairing and the Bluetooth-off
 * path by feeding it the broadcasts the system would send. launch() grants the scan and connect
 * permissions, sets the adapter's enabled state and clicks the search button. found() registers a
 * named device with a bond state and announces it. broadcast() delivers an intent and runs the
 * main looper, so receivers finish before the next assertion. The first test follows a found watch
 * through pairing to RESULT_OK; the second covers no watch, a failed bond and a refused enable
 * request.
 */
package cn.solvodor.indroidsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zendabex.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

	private SearchActivity launch(boolean btOn) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		shadowOf(mAdapter).setEnabled(btOn);
		// setup() takes the activity through create, start and resume before the button is
		// clicked.
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
		c.get().findViewById(R.id.search_watch_btn).performClick();
		return c.get();
	}

	private BluetoothDevice found(String address, String name, int bondState) {
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		// Lets the shadow's createBond() report success, so pairing can proceed.
		shadowOf(device).setCreatedBond(true);
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		return device;
	}

	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Without idling, receivers posted to the main looper would not have run when the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	@Test
	public void findsPairsAndConnectsWatch() {
		SearchActivity activity = launch(true);
		assertTrue(mAdapter.isDiscovering());
		BluetoothDevice watch = found(Watch.ADDRESS, "ZWatch 2", BluetoothDevice.BOND_NONE);
		found("66:77:88:99:AA:BB", "Headset", BluetoothDevice.BOND_NONE);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title(R.string.has_found_zwatches), shadowOf(list).getTitle());
		RadioGroup group = (RadioGroup) shadowOf(list).getView();
		// Only one of the two found devices is offered.
		assertEquals(1, group.getChildCount());
		assertEquals("ZWatch 2", ((RadioButton) group.getChildAt(0)).getText());

		// "pair" bonds the unbonded watch; the bond broadcast then connects it.
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothDevice.BOND_BONDED, watch.getBondState());
		// Bonding alone leaves the activity open.
		assertFalse(activity.isFinishing());
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, watch));

		Watch.accept();
		// The result code is read only once the activity is finishing.
		Watch.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void noWatchFailedBondAndRefusedBluetooth() {
		SearchActivity activity = launch(true);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(title(R.string.not_found_zwatch),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A state-change broadcast carrying extra_state 10 is expected to bring up the bond-failed
		// dialog while the activity stays open.
		broadcast(new Intent("receiver.action.STATE_CHANGE").putExtra("extra_state", 10));
		assertEquals(title(R.string.bond_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(activity.isFinishing());

		// With Bluetooth off, launching asks the system to enable it; that request is answered as
		// cancelled, which must show a toast and finish the activity.
		SearchActivity refused = launch(false);
		Intent request = shadowOf(refused).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(refused).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(title(R.string.failed_enable_bt), ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());
	}
}
