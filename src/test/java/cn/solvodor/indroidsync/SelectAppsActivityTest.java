/*
 * Robolectric test of SelectAppsActivity, whose preference checked_packages/package holds a
 * semicolon-terminated list of unchecked packages. The test installs two user packages and one
 * system package, seeds the list with the system one and launches the screen through its launcher
 * entry. While loading is held back, OK and a tab switch must do nothing. Once the list has
 * loaded, every user app shows checked. Unchecking com.user.a and pressing OK stores
 * com.user.a;com.system.c;, broadcasts checked_package_changed_action and finishes.
 */
package cn.solvodor.indroidsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zendabex.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class SelectAppsActivityTest {
	/**
	 * com.system.c gets FLAG_SYSTEM and the others no flags, so it falls outside the user list
	 * checked below.
	 */
	private static void install(Application app, String pkg, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Collects the action of every broadcast the application has sent so far.
	 */
	private static List<String> sent(Application app) {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	@Test
	public void storesTheUncheckedApps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		install(app, "com.user.a", 0);
		install(app, "com.user.b", 0);
		install(app, "com.system.c", ApplicationInfo.FLAG_SYSTEM);
		SharedPreferences prefs = app.getSharedPreferences("checked_packages", 0);
		// commit() writes synchronously, so the stored list is in place before the activity reads
		// it.
		prefs.edit().putString("package", "com.system.c;").commit();

		// The launcher lists the app by its name, and the screen by its own, second.
		PackageManager pm = app.getPackageManager();
		// Restricted to this app's launcher entries, of which two are expected.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> entries = pm.queryIntentActivities(launcher, 0);
		assertEquals("Sync", entries.get(0).loadLabel(pm).toString());
		ResolveInfo entry = entries.get(1);
		assertEquals("Notification apps", entry.loadLabel(pm).toString());
		// Aimed at that entry's activity, the intent launches the screen as the launcher would.
		launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);

		SelectAppsActivity activity;
		// The loader thread reads the preferences under ContextImpl's lock: held, it cannot load.
		synchronized (Class.forName("android.app.ContextImpl")) {
			activity = (SelectAppsActivity) Robolectric.buildActivity(
					Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher)
					.setup().get();
			activity.findViewById(R.id.select_ok).performClick();
			assertFalse(activity.isFinishing());
			// Nor does a tab chosen before then.
			activity.findViewById(R.id.system_apps_btn).performClick();
			activity.findViewById(R.id.select_ok).performClick();
			assertFalse(activity.isFinishing());
		}
		ListView list = activity.findViewById(R.id.apps_list);
		// Outside the lock the loader can finish; the rows are read once the adapter has any.
		Watch.until(() -> list.getAdapter().getCount() > 0);

		// The user apps are listed (the app itself is one too), all checked.
		List<String> names = new ArrayList<>();
		int a = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.app_name_tv)).getText().toString();
			// No user app is in the stored list, so every row starts checked.
			assertTrue(((CheckBox) row.findViewById(R.id.app_check_cb)).isChecked());
			names.add(name);
			if (name.equals("com.user.a")) {
				a = i;
			}
		}
		assertTrue(names.toString(), names.contains("com.user.b") && !names.contains("com.system.c"));

		// Clicking the row unchecks com.user.a, which is why it joins the stored list.
		list.performItemClick(list.getAdapter().getView(a, null, list), a, a);
		activity.findViewById(R.id.select_ok).performClick();
		assertEquals("com.user.a;com.system.c;", prefs.getString("package", null));
		assertTrue(sent(app).contains("checked_package_changed_action"));
		assertTrue(activity.isFinishing());
	}
}
