/*
 * Carries three read-only queries across processes over Binder: an int looked up by name, a page
 * of conversation threads, and a page of messages in one thread. A service subclasses Stub and
 * implements get, getThreads and getMessages, and onTransact unpacks each incoming call and runs
 * the matching method. Clients call asInterface, which returns the Stub itself when it lives in
 * the same process and otherwise wraps the binder in Proxy. Proxy and onTransact must agree on the
 * transaction code, the interface token and the order of every argument and result.
 */
package cn.solvodor.indroidsync.services.sms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISmsService extends IInterface {
	public int get(String name) throws RemoteException;

	public Thread[] getThreads(int position, int len) throws RemoteException;

	public Message[] getMessages(int thread_id, int position, int len)
			throws RemoteException;

	public static abstract class Stub extends Binder implements ISmsService {
		private static final String DESCRIPTOR = "cn.solvodor.indroidsync.services.sms.ISmsService";
		/**
		 * Proxy sends these codes and onTransact dispatches on them, so both sides must use the
		 * same offsets from FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_get = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getThreads = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getMessages = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
			// object, so calls made in the same process skip marshalling.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null, a local Stub is returned as is, and any other binder is
		 * wrapped in a new Proxy.
		 */
		public static ISmsService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ISmsService)
				return (ISmsService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers a descriptor query before any token check, since that query carries no
			// token.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_get: {
				// Throws if the caller's token is not DESCRIPTOR, and then reads the arguments in
				// the order Proxy wrote them.
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _result = get(_arg0);
				// The no-exception marker must come before the result, because Proxy calls
				// readException before it reads the int.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getThreads: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				Thread[] _result = getThreads(_arg0, _arg1);
				reply.writeNoException();
				// A null array is written as length -1, and createTypedArray on the client turns
				// that back into null.
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getMessages: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				int _arg2 = data.readInt();
				Message[] _result = getMessages(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			}
			// Codes not matched above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISmsService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public int get(String name) throws RemoteException {
				// The finally block returns both pooled parcels even when transact or
				// readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					mRemote.transact(Stub.TRANSACTION_get, _data, _reply, 0);
					// Rethrows an exception the remote side wrote in place of a result.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public Thread[] getThreads(int position, int len)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Thread[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(position);
					_data.writeInt(len);
					mRemote.transact(Stub.TRANSACTION_getThreads, _data, _reply, 0);
					_reply.readException();
					// Thread here is this package's Thread, not java.lang.Thread, and its CREATOR
					// rebuilds each element.
					_result = _reply.createTypedArray(Thread.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public Message[] getMessages(int thread_id, int first, int len)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Message[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes thread_id, first and len in the same order as the three readInt calls
					// in onTransact.
					_data.writeInt(thread_id);
					_data.writeInt(first);
					_data.writeInt(len);
					mRemote.transact(Stub.TRANSACTION_getMessages, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(Message.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
