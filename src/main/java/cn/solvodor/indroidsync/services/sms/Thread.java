/*
 * Holds one conversation summary record that getThreads sends between processes. Its eight fields
 * are set in the constructor and never changed. writeToParcel writes them in a fixed order, and
 * CREATOR reads them in the same order to rebuild the record, so the two must change together.
 * Within this package the name Thread means this class and hides java.lang.Thread, so code here
 * that needs the platform class must use its full name.
 */
package cn.solvodor.indroidsync.services.sms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Thread implements Serializable, Parcelable {
	private long _id;
	private String address;
	private long date;
	private int message_count;
	private String snippet;
	private int read;
	private int error;
	private int has_attachment;

	public Thread(long _id, String address, long date, int message_count,
			String snippet, int read, int error, int has_attachment) {
		super();
		this._id = _id;
		this.address = address;
		this.date = date;
		this.message_count = message_count;
		this.snippet = snippet;
		this.read = read;
		this.error = error;
		this.has_attachment = has_attachment;
	}

	public long get_id() {
		return _id;
	}

	public String getAddress() {
		return address;
	}

	public long getDate() {
		return date;
	}

	public int getMessage_count() {
		return message_count;
	}

	public String getSnippet() {
		return snippet;
	}

	public int getRead() {
		return read;
	}

	public int getError() {
		return error;
	}

	public int getHas_attachment() {
		return has_attachment;
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Writes a long, a string, a long, an int, a string and three ints in that order. A null
		// address or snippet is allowed, since readString returns it as null.
		dest.writeLong(this._id);
		dest.writeString(this.address);
		dest.writeLong(this.date);
		dest.writeInt(this.message_count);
		dest.writeString(this.snippet);
		dest.writeInt(this.read);
		dest.writeInt(this.error);
		dest.writeInt(this.has_attachment);
	}

	public static final Parcelable.Creator<Thread> CREATOR = new Parcelable.Creator<Thread>() {
		@Override
		public Thread createFromParcel(Parcel source) {
			// Reads the fields in the same order writeToParcel wrote them; swapping two reads of
			// the same type would silently move values between fields.
			long _id = source.readLong();
			String address = source.readString();
			long date = source.readLong();
			int message_count = source.readInt();
			String snippet = source.readString();
			int read = source.readInt();
			int error = source.readInt();
			int has_attachment = source.readInt();
			return new Thread(_id, address, date, message_count,
					snippet, read, error, has_attachment);
		}

		// Sizes the array that createTypedArray fills in Proxy.getThreads.
		public Thread[] newArray(int size) {
			return new Thread[size];
		}
	};

	@Override
	public String toString() {
		return "Thread [_id=" + _id + ", address=" + address + ", date=" + date
				+ ", message_count=" + message_count + ", snippet=" + snippet
				+ ", read=" + read + ", error=" + error + ", has_attachment="
				+ has_attachment + "]";
	}

}
