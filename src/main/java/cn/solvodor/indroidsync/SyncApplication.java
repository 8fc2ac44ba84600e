/*
 * Runs once per process at startup: builds the sync manager, registers the modules, which calls
 * each module's onCreate, and then starts the contact sync service.
 */
package cn.solvodor.indroidsync;

import android.app.Application;
import android.content.Intent;

import cn.solvodor.indroidsync.camera.CameraModule;
import cn.solvodor.indroidsync.contactsms.contacts.phone.ContactSyncService;
import cn.solvodor.indroidsync.contactsms.sms2.Sms2Module;
import cn.solvodor.indroidsync.phone.PhoneModule;
import cn.solvodor.indroidsync.remotecontroller.RemoteControllerModule;

/**
 * The app's start: the sync manager with its transport, its modules, and the contact sync.
 */
public class SyncApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// init must come first, because registerModule and every getDefault() caller need the
		// manager it stores.
		DefaultSyncManager manager = DefaultSyncManager.init(this);
		manager.registerModule(new PhoneModule());
		manager.registerModule(new CameraModule());
		manager.registerModule(RemoteControllerModule.getModule());
		manager.registerModule(new Sms2Module());
		startService(new Intent(this, ContactSyncService.class));
	}
}
