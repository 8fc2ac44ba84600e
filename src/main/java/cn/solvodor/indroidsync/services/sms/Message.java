/*
 * Holds one message record that getMessages sends between processes. Its nine fields are set once
 * in the constructor and never changed. writeToParcel writes them in a fixed order, and CREATOR
 * reads them back in that same order to rebuild the record. Any field added or reordered must
 * change the constructor, writeToParcel and createFromParcel together.
 */
package cn.solvodor.indroidsync.services.sms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Message implements Serializable, Parcelable {
	private long _id;
	private long thread_id;
	private long date;
	private String body;
	private int type;
	private long status;
	private int err_code;
	private int locked;
	private int flag;

	public Message(long _id, long thread_id, long date, String body, int type,
			long status, int err_code, int locked, int flag) {
		super();
		this._id = _id;
		this.thread_id = thread_id;
		this.date = date;
		this.body = body;
		this.type = type;
		this.status = status;
		this.err_code = err_code;
		this.locked = locked;
		this.flag = flag;
	}

	public long get_id() {
		return _id;
	}

	public long getThread_id() {
		return thread_id;
	}

	public long getDate() {
		return date;
	}

	public String getBody() {
		return body;
	}

	public int getType() {
		return type;
	}

	public long getStatus() {
		return status;
	}

	public int getErr_code() {
		return err_code;
	}

	public int getLocked() {
		return locked;
	}

	/**
	 * Returns true only when flag is 0; any other value gives false.
	 */
	public boolean isSms() {
		return flag == 0;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes three longs, a string, an int, a long and three ints in that order;
		// createFromParcel must read the same types in the same order or every later field is
		// misread.
		dest.writeLong(this._id);
		dest.writeLong(this.thread_id);
		dest.writeLong(this.date);
		dest.writeString(this.body);
		dest.writeInt(this.type);
		dest.writeLong(this.status);
		dest.writeInt(this.err_code);
		dest.writeInt(this.locked);
		dest.writeInt(this.flag);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel source) {
			// Reads the fields in exactly the order writeToParcel wrote them.
			long _id = source.readLong();
			long thread_id = source.readLong();
			long date = source.readLong();
			String body = source.readString();
			int type = source.readInt();
			long status = source.readLong();
			int err_code = source.readInt();
			int locked = source.readInt();
			int flag = source.readInt();
			return new Message(_id, thread_id, date, body, type, status,
					err_code, locked, flag);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	@Override
	public String toString() {
		return "Message [_id=" + _id + ", thread_id=" + thread_id + ", date="
				+ date + ", body=" + body + ", type=" + type + ", status="
				+ status + ", err_code=" + err_code + ", locked=" + locked
				+ ", flag=" + flag + "]";
	}

}
