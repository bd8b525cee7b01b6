/*
 * Binder interface for controlling the daemon's transport services, laid out like AIDL-generated
 * code. Stub is the receiving side: its constructor registers it under DESCRIPTOR, so asInterface
 * returns the object itself within the same process, and onTransact decodes each transaction code
 * into a call. Proxy is the calling side for a remote binder: each method writes the token and
 * arguments to a Parcel, transacts synchronously, rethrows any exception recorded in the reply,
 * and recycles both parcels. Argument order and codes must match on both sides.
 */
package com.belrivia.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceInterface extends IInterface {

    public static abstract class Stub extends Binder implements IServiceInterface
    {

        /**
         * Interface token that every proxy call writes and enforceInterface checks; both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.belrivia.service.IServiceInterface";

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION, and Proxy and onTransact
         * must agree on each one.
         */
        static final int TRANSACTION_basicTypes = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_startService = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stopService = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setCommunicationType = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Lets queryLocalInterface find this object, which is what lets asInterface skip the
            // proxy in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.belrivia.service.IServiceInterface interface,
         * generating a proxy if needed.
         */
        public static IServiceInterface asInterface(IBinder obj)
        {

            // A null binder gives a null interface.
            if ((obj == null))
            {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // Same-process binder: the real object is returned and calls bypass parceling.
            if (((iin != null) && (iin instanceof IServiceInterface)))
            {
                return ((IServiceInterface) iin);
            }

            // Any other binder is wrapped so each call becomes a transaction.
            return new IServiceInterface.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                // INTERFACE_TRANSACTION is the framework's descriptor query, answered without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_basicTypes:
                {
                    // Reads the fields in exactly the order Proxy.basicTypes writes them. Booleans
                    // travel as an int, and any non-zero value means true.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    long _arg1;
                    _arg1 = data.readLong();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    float _arg3;
                    _arg3 = data.readFloat();
                    double _arg4;
                    _arg4 = data.readDouble();
                    String _arg5;
                    _arg5 = data.readString();
                    this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // writeNoException marks success, so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startService:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.startService();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopService:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopService();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setCommunicationType:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.setCommunicationType(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceInterface
        {
            /**
             * Remote binder that every call is sent through; asBinder returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
			public void basicTypes(int anInt, long aLong, boolean aBoolean,
					float aFloat, double aDouble, String aString) throws RemoteException {
    			Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because enforceInterface reads it before any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anInt);
                    _data.writeLong(aLong);
                    _data.writeInt(((aBoolean)?(1):(0)));
                    _data.writeFloat(aFloat);
                    _data.writeDouble(aDouble);
                    _data.writeString(aString);
                    // Flag 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Parcels come from a pool and are returned in finally, so they are recycled
                    // even when an exception is thrown.
                    _reply.recycle();
                    _data.recycle();
                }
			}

            @Override
            public void startService() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startService, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopService() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopService, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCommunicationType(boolean wifiCommunication) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0, matching the non-zero test in onTransact.
                    _data.writeInt(((wifiCommunication)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setCommunicationType, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    public void basicTypes(int anInt, long aLong, boolean aBoolean,
            float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * Neither method takes a target; in DaemonService both act on the service that
     * isWifiCommunication selects.
     */
    public void startService() throws RemoteException;

    public void stopService() throws RemoteException;

    public void setCommunicationType(boolean wifiCommunication) throws RemoteException;
}
