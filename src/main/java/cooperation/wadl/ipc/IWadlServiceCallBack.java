/*
 * The reverse channel: the main process passes a Stub to IWadlService.registerCallback, and the
 * service holds the Proxy it gets back and calls onRemoteCommand on it. Stub.onTransact and
 * Proxy.onRemoteCommand share one layout: token, command string, presence int, then the bundle.
 */
package cooperation.wadl.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The main process's side of the binder contract: the service calls onRemoteCommand for every
 * reverse command, heartbeat and monitor start/stop.
 */
public interface IWadlServiceCallBack extends IInterface {

    void onRemoteCommand(String cmd, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IWadlServiceCallBack {
        private static final String DESCRIPTOR = "cooperation.wadl.ipc.IWadlServiceCallBack";
        /**
         * The only method, so the only code onTransact accepts besides Binder's defaults.
         */
        static final int TRANSACTION_onRemoteCommand = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWadlServiceCallBack asInterface(IBinder obj) {
            // A null binder gives a null callback rather than a Proxy around null.
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A callback registered in the service's own process is called directly.
            if (local instanceof IWadlServiceCallBack) {
                return (IWadlServiceCallBack) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onRemoteCommand) {
                data.enforceInterface(DESCRIPTOR);
                String cmd = data.readString();
                // 0 means no bundle was sent; the callback then receives null.
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                onRemoteCommand(cmd, bundle);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWadlServiceCallBack {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRemoteCommand(String cmd, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmd);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Two-way call: the service thread sending the command waits here until the
                    // main process's onRemoteCommand returns, and an exception reported back is
                    // re-thrown by readException.
                    remote.transact(TRANSACTION_onRemoteCommand, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels return even when the remote
                    // process has died and transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
