/*
 * Fields of camera Projos, each with its value type; key() is the constant's own name, so a field
 * reads back under the same string, for example "pictureData".
 */
package cn.solvodor.indroidsync.camera;

import cn.solvodor.indroidsync.Column;

/**
 * The fields of the camera's answers to the watch.
 */
public enum CameraColumn implements Column {
	previewData(byte[].class),
	phoneResponseState(Integer.class),
	openCameraResult(Boolean.class),
	takePictureResult(Boolean.class),
	pictureData(byte[].class),
	picturePath(String.class),
	exit(String.class);

	private final Class<?> mType;

	CameraColumn(Class<?> type) {
		mType = type;
	}

	@Override
	public Class<?> type() {
		return mType;
	}

	@Override
	public String key() {
		return name();
	}
}
