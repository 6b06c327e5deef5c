/*
 * Defines a Binder interface with five calls, along with its service side (Stub), client side
 * (Proxy) and a no-op Default. A Proxy call writes the interface token and any argument, transacts
 * synchronously with flags 0, then reads the exception status and any result. Stub checks the
 * token, runs the method and writes the no-exception marker before the result. The write order on
 * one side must match the read order on the other.
 */
package io.vivi.display;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMainActivity extends IInterface {
  String DESCRIPTOR = "io.vivi.display.IMainActivity";

  void handleStorePowerConfig(String config) throws RemoteException;

  boolean handleGetPlayerReady() throws RemoteException;

  void handlePassSocketMessage(String message) throws RemoteException;

  void handleReload() throws RemoteException;

  void ping() throws RemoteException;

  abstract class Stub extends Binder implements IMainActivity {
    /**
     * Both sides must agree on these codes. They start at 1, the value of FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_handleStorePowerConfig = 1;
    static final int TRANSACTION_handleGetPlayerReady = 2;
    static final int TRANSACTION_handlePassSocketMessage = 3;
    static final int TRANSACTION_handleReload = 4;
    static final int TRANSACTION_ping = 5;

    /**
     * Attaching registers this object under DESCRIPTOR, so queryLocalInterface can find it within
     * the same process.
     */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A binder in the same process returns the local object, so calls
     * skip parceling. Anything else is wrapped in a Proxy.
     */
    public static IMainActivity asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }

      IInterface iin = binder.queryLocalInterface(DESCRIPTOR);

      if (iin != null && iin instanceof IMainActivity) {
        return (IMainActivity) iin;
      }

      return new IMainActivity.Stub.Proxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only call codes from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION carry the interface
      // token. System codes such as INTERFACE_TRANSACTION do not.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        // enforceInterface throws if the caller's token does not equal DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
      }

      switch (code) {
        case INTERFACE_TRANSACTION:
          // Answers the system's descriptor query, which the system sends without a token.
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_handleStorePowerConfig: {
          handleStorePowerConfig(data.readString());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_handleGetPlayerReady:
          boolean playerReady = handleGetPlayerReady();
          reply.writeNoException();
          // The boolean travels as an int, and Proxy reads any non-zero value as true.
          reply.writeInt(playerReady ? 1 : 0);
          return true;
        case TRANSACTION_handlePassSocketMessage: {
          handlePassSocketMessage(data.readString());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_handleReload: {
          handleReload();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_ping: {
          ping();
          reply.writeNoException();
          return true;
        }
      }

      // Unrecognized codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    private static class Proxy implements IMainActivity {
      private IBinder mRemote;

      Proxy(IBinder binder) {
        mRemote = binder;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void handleStorePowerConfig(String config) throws RemoteException {
        // Both parcels come from a shared pool and are recycled in finally, even when transact
        // throws RemoteException.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(config);
          mRemote.transact(TRANSACTION_handleStorePowerConfig, data, reply, 0);
          // readException rethrows here any exception the remote side recorded in the reply.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean handleGetPlayerReady() throws RemoteException {
        boolean playerReady;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_handleGetPlayerReady, data, reply, 0);
          reply.readException();
          // The result is read only after the exception status, matching the order in which Stub
          // writes them.
          playerReady = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }

        return playerReady;
      }

      @Override
      public void handlePassSocketMessage(String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(message);
          mRemote.transact(TRANSACTION_handlePassSocketMessage, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void handleReload() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_handleReload, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void ping() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_ping, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /**
   * Default is a placeholder: every call does nothing, handleGetPlayerReady reports false, and
   * asBinder returns null, so it cannot be sent across a Binder.
   */
  class Default implements IMainActivity {
    @Override
    public void handleStorePowerConfig(String config) throws RemoteException {
    }

    @Override
    public boolean handleGetPlayerReady() throws RemoteException {
      return false;
    }

    @Override
    public void handlePassSocketMessage(String message) throws RemoteException {
    }

    @Override
    public void handleReload() throws RemoteException {
    }

    @Override
    public void ping() throws RemoteException {
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
