package io.vivi.display;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMainActivity extends android.os.IInterface {
  String DESCRIPTOR = "io.vivi.display.IMainActivity";

  void handleStorePowerConfig(String params) throws RemoteException;

  boolean handleGetPlayerReady() throws RemoteException;

  void handlePassSocketMessage(String message) throws RemoteException;

  void handleReload() throws RemoteException;

  void ping() throws RemoteException;

  abstract class Stub extends Binder implements IMainActivity {
    /**
     * These are wire codes shared by Stub and Proxy. Both sides must agree, so renumbering breaks
     * peers built against the old values.
     */
    static final int TRANSACTION_handleStorePowerConfig = 1;
    static final int TRANSACTION_handleGetPlayerReady = 2;
    static final int TRANSACTION_handlePassSocketMessage = 3;
    static final int TRANSACTION_handleReload = 4;
    static final int TRANSACTION_ping = 5;

    public Stub() {
      // Registering this object lets queryLocalInterface return it, so in-process callers skip
      // parceling.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder returns null. A local object is returned directly, and any other binder is
     * wrapped in Proxy.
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
      String descriptor = DESCRIPTOR;

      // Only call codes in the range 1 to 0xffffff carry the interface token. System codes such as
      // INTERFACE_TRANSACTION do not.
      if (code >= 0x1 && code <= 0xffffff) {
        data.enforceInterface(descriptor);
      }

      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(descriptor);
          return true;
        case TRANSACTION_handleStorePowerConfig: {
          String handleStorePowerConfig = data.readString();
          handleStorePowerConfig(handleStorePowerConfig);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_handleGetPlayerReady:
          boolean handleGetPlayerReady = handleGetPlayerReady();
          reply.writeNoException();
          // A boolean is sent as the int 1 or 0. Proxy treats any nonzero value as true.
          reply.writeInt(handleGetPlayerReady ? 0x1 : 0x0);
          return true;
        case TRANSACTION_handlePassSocketMessage: {
          String handlePassSocketMessage = data.readString();
          handlePassSocketMessage(handlePassSocketMessage);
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

      // Unknown codes go to Binder's default handling.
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
        // Parcels come from a pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(config);
          // Flag 0 makes the call synchronous, so the caller blocks until the remote side has
          // replied.
          mRemote.transact(TRANSACTION_handleStorePowerConfig, data, reply, 0x0);
          // This must be read before any return value, matching the order of writeNoException in
          // onTransact.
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
          mRemote.transact(TRANSACTION_handleGetPlayerReady, data, reply, 0x0);
          reply.readException();
          playerReady = 0x0 != reply.readInt();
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
          mRemote.transact(TRANSACTION_handlePassSocketMessage, data, reply, 0x0);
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
          mRemote.transact(TRANSACTION_handleReload, data, reply, 0x0);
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
          mRemote.transact(TRANSACTION_ping, data, reply, 0x0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /**
   * No-op implementation: getters return false and asBinder returns null.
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
