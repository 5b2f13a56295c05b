/*
 * Hand-written binder plumbing for a single remote call. Proxy writes the interface token, a
 * presence flag and the Bundle into a Parcel, sends transaction FIRST_CALL_TRANSACTION, then reads
 * an exception marker and the result string. Stub.onTransact unpacks the same layout and passes
 * the Bundle to the implementing getTrack. Stub.asInterface chooses between the local object and a
 * Proxy, so a caller in the same process never parcels anything.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the external BRouter app's routing service (bound by BRouterClient and
 * RouteCalculator). One call: the request bundle in, the route text (GPX or GeoJSON, as the
 * bundle's trackFormat asks) or an error message out. getTrack and queryRoute are the same call.
 */
public interface IRouterService extends IInterface {
    String DESCRIPTOR = "btools.routingapp.IBRouterService";
    int TRANSACTION_GET_TRACK = IBinder.FIRST_CALL_TRANSACTION;

    String getTrack(Bundle params) throws RemoteException;

    String queryRoute(Bundle params) throws RemoteException;

    /** Service side; asInterface turns a bound binder into a caller. */
    abstract class Stub extends Binder implements IRouterService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRouterService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process hands back the Stub itself, so calls go straight to
            // it; a remote binder is wrapped in a Proxy.
            if (local instanceof IRouterService) return (IRouterService) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String queryRoute(Bundle params) throws RemoteException {
            return getTrack(params);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_GET_TRACK) {
                data.enforceInterface(DESCRIPTOR);
                // The leading int says whether a Bundle follows. A 0 becomes a null params, which
                // matches the 1 or 0 that Proxy.getTrack writes.
                Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                String result = getTrack(params);
                // The no-exception marker must come before the result, because the caller runs
                // readException before readString; in any other order it would misread the reply.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // INTERFACE_TRANSACTION is the standard descriptor query sent by
            // IBinder.getInterfaceDescriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /** Caller side over a remote binder. */
    class Proxy implements IRouterService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        public static IRouterService fromBinder(IBinder binder) {
            return Stub.asInterface(binder);
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public String getTrack(Bundle params) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (params != null) {
                    data.writeInt(1);
                    params.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                // Flags 0 make the call synchronous, so reply is filled once transact returns.
                remote.transact(TRANSACTION_GET_TRACK, data, reply, 0);
                // Rethrows any exception the service side wrote, before the string is read.
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels go back to the pool on every path, including a thrown
                // RemoteException.
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public String queryRoute(Bundle params) throws RemoteException {
            return getTrack(params);
        }
    }
}
