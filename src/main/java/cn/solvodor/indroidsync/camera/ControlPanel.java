/*
 * Builds a lone Close button as the window's control view; a click calls whatever listener is set
 * at that moment and does nothing while none is set.
 */
package cn.solvodor.indroidsync.camera;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * The preview window's controls: a close button that tells the listener.
 */
public class ControlPanel {
	public interface Listener {
		void onClosePreviewWindow();
	}

	private final Button mClose;
	private Listener mListener;

	public ControlPanel(Context context) {
		mClose = new Button(context);
		mClose.setText("Close");
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClosePreviewWindow();
				}
			}
		});
	}

	public View getView() {
		return mClose;
	}

	/**
	 * May be called at any time, with null as well.
	 */
	public void setListener(Listener listener) {
		mListener = listener;
	}
}
