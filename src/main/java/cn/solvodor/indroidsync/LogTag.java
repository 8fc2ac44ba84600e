/*
 * Logs an exception's full stack trace at error level under the given tag.
 */
package cn.solvodor.indroidsync;

import android.util.Log;

public class LogTag {
	public static void printExp(String tag, Exception e) {
		Log.e(tag, Log.getStackTraceString(e));
	}
}
