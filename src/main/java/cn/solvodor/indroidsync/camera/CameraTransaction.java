/*
 * Turns each Projo the watch sent to the camera module into one start request to
 * CameraWindowService, in list order.
 */
package cn.solvodor.indroidsync.camera;

import android.content.Intent;

import cn.solvodor.indroidsync.Transaction;
import cn.solvodor.indroidsync.data.Projo;

import java.util.ArrayList;

/**
 * The watch's camera requests: each Projo's "requestId" (0 open with "maxBound", 1 take a
 * picture, 2 switch camera, 3 close) goes to CameraWindowService as a start request.
 */
public class CameraTransaction extends Transaction {
	@Override
	public void onStart(ArrayList<Projo> datas) {
		for (Projo projo : datas) {
			Intent intent = new Intent(mContext, CameraWindowService.class);
			// requestId must be present as an Integer, because the cast unboxes it; maxBound is
			// optional and is left out of the Intent when absent.
			intent.putExtra("requestId", (int) (Integer) projo.get("requestId"));
			Object maxBound = projo.get("maxBound");
			if (maxBound != null) {
				intent.putExtra("maxBound", (int) (Integer) maxBound);
			}
			mContext.startService(intent);
		}
	}
}
