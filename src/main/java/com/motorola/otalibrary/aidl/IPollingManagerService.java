/*
 * Defines a Binder IPC contract through which an app registers, changes or removes its polling
 * schedule with a remote poller, identified by a name and secret. Stub is the service-side base:
 * it routes incoming transaction codes to the abstract methods. Its nested Proxy is the client
 * side: it writes the same arguments into a Parcel and reads back an int result. Both sides must
 * agree on the descriptor, the transaction numbers and the argument order, because values are read
 * by position.
 */
package com.motorola.otalibrary.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPollingManagerService extends IInterface {
	/**
	 * Service implementations extend this class and supply the three methods; the constructor
	 * attaches the object under DESCRIPTOR so that same-process lookups find it directly.
	 */
	abstract class Stub extends Binder implements IPollingManagerService {
		/**
		 * Client side of the IPC; with flags 0, each transact call waits for the service's reply.
		 */
		private static class Proxy implements IPollingManagerService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Register an application with the poller.
			 * @param appName
			 * @param appSecret
			 * @param contentUpdateAction
			 * @param contentUpdateCategories
			 * @param pollStartTime
			 * @param pollingInterval
			 * @param pollToleranceLower
			 * @param pollToleranceUpper
			 * @param repeating
			 * @throws RemoteException
			 */
			public int registerApp(String appName, String appSecret,
					String contentUpdateAction,
					String[] contentUpdateCategories, long pollStartTime,
					long pollingInterval, int pollToleranceLower,
					int pollToleranceUpper, boolean repeating) throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, so they go back
				// even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token goes first so that enforceInterface on the receiving side can
					// reject a call meant for another interface.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appName);
					_data.writeString(appSecret);
					_data.writeString(contentUpdateAction);
					// Write order must match the read order in the registerApp case of onTransact
					// exactly.
					_data.writeStringArray(contentUpdateCategories);
					_data.writeLong(pollStartTime);
					_data.writeLong(pollingInterval);
					_data.writeInt(pollToleranceLower);
					_data.writeInt(pollToleranceUpper);
					// The boolean is sent as 1 or 0; the receiver treats any nonzero value as
					// true.
					_data.writeInt((repeating ? 1 : 0));
					mRemote.transact(TRANSACTION_registerApp, _data, _reply, 0);
					// Rethrows an exception the service recorded, before the int result is read.
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int modifyApp(String appName, String appSecret,
					long pollStartTime, long pollingInterval,
					int pollToleranceLower, int pollToleranceUpper, boolean repeating) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appName);
					_data.writeString(appSecret);
					_data.writeLong(pollStartTime);
					_data.writeLong(pollingInterval);
					_data.writeInt(pollToleranceLower);
					_data.writeInt(pollToleranceUpper);
					_data.writeInt(repeating ? 1 : 0);
					mRemote.transact(TRANSACTION_modifyApp, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int unregisterApp(String appName, String appSecret) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appName);
					_data.writeString(appSecret);
					mRemote.transact(TRANSACTION_unregisterApp, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Sent as the interface token and returned for INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.motorola.otalibrary.aidl.IPollingManagerService";

		/**
		 * Codes must match on both sides of the connection.
		 */
		static final int TRANSACTION_modifyApp = 2;

		static final int TRANSACTION_registerApp = 1;

		static final int TRANSACTION_unregisterApp = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null in gives null out. An in-process object that implements the interface is returned
		 * without marshalling; any other binder is wrapped in a Proxy.
		 */
		public static IPollingManagerService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface localInterface = binder
					.queryLocalInterface(DESCRIPTOR);
			if ((localInterface != null)
					&& ((localInterface instanceof IPollingManagerService)))
				return (IPollingManagerService) localInterface;
			return new Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Unknown codes fall through to Binder's default handling. Each known case checks the
		 * token, reads the arguments in the order the Proxy wrote them, calls the implementation,
		 * and writes the no-exception marker before the result.
		 */
		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			switch (code) {
			default: {
				return super.onTransact(code, data, reply, flags);				
			}
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;				
			}
			case TRANSACTION_registerApp: {
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so these reads use the parcel in the
				// written order: name, secret, action, categories, start, interval, lower and
				// upper tolerance, flag.
				int result = registerApp(data.readString(), data.readString(), data.readString(),
						data.createStringArray(), data.readLong(), data.readLong(), data.readInt(),
						data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_modifyApp: {
				data.enforceInterface(DESCRIPTOR);
				int result = modifyApp(data.readString(), data.readString(), data.readLong(),
						data.readLong(), data.readInt(), data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_unregisterApp: {
				data.enforceInterface(DESCRIPTOR);
				int result = unregisterApp(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			}
		}
	}
    /**
     * Register an application with the poller.
     * @param appName
     * @param appSecret
     * @param contentUpdateAction
     * @param contentUpdateCategories
     * @param pollStartTime
     * @param pollingInterval
     * @param pollToleranceLower
     * @param pollToleranceUpper
     * @param repeating
     * @throws RemoteException
     */
    public int registerApp(String appName, 
    					   String appSecret, 
    					   String contentUpdateAction,
                           String []contentUpdateCategories,
    		               long pollStartTime, 
    		               long pollingInterval, 
    		               int pollToleranceLower, 
    		               int pollToleranceUpper,
    		               boolean repeating) throws RemoteException; 

    public int modifyApp(String appName, 
    					 String appSecret, 
                         long pollStartTime, 
                         long pollingInterval, 
                         int pollToleranceLower, 
                         int pollToleranceUpper, boolean repeat) throws RemoteException;

    public int unregisterApp(String appName, 
    					     String appSecret) throws RemoteException;
}
