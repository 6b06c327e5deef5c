/*
 * Defines the binder interface that BoxService serves. Stub turns incoming transactions into
 * method calls on the service side, and Proxy turns method calls into transactions for a binder in
 * another process. asInterface picks between them. Each call writes the interface token and then
 * its arguments, and onTransact reads them back in the same order, so both sides must agree on
 * codes and order. Default offers a do-nothing implementation.
 */
package io.vivi.display.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import io.vivi.display.IMainActivity;

public interface IBoxService extends IInterface {
    /**
     * The token every Proxy call writes and onTransact checks; both sides must use the same
     * string.
     */
    String DESCRIPTOR = "io.vivi.display.service.IBoxService";

    /**
     * BoxService extends this class to implement the methods; onTransact decodes each transaction
     * into a call on them.
     */
    public static abstract class Stub extends Binder implements IBoxService {
        /**
         * Codes start at 1, which equals FIRST_CALL_TRANSACTION, so all eight fall in the range
         * where onTransact enforces the token; both sides must keep the same numbering.
         */
        static final int TRANSACTION_handleEmit = 1;
        static final int TRANSACTION_handleSetupSocket = 2;
        static final int TRANSACTION_handleSocketClose = 3;
        static final int TRANSACTION_handleSocketConnected = 4;
        static final int TRANSACTION_handleStartPendingPlayer = 5;
        static final int TRANSACTION_registerActivityDeath = 6;
        static final int TRANSACTION_setServiceBoxUrl = 7;
        static final int TRANSACTION_setServiceCallbacks = 8;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process returns the Stub itself, so calls
         * become direct method calls with no parceling. Any other binder is wrapped in a new
         * Proxy.
         */
        public static IBoxService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IBoxService)) {
                return (IBoxService) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only calls from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION must carry the
            // interface token, and enforceInterface rejects one whose token doesn't match
            // DESCRIPTOR.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Answers the framework's descriptor query, which carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_handleEmit:
                    // Reads the arguments in the order Proxy.handleEmit wrote them; swapping the
                    // reads would swap eventId and message.
                    handleEmit(data.readString(), data.readString());
                    // The no-exception marker is written before any result, so the Proxy's
                    // readException finds the status first.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_handleSetupSocket:
                    handleSetupSocket(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_handleSocketClose:
                    handleSocketClose();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_handleSocketConnected:
                    boolean socketConnected = handleSocketConnected();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, which the Proxy
                    // decodes with readInt() != 0.
                    reply.writeInt(socketConnected ? 1 : 0);
                    return true;
                case TRANSACTION_handleStartPendingPlayer:
                    handleStartPendingPlayer();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerActivityDeath:
                    registerActivityDeath(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setServiceBoxUrl:
                    setServiceBoxUrl(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setServiceCallbacks:
                    // The callback arrives as a strong binder, matching the Proxy's
                    // writeStrongInterface, and is converted with IMainActivity.Stub.asInterface.
                    setServiceCallbacks(IMainActivity.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    // Other codes go to Binder.onTransact, which handles the framework's own codes
                    // and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side, used when asInterface gets a binder from another process. Each method
         * obtains two parcels, writes the token and arguments, and makes a blocking transaction
         * with flags 0. It then checks the reply for an exception and recycles both parcels in
         * finally, so they go back to the pool even when transact throws.
         */
        private static class Proxy implements IBoxService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder rather than this wrapper, so callers can pass it on or
                // compare it with other binders.
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void registerActivityDeath(IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Sends the caller's binder object itself, so the service can link a death
                    // recipient to it.
                    data.writeStrongBinder(binder);
                    this.mRemote.transact(Stub.TRANSACTION_registerActivityDeath, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply; otherwise it
                    // consumes the marker written by writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void handleEmit(String eventId, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(eventId);
                    data.writeString(message);
                    this.mRemote.transact(Stub.TRANSACTION_handleEmit, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setServiceCallbacks(IMainActivity mainActivity) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes mainActivity's binder, or null when mainActivity is null.
                    data.writeStrongInterface(mainActivity);
                    this.mRemote.transact(Stub.TRANSACTION_setServiceCallbacks, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setServiceBoxUrl(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(url);
                    this.mRemote.transact(Stub.TRANSACTION_setServiceBoxUrl, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void handleSetupSocket(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(url);
                    this.mRemote.transact(Stub.TRANSACTION_handleSetupSocket, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void handleSocketClose() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_handleSocketClose, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean handleSocketConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_handleSocketConnected, data, reply, 0);
                    reply.readException();
                    // The result is read only after readException, mirroring the order onTransact
                    // wrote them.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void handleStartPendingPlayer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_handleStartPendingPlayer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Each of the eight methods matches one transaction code and one case in onTransact.
     */
    void handleEmit(String eventId, String message) throws RemoteException;

    void handleSetupSocket(String url) throws RemoteException;

    void handleSocketClose() throws RemoteException;

    boolean handleSocketConnected() throws RemoteException;

    void handleStartPendingPlayer() throws RemoteException;

    void registerActivityDeath(IBinder binder) throws RemoteException;

    void setServiceBoxUrl(String url) throws RemoteException;

    void setServiceCallbacks(IMainActivity mainActivity) throws RemoteException;

    /**
     * Void methods do nothing, handleSocketConnected returns false and asBinder returns null, so
     * this implementation is tied to no binder.
     */
    public static class Default implements IBoxService {
        public void registerActivityDeath(IBinder binder) throws RemoteException {
        }

        public void handleEmit(String eventId, String message) throws RemoteException {
        }

        public boolean handleSocketConnected() throws RemoteException {
            return false;
        }

        public void handleStartPendingPlayer() throws RemoteException {
        }

        public void setServiceCallbacks(IMainActivity mainActivity) throws RemoteException {
        }

        public void setServiceBoxUrl(String url) throws RemoteException {
        }

        public void handleSetupSocket(String url) throws RemoteException {
        }

        public void handleSocketClose() throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
