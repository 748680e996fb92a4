/*
 * Binder interface for one callback, onCommandResult(boolean, String), that can be called in the
 * same process or across processes. The proxy writes an interface token, the flag as the int 1 or
 * 0, and the reason string into a Parcel and sends them. The stub reads them back in that order
 * and calls its own onCommandResult, so both sides must keep the same field order.
 */
package com.elnotec.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICommandActionListener extends IInterface {
	
	public abstract class Stub extends Binder implements ICommandActionListener	 {

		/**
		 * enforceInterface on the receiving side checks this token against the one written by
		 * writeInterfaceToken.
		 */
		private static final String DESCRIPTOR = "com.elnotec.listeners.ICommandActionListener";
        static final int TRANSACTION_onCommandResult = IBinder.FIRST_CALL_TRANSACTION + 0;

		/**
		 * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so
            // asInterface in the same process uses it directly and skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.elnotec.listeners.ICommandActionListener interface,
         * generating a proxy if needed.
         */
        public static ICommandActionListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICommandActionListener))) {
                return ((ICommandActionListener)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCommandResult:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Any non-zero int is read as true, which matches the 1 or 0 that the proxy
                    // writes.
                    _arg0 = (0 != data.readInt());
                    String _arg1;
                    _arg1 = data.readString();
                    this.onCommandResult(_arg0, _arg1);
                    // This tells the caller's readException that no exception occurred, so the
                    // call returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICommandActionListener {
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
            public void onCommandResult(boolean commandSuccess, String errorReason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(((commandSuccess) ? (1) : (0)));
                    data.writeString(errorReason);
                    // Flags of 0 make this a blocking call that waits until the remote side has
                    // filled the reply.
                    mRemote.transact(Stub.TRANSACTION_onCommandResult, data, reply, 0);
                    // This rethrows any exception that the remote side wrote into the reply.
                    reply.readException();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even if transact
                    // throws.
                    reply.recycle();
                    data.recycle();
           }
        }

	}
}
    
	/**
	 * Notifies client when a command request completes. If errorReason is empty, command
	 * was successful, otherwise it was not in which case errorReason describes why.
	 */
    public void onCommandResult(boolean commandSuccess, String errorReason) throws RemoteException;
}
