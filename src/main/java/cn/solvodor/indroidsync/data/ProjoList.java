/*
 * Groups a module name with its Projos and the sender's callback for one send.
 */
package cn.solvodor.indroidsync.data;

import android.os.Message;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What crosses a channel: the module's name and its Projos. The sender's callback Message stays
 * on this side of the link.
 */
public class ProjoList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mModule;
	private final ArrayList<Projo> mDatas;
	/**
	 * transient, so a deserialized copy has a null callback.
	 */
	private transient Message mCallbackMsg;

	public ProjoList(String module, ArrayList<Projo> datas, Message callbackMsg) {
		mModule = module;
		// Kept as given and not copied, so later changes to the caller's list show here.
		mDatas = datas;
		mCallbackMsg = callbackMsg;
	}

	public String getModule() {
		return mModule;
	}

	public ArrayList<Projo> getDatas() {
		return mDatas;
	}

	public Message getCallbackMsg() {
		return mCallbackMsg;
	}
}
