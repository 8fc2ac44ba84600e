/*
 * Shows installed apps with a checkbox each and saves the unchecked package names as one
 * ';'-joined string under "package" in the "checked_packages" preferences. A background thread
 * reads the saved names into mPkgHashMap, then splits installed packages into user and system
 * lists. mApps points at whichever list is shown and stays null until loading ends. List refreshes
 * go through mHandler, so notifyDataSetChanged runs on the main thread. Confirming saves the list,
 * sends "checked_package_changed_action" and closes.
 */
package cn.solvodor.indroidsync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendabex.sync.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectAppsActivity extends Activity implements View.OnClickListener {
	/**
	 * The only message the handler reacts to; each one refreshes the list.
	 */
	private static final int NOTIFY_UPDATE_UI = 1;
	private ListView mListView = null;
	private MyAdapter mAdapter = null;
	private ArrayList<AppInfo> mUserApps = new ArrayList<AppInfo>();
	private ArrayList<AppInfo> mSystemApps = new ArrayList<AppInfo>();
	/**
	 * Volatile because the loader thread writes it and the main thread reads it; null means
	 * loading has not finished.
	 */
	private volatile ArrayList<AppInfo> mApps = null;
	/**
	 * Package names saved as unchecked; only the keys matter, and every value stored is false.
	 */
	private HashMap<String, Boolean> mPkgHashMap = new HashMap<String, Boolean>();
	private Context mContext = null;
	private Handler mHandler = null;
	private Button mSelectAllBtn = null;
	private Button mDisselectAllBtn = null;
	private Button mSelectOkBtn = null;
	private Button mUserAppsBtn = null;
	private Button mSystemAppsBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_apps_activity);
		
		mContext = this;

		mListView = (ListView) findViewById(R.id.apps_list);
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The model is updated along with the box because rows are recycled and getView
				// resets each box from isChecked.
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.selectCb.toggle();
				mApps.get(position).isChecked = holder.selectCb
						.isChecked();
			}
		});
		
		
		mSelectAllBtn = (Button) findViewById(R.id.select_all);
		mSelectAllBtn.setOnClickListener(this);
		
		mDisselectAllBtn = (Button) findViewById(R.id.disselect_all);
		mDisselectAllBtn.setOnClickListener(this);
		
		mSelectOkBtn = (Button) findViewById(R.id.select_ok);
		mSelectOkBtn.setOnClickListener(this);
		
		mUserAppsBtn = (Button) findViewById(R.id.user_apps_btn);
		mUserAppsBtn.setOnClickListener(this);
		
		mSystemAppsBtn = (Button) findViewById(R.id.system_apps_btn);
		mSystemAppsBtn.setOnClickListener(this);
		
		// Created in onCreate on the main thread, so messages sent from the loader thread are
		// handled there.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == NOTIFY_UPDATE_UI && mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				

			}

		};

		// Loading runs off the main thread; loadCheckedDataFromXml must come first because
		// initData reads mPkgHashMap to set each checkbox.
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadCheckedDataFromXml();
				initData();
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void loadCheckedDataFromXml() {
		mPkgHashMap.clear();
		// With nothing saved, the default string splits into two "true" entries, so no real
		// package is unchecked. Saved strings end with ';', and split drops the trailing empty
		// piece: "a;b;" gives keys a and b.
		String[] pkgArray = getSharedPreferences("checked_packages", Context.MODE_PRIVATE)
				.getString("package", "true;true").split(";");
		for(String s : pkgArray) {
			mPkgHashMap.put(s, false);// false means not checked
		}
	}
	
	private void initData() {
		PackageManager pm = getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (PackageInfo pInfo : packageInfos) {
			AppInfo info = new AppInfo();
			info.appName = pInfo.applicationInfo.loadLabel(pm).toString();
			info.packageName = pInfo.packageName;
			info.appIcon = pInfo.applicationInfo.loadIcon(pm);
			// Apps named in the saved list start unchecked; every other app, including newly
			// installed ones, starts checked.
			if (mPkgHashMap.containsKey(info.packageName)) {
				info.isChecked = false;
			} else {
				info.isChecked = true;
			}
			
			// Apps without FLAG_SYSTEM go to the user list; all others go to the system list.
			if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {// user apps
				mUserApps.add(info);
			} else {
				mSystemApps.add(info);
			}
		}
		// Set only after both lists are filled, so the list shows nothing and the tabs do nothing
		// until loading ends. The user list is shown first.
		mApps = mUserApps;
		mHandler.sendEmptyMessage(NOTIFY_UPDATE_UI);
	}

	class AppInfo {
		public String appName = null;
		public String packageName = null;
		public Drawable appIcon = null;
		public boolean isChecked = true;

	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// While mApps is null the list has no rows, so nothing is drawn during loading.
			return (mApps != null) ? mApps.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the AppInfo; the click handler reads mApps
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// Rows are inflated once and then reused; the ViewHolder kept as the tag spares
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.select_apps_item, null);
				vh = new ViewHolder();
				vh.appIconIv = (ImageView) convertView
						.findViewById(R.id.app_icon_iv);
				vh.appNameTv = (TextView) convertView
						.findViewById(R.id.app_name_tv);
				vh.selectCb = (CheckBox) convertView
						.findViewById(R.id.app_check_cb);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// set values.
			AppInfo info = mApps
					.get(position);
			vh.appIconIv.setImageDrawable(info.appIcon);
			vh.appNameTv.setText(info.appName);
			// The box is always set from the model, since a recycled row would otherwise keep the
			// state of the app it showed before.
			vh.selectCb.setChecked(info.isChecked);
			return convertView;
		}

	}

	class ViewHolder {
		ImageView appIconIv = null;
		TextView appNameTv = null;
		CheckBox selectCb = null;
	}
	
	/**
	 * Affects only the list currently shown, not the other tab.
	 */
	private void selectAllApps() {
		if (mApps != null) {
			for(AppInfo info : mApps) {
				info.isChecked = true;
			}
			mHandler.sendEmptyMessage(NOTIFY_UPDATE_UI);
		}
	}
	
	private void disselectAllApps() {
		if (mApps != null) {
			for(AppInfo info : mApps) {
				info.isChecked = false;
			}
			mHandler.sendEmptyMessage(NOTIFY_UPDATE_UI);
		}
	}
	
	private void selectOk() {
		String pkgNames = "";
		// Both lists are scanned whatever tab is shown: with apps a and b unchecked the saved
		// string is "a;b;". Before loading ends mApps is null and the tap does nothing.
		if (mApps != null) {
			for(AppInfo info : mUserApps) {
				if (!info.isChecked) {
					pkgNames += info.packageName;
					pkgNames += ";";
				}
			}
			for(AppInfo info : mSystemApps) {
				if (!info.isChecked) {
					pkgNames += info.packageName;
					pkgNames += ";";
				}
			}
			addFilterPackageName(pkgNames);
			sendBroadcast(new Intent("checked_package_changed_action"));
			finish();
		}
	}
	
	public void addFilterPackageName(String filterNames) {
		// clear() removes any other keys in that preferences file before the single "package"
		// value is written; commit writes synchronously.
		SharedPreferences.Editor editor = getSharedPreferences("checked_packages", Context.MODE_PRIVATE).edit().clear();
		editor.putString("package", filterNames);
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all:
			selectAllApps();
			break;
		case R.id.disselect_all:
			disselectAllApps();
			break;
		case R.id.select_ok:
			selectOk();
			break;
		case R.id.user_apps_btn:
			// Ignored until loading sets mApps, which keeps mApps null and the list empty until
			// both lists are complete.
			if (mApps != null) {
				mApps = mUserApps;
				mHandler.sendEmptyMessage(NOTIFY_UPDATE_UI);
			}
			break;
		case R.id.system_apps_btn:
			if (mApps != null) {
				mApps = mSystemApps;
				mHandler.sendEmptyMessage(NOTIFY_UPDATE_UI);
			}
			break;
		}
	}
}
