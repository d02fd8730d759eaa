/*
 * Defines a one-method Binder interface that passes a Notification with three other values to
 * another process. Stub.asInterface returns the local implementation when the binder belongs to
 * this process and otherwise wraps it in Proxy, whose sendNotification writes the arguments into a
 * Parcel and sends them as a one-way transaction.
 */
package app.notify;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    void sendNotification(String string, int n, String string2, Notification notification) throws RemoteException;

    abstract class Stub extends Binder implements NotificationSideChannel {
        public static NotificationSideChannel asInterface(IBinder iBinder) {
            IInterface queryLocalInterface;
            if (iBinder == null) {
                return null;
            }
            // The descriptor must match the interface token Proxy writes; a binder with no local
            // match gets a Proxy.
            queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof NotificationSideChannel)) {
                return new NotificationSideChannel.Stub.Proxy(iBinder);
            }
            return (NotificationSideChannel)queryLocalInterface;
        }

        public static NotificationSideChannel getDefaultImpl() {
            return NotificationSideChannel.Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements NotificationSideChannel {
            public static NotificationSideChannel sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void sendNotification(String string, int n, String string2, Notification notification) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    parcel.writeString(string);
                    parcel.writeInt(n);
                    parcel.writeString(string2);
                    // A 1 or 0 flag tells the reader whether a Notification follows, so null is
                    // sent without writing an object.
                    if (notification != null) {
                        parcel.writeInt(1);
                        notification.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // Code 1 with flag 1 (one-way) and no reply parcel, so the call does not wait;
                    // if transact returns false and a default implementation is set, the call goes
                    // to it locally.
                    if (!this.mRemote.transact(1, parcel, null, 1) && NotificationSideChannel.Stub.getDefaultImpl() != null) {
                        NotificationSideChannel.Stub.getDefaultImpl().sendNotification(string, n, string2, notification);
                        return;
                    }
                } finally {
                    // Recycled in finally, so the parcel goes back to the pool even if writing or
                    // transact throws.
                    parcel.recycle();
                }
            }
        }
    }
}
