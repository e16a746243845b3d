/*
 * Defines the Binder interface through which a long running task service reports task start,
 * progress and finish to a client, with both ends of its wire protocol. A client extends Callbacks
 * and passes it to registerCallback; the service's Stub turns the received binder into a
 * LongRunningTaskCallbacks through Callbacks.asInterface, which across processes gives a
 * LongRunningTaskServiceCallbackProxy. The proxy writes arguments into a Parcel and blocks on
 * transact, and Callbacks.onTransact reads them back in the same order and calls the client's
 * method. LongRunningTaskCallbackParcelHelper holds the null-marker encoding for task objects.
 */
package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import app.lrt.task.LongRunningTask;

/**
 * Callbacks for the {@link com.miberen.mapapp.lrt.ILongRunningTaskService}
 */
public interface LongRunningTaskCallbacks extends IInterface {
    /**
     * Receive updates on the progress of current task
     *
     * @param task    the current task
     * @param done    how much is done
     * @param total   how much total needs to be done
     * @param message an optional message
     */
    void onTaskProgress(String task, long done, long total, CharSequence message) throws RemoteException;

    /**
     * A task has finished, with a message and whether it succeeded.
     */
    void onTaskFinished(String tag, String message, boolean success) throws RemoteException;

    /**
     * A task has been started.
     *
     * @param task the started task
     */
    void onTaskStarted(LongRunningTask task) throws RemoteException;


    /**
     * Receiving end, subclassed by the client; remote calls arrive through onTransact.
     */
    abstract class Callbacks extends Binder implements LongRunningTaskCallbacks {

        /**
         * The proxy writes this token and onTransact enforces it, so both ends must use the same
         * string.
         */
        private static final String DESC = "com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback";
        /**
         * Each of codes 1 to 3 names one callback method on both ends and lies within the ordinary
         * call range, so it is token-checked.
         */
        private static final int TRANSACTION_onTaskProgress = 2;
        private static final int TRANSACTION_onTaskStarted = 1;
        private static final int TRANSACTION_onTaskFinished = 3;

        /**
         * A null binder gives null. An in-process Callbacks object is returned itself, so callback
         * calls run directly on the calling thread; any other binder is wrapped in a new proxy.
         */
        public static LongRunningTaskCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface i = obj.queryLocalInterface(DESC);
            return i != null && i instanceof LongRunningTaskCallbacks ?
                    (LongRunningTaskCallbacks) i : new LongRunningTaskServiceCallbackProxy(obj);
        }

        public Callbacks() {
            attachInterface(this, DESC);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only ordinary call codes carry the token, so INTERFACE_TRANSACTION is not checked.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESC);
            }
            boolean result = true;
            switch (code) {
                case TRANSACTION_onTaskStarted:
                    LongRunningTask task = (LongRunningTask) LongRunningTaskCallbackParcelHelper.readParcelable(data, LongRunningTask.CREATOR);
                    onTaskStarted(task);
                    reply.writeNoException();
                    break;
                case TRANSACTION_onTaskProgress:
                    // Reads must follow the proxy's write order: name, done, total, then the
                    // marker and message.
                    String taskName = data.readString();
                    long done = data.readLong();
                    long total = data.readLong();
                    // A 0 marker gives a null message; a 1 makes CHAR_SEQUENCE_CREATOR read the
                    // text that TextUtils.writeToParcel wrote.
                    CharSequence msg = (CharSequence) LongRunningTaskCallbackParcelHelper.readParcelable(data, TextUtils.CHAR_SEQUENCE_CREATOR);
                    onTaskProgress(taskName, done, total, msg);
                    reply.writeNoException();
                    break;
                case TRANSACTION_onTaskFinished:
                    String tag = data.readString();
                    String message = data.readString();
                    // Any nonzero int means the task succeeded.
                    boolean success = data.readInt() != 0;
                    onTaskFinished(tag, message, success);
                    reply.writeNoException();
                    break;
                case IBinder.INTERFACE_TRANSACTION:
                    // A descriptor query is answered with DESC alone, with no exception header.
                    reply.writeString(DESC);
                    result = true;
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }

        /**
         * Runs in the service's process over the client's binder; each method blocks on transact
         * with flags 0 until the client's onTransact returns, so a slow client delays the caller.
         */
        private static class LongRunningTaskServiceCallbackProxy implements LongRunningTaskCallbacks {
            private android.os.IBinder remoteBinder;

            LongRunningTaskServiceCallbackProxy(android.os.IBinder remote) {
                this.remoteBinder = remote;
            }

            public android.os.IBinder asBinder() {
                // Returns the client's binder rather than this proxy, so writeStrongInterface
                // passes the client binder on.
                return remoteBinder;
            }

            @Override
            public void onTaskProgress(String task, long done, long total, CharSequence message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    _data.writeString(task);
                    _data.writeLong(done);
                    _data.writeLong(total);
                    // The proxy writes the same 1 or 0 marker the helper uses, but sends the text
                    // through TextUtils.writeToParcel, which the stub reads back with
                    // CHAR_SEQUENCE_CREATOR.
                    if (message != null) {
                        _data.writeInt(1);
                        TextUtils.writeToParcel(message, _data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remoteBinder.transact(TRANSACTION_onTaskProgress, _data, _reply, 0);
                    // Rethrows here any exception the client's stub wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTaskFinished(String tag, String message, boolean success) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    _data.writeString(tag);
                    _data.writeString(message);
                    // Example: success false writes 0, and the stub turns it back into false.
                    _data.writeInt(success ? 1 : 0);
                    remoteBinder.transact(TRANSACTION_onTaskFinished, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTaskStarted(LongRunningTask task) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    // A null task is sent as a 0 marker and arrives at onTaskStarted as null.
                    LongRunningTaskCallbackParcelHelper.writeParcelable(_data, task, 0);
                    remoteBinder.transact(TRANSACTION_onTaskStarted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Uses the same marker layout as the service's helper: int 1 followed by the object's fields,
     * or int 0 alone for null.
     */
    abstract class LongRunningTaskCallbackParcelHelper {
        private static Object readParcelableOrNull(Parcel in, Parcelable.Creator cr) {
            Object result = null;
            if (in.readInt() != 0) {
                result = cr.createFromParcel(in);
            }
            return result;
        }

        private static void writeParcelableOrNull(Parcel out, Parcelable object, int flags) {
            if (object != null) {
                out.writeInt(1);
                object.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }

        }

        static Object readParcelable(Parcel in, Parcelable.Creator cr) {
            return readParcelableOrNull(in, cr);
        }

        static void writeParcelable(Parcel out, Parcelable parcelable, int flags) {
            writeParcelableOrNull(out, parcelable, flags);
        }
    }
}
