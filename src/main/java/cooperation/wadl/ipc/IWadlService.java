/*
 * Binder plumbing for the download service. A client calls Stub.asInterface on the service's
 * IBinder: in the same process it gets the service object itself, otherwise a Proxy that packs
 * each call into a Parcel, sends it with transact and waits. On the service side Stub.onTransact
 * unpacks the same Parcel layout and calls the real implementation. Proxy and onTransact must
 * write and read the fields in exactly the same order.
 */
package cooperation.wadl.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder contract of the download service: the main process sends commands (the command name
 * and a bundle) and registers callbacks that receive the service's reverse commands.
 */
public interface IWadlService extends IInterface {

    void sendRemoteCommand(String cmdName, Bundle msgBundle) throws RemoteException;

    void registerCallback(IWadlServiceCallBack cb) throws RemoteException;

    void unregisterCallback(IWadlServiceCallBack cb) throws RemoteException;

    abstract class Stub extends Binder implements IWadlService {
        /**
         * Written first into every request and checked by enforceInterface, so both processes must
         * agree on this string.
         */
        private static final String DESCRIPTOR = "cooperation.wadl.ipc.IWadlService";
        /**
         * Each code identifies one method on the wire; both sides must use the same numbers, or a
         * call reaches the wrong method.
         */
        static final int TRANSACTION_sendRemoteCommand = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface returns the object
            // itself and same-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IWadlService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Same process: calls go straight to the implementation without being parcelled.
            if (local instanceof IWadlService) {
                return (IWadlService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_sendRemoteCommand:
                    // A parcel whose leading token is not DESCRIPTOR makes enforceInterface throw
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    String cmdName = data.readString();
                    // The int before the bundle is a presence flag: 0 means the proxy had a null
                    // bundle, which arrives here as null.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    sendRemoteCommand(cmdName, bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder yields the caller's callback binder; asInterface wraps it
                    // in a callback Proxy, or gives null when none was sent.
                    registerCallback(IWadlServiceCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IWadlServiceCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes, including the framework's own interface query, go to Binder's
                    // default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWadlService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendRemoteCommand(String cmdName, Bundle msgBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmdName);
                    if (msgBundle != null) {
                        data.writeInt(1);
                        msgBundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking two-way call; the calling thread waits until
                    // the service's onTransact returns.
                    remote.transact(TRANSACTION_sendRemoteCommand, data, reply, 0);
                    // Re-throws on this side an exception the service reported in the reply.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and go back in finally, also when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IWadlServiceCallBack cb) throws RemoteException {
                transactCallback(TRANSACTION_registerCallback, cb);
            }

            @Override
            public void unregisterCallback(IWadlServiceCallBack cb) throws RemoteException {
                transactCallback(TRANSACTION_unregisterCallback, cb);
            }

            private void transactCallback(int code, IWadlServiceCallBack cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder and arrives as null in the service.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
