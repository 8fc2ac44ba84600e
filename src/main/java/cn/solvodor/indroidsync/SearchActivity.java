/*
 * Lets the user find a nearby watch over Bluetooth, bond with it and connect through
 * DefaultSyncManager, finishing with RESULT_OK once connected. The search button first makes sure
 * Bluetooth is on, asking the system otherwise, and onActivityResult starts the scan once the user
 * agrees. A receiver registered between onResume and onPause collects matching devices into
 * mScanDevices. When discovery finishes it shows either a not-found dialog or a radio list to pick
 * from. Picking a device either requests bonding or, if it is already bonded, connects; a later
 * bonded broadcast also starts the connect, and a "receiver.action.STATE_CHANGE" broadcast hands
 * the outcome to connectFinished.
 */
package cn.solvodor.indroidsync;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zendabex.sync.R;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SearchActivity extends Activity {
	/**
	 * Request code that onActivityResult matches to recognise the reply from the enable-Bluetooth
	 * prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 0;
	private BluetoothAdapter mAdapter = null;
	private DefaultSyncManager mManager = null;
	private Button mSearchBtn = null;
	/**
	 * Found devices keyed by hardware address, so a device reported more than once stays a single
	 * entry; nothing here clears the map, so entries accumulate across scans.
	 */
	private HashMap<String, BluetoothDevice> mScanDevices = new HashMap<String, BluetoothDevice>();
	private ImageView mBtTipsIv = null;
	/**
	 * Non-null only while the scanning dialog is up; showScanningDialog uses it as a guard so
	 * repeated discovery-started or found events don't stack dialogs.
	 */
	private AlertDialog mScanningDlg = null;
	private RadioGroup mScanDevicesList = null;
	private AlertDialog mScanDevicesDlg = null;
	/**
	 * Device picked in the list, kept so the bond-failed dialog can retry startBondWithWatch on
	 * the same device.
	 */
	private BluetoothDevice mBondDevice = null;
	private ProgressDialog mConnectProgressDlg = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		// getActionBar exists only from API 11, hence the version check and the lint suppression
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if(actionBar != null) {
				actionBar.hide();
			}
		}
		
		// Null on hardware without Bluetooth; startScanning and enableBluetooth both check for
		// that.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mManager = DefaultSyncManager.getDefault();
		mSearchBtn = (Button) findViewById(R.id.search_watch_btn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// enableBluetooth returns false when it had to ask the user to turn Bluetooth on;
				// the scan then starts from onActivityResult instead.
				if (enableBluetooth()) {
					startScanning();
				}
			}
		});
		
		mBtTipsIv = (ImageView) findViewById(R.id.bt_tips_iv);
		// Locales whose language code ends with "zh" keep the layout's image; every other locale
		// gets the English tips image.
		if(!(getResources().getConfiguration().locale.getLanguage().endsWith("zh"))) {
			mBtTipsIv.setImageResource(R.drawable.bluetooth_tips_en);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The last action is an app-defined broadcast that carries the connection state for
		// connectFinished.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction("receiver.action.STATE_CHANGE");
		registerReceiver(mBluetoothReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume; broadcasts sent while paused, such as discovery
		// finishing, are not received.
		unregisterReceiver(mBluetoothReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void startScanning() {
		// Skips when discovery is already running, so a second tap during a scan neither restarts
		// it nor opens another dialog.
		if (mAdapter != null && (!mAdapter.isDiscovering())) {
			mAdapter.startDiscovery();
			showScanningDialog();
		}
	}

	private void showScanningDialog() {
		if (mScanningDlg == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			mScanningDlg = builder.create();
			mScanningDlg.setTitle(R.string.please_waiting);
			mScanningDlg.setMessage(getString(R.string.searching_bt_device));
			// Any dismissal, by the user or by dismissScanningDialog, cancels discovery if it is
			// still running; after a discovery-finished broadcast nothing is left to cancel.
			mScanningDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mAdapter != null && mAdapter.isDiscovering()) {
						mAdapter.cancelDiscovery();
					}
				}
			});
			mScanningDlg.show();
		}
	}
	
	private void dismissScanningDialog() {
		if (mScanningDlg != null) {
			mScanningDlg.dismiss();
			// Cleared so the next scan builds a fresh dialog.
			mScanningDlg = null;
		}
	}

	private void showScanDevicesDialog() {
		// The RadioGroup and its dialog are built once and reused; only the buttons are rebuilt
		// each time, from the current contents of mScanDevices.
		if (mScanDevicesList == null) {
			mScanDevicesList = new RadioGroup(this);
		}
		
		mScanDevicesList.removeAllViews();
		int id = -1;
		for (BluetoothDevice device : mScanDevices.values()) {
			RadioButton rb = new RadioButton(this);
			rb.setTag(device);
			rb.setText(device.getName());	
			mScanDevicesList.addView(rb);
			// The first button's generated id is kept so the first device comes preselected; id
			// stays -1 when the map is empty and nothing is checked.
			if (id == -1) {
				id = rb.getId();
			}
		}
		
		if (id != -1) {
			mScanDevicesList.check(id);
		}

		if (mScanDevicesDlg == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(mScanDevicesList);
			builder.setTitle(R.string.has_found_zwatches);
			builder.setPositiveButton(R.string.pair_and_bond, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The checked id is looked up in the group to get back the device stored as
					// that button's tag.
					int id = mScanDevicesList.getCheckedRadioButtonId();
					RadioButton rBtn = (RadioButton) mScanDevicesList.findViewById(id);
					if (rBtn != null) {
						mBondDevice = (BluetoothDevice) rBtn.getTag();
						startBondWithWatch();
						dissmissScanDevicesDialog();
					}
				}
			});
			mScanDevicesDlg = builder.create();
		}
		
		mScanDevicesDlg.show();
	}
	

	
	private void startBondWithWatch() {
		// Discovery is cancelled before any pairing or connect is started.
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		
		if (mBondDevice != null) {
			// BOND_NONE requests pairing, and the connect then comes from the bonded broadcast; an
			// already bonded device connects at once, and BOND_BONDING does nothing.
			if (mBondDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				startPair(mBondDevice);
			} else if (mBondDevice.getBondState() == BluetoothDevice.BOND_BONDED){
				startConnect(mBondDevice);
			}
		}
	}
	
	private void startConnect(BluetoothDevice device) {
		// The progress dialog cannot be cancelled, so it stays up until connectFinished dismisses
		// it on the state broadcast.
		mConnectProgressDlg = new ProgressDialog(this);
		mConnectProgressDlg.setIndeterminate(true);
		mConnectProgressDlg.setCancelable(false);
		mConnectProgressDlg.setMessage(getString(R.string.waiting));
		mConnectProgressDlg.show();
		mManager.connect(device.getAddress());
	}
	
	private void connectFinished(int connectState) {
		if (mConnectProgressDlg != null && mConnectProgressDlg.isShowing()) {
			mConnectProgressDlg.dismiss();
			mConnectProgressDlg = null;
		}

		// Only a state value of 12 counts as connected; any other value, including the default 10
		// used when the extra is missing, leads to the bond-failed dialog.
		boolean isConnect = connectState == 12;

		if (isConnect) {
			finishSearch(isConnect);
		} else {
			showBondFailedDialog();
		}
	}

	private void showNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.not_found_zwatch);
		
		builder.setMessage(R.string.confirm_zwatch);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.try_find_zwatch, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs startScanning again, which again does nothing if discovery is still
				// running.
				startScanning();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showBondFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bond_failed);
		builder.setMessage(R.string.bond_failed_msg);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retries with mBondDevice, repeating the pair-or-connect choice for the same
				// device.
				startBondWithWatch();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	private void startPair(BluetoothDevice device) {
		try {
			// createBond is looked up by name and invoked on the device; any exception ends the
			// attempt without a message.
			Method createBondMethod = BluetoothDevice.class
					.getMethod("createBond");
			createBondMethod.invoke(device);
		} catch (Exception e) {
			
		}
	}
	
	private void dissmissScanDevicesDialog() {
		if (mScanDevicesDlg == null) {
			mScanDevicesDlg.dismiss();
			mScanDevicesDlg = null;
		}
	}
	
	private boolean enableBluetooth() {
		boolean result = true;

		// With Bluetooth off this launches the system enable prompt and returns false; a null
		// adapter returns true, and startScanning then does nothing.
		if (mAdapter != null && (!mAdapter.isEnabled())) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			Toast.makeText(this, getString(R.string.enable_bt), Toast.LENGTH_LONG).show();
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			result = false;
		}
		
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			switch (resultCode) {
			// Accepting the prompt starts the scan directly; refusing closes the activity without
			// setting a result, so the caller gets RESULT_CANCELED.
			case Activity.RESULT_OK:
				startScanning();
				break;
			case Activity.RESULT_CANCELED:
				Toast.makeText(this, getString(R.string.failed_enable_bt), Toast.LENGTH_LONG).show();
				finish();
				break;
			}
			break;
		}
	}
	
	private void finishSearch(boolean isConnect) {
		// RESULT_OK tells the caller a watch is connected; the only call here passes true.
		setResult(isConnect ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}
	
	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// A bonded event for any device, not only mBondDevice, starts a connect to that
				// device.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					break;
				case BluetoothDevice.BOND_BONDING:
					break;
				case BluetoothDevice.BOND_BONDED:
					startConnect(device);
					break;
				}
				
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null || device.getAddress() == null || device.getName() == null)
					return ;
				
				// A device is kept only if its address is new and its name begins with one of the
				// listed prefixes; devices without a name or address were already dropped above.
				if(mScanDevices.get(device.getAddress()) == null && (device.getName().startsWith("ZWatch") || device.getName().startsWith("ZWatch Z1 Lite") || device.getName().startsWith("SpeedUp")) ) {
					mScanDevices.put(device.getAddress(), device);
					// A found device can arrive when no scanning dialog is open, so one is opened
					// first to receive the message.
					if (mScanningDlg == null) {
						showScanningDialog();
					}
					mScanningDlg.setMessage(getString(R.string.has_found_zwatch) + device.getName());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				showScanningDialog();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				dismissScanningDialog();
				// With no matching device, the user is offered a retry; otherwise the list of
				// found devices is shown.
				if (mScanDevices.size() < 1) {
					showNotFoundDialog();
				} else {
					showScanDevicesDialog();
				}
			} else if ("receiver.action.STATE_CHANGE".equals(action)) {
				if (intent != null) {
					// Connection state is read from "extra_state", defaulting to 10 when absent.
					int state = intent.getIntExtra("extra_state", 10);
					connectFinished(state);
				}
			}
		}
		
	};
}
