/*
 * Defines a Binder interface for enqueuing, querying and cancelling long running tasks and for
 * registering progress callbacks, together with both ends of its wire protocol. A client calls
 * Stub.asInterface on the service's IBinder; across processes it gets a
 * LongRunningTaskServiceProxy that packs each call's arguments into a Parcel under a transaction
 * code and blocks on transact. The service extends Stub, whose onTransact unpacks the same fields
 * in the same order, calls the abstract method and writes the reply. LongRunningTaskParcelHelper
 * supplies the null-marker encoding both ends use for task objects.
 */
package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.lrt.task.LongRunningTask;

/**
 * A service to run long running tasks.
 */
public interface ILongRunningTaskService extends IInterface {
    /**
     * Register a
     * {@link com.miberen.mapapp.lrt.LongRunningTaskCallbacks} to receive
     * updates from long running tasks
     *
     * @param callback the callback to register
     */
    void registerCallback(LongRunningTaskCallbacks callback) throws RemoteException;

    /**
     * Unregister the
     * {@link com.miberen.mapapp.lrt.LongRunningTaskCallbacks} to stop
     * receiving updates from long running tasks
     *
     * @param callback the callback to unregister
     */
    void unregisterCallback(LongRunningTaskCallbacks callback) throws RemoteException;

    /**
     * Start a {@link app.lrt.task.LongRunningTask}.
     *
     * @param task the task to enqueue
     */
    int startTask(LongRunningTask task) throws RemoteException;

    /**
     * Return the {@link app.lrt.task.LongRunningTask} currently being executed
     *
     * @return the current task or null
     */
    LongRunningTask getCurrentTask() throws RemoteException;

    /**
     * If the given task is queued or being currently executed.
     *
     * @param title the title of the task
     */
    boolean isTaskRunning(String title) throws RemoteException;

    /**
     * Cancel the task with the given name (title)
     *
     * @param title the title of task to cancel
     * @return true if task was successfully cancelled, false otherwise
     */
    boolean cancel(String title) throws RemoteException;

    /**
     * If no task is currently running
     */
    boolean isIdle() throws RemoteException;


    /**
     * Receiving end: a service implements the abstract methods by extending this class, and remote
     * calls arrive through onTransact.
     */
    abstract class Stub extends Binder implements ILongRunningTaskService {

        /**
         * Interface token that the proxy writes and enforceInterface checks; the constructor also
         * registers this object under it, so asInterface can find it locally.
         */
        private static final String DESC = "com.miberen.mapapp.lrt.ILongRunningTaskService";
        /**
         * Proxy and stub share these codes, and each must map to the same method on both ends: the
         * isTaskQueued code carries isTaskRunning and enqueueTask carries startTask. Every code
         * lies between FIRST_CALL_TRANSACTION and LAST_CALL_TRANSACTION, so every call gets its
         * token checked.
         */
        private static final int TRANSACTION_isTaskQueued = 4;
        private static final int TRANSACTION_cancel = 2;
        private static final int TRANSACTION_getCurrentTask = 3;
        private static final int TRANSACTION_enqueueTask = 1;
        private static final int TRANSACTION_isIdle = 5;
        private static final int TRANSACTION_registerCallback = 6;
        private static final int TRANSACTION_unregisterCallback = 7;

        /**
         * A null binder gives null. If the binder is a Stub in this process, queryLocalInterface
         * returns that object and calls run directly without parceling; any other binder is
         * wrapped in a new proxy.
         */
        public static ILongRunningTaskService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface i = obj.queryLocalInterface(DESC);
            return i != null && i instanceof ILongRunningTaskService ?
                    (ILongRunningTaskService) i : new LongRunningTaskServiceProxy(obj);
        }

        public Stub() {
            attachInterface(this, DESC);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only ordinary call codes carry a token; system codes such as INTERFACE_TRANSACTION
            // arrive without one. A token mismatch makes enforceInterface throw a
            // SecurityException before any argument is read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESC);
            }
            // Stays true for every listed code; only the default branch can return false, through
            // Binder's handling of unknown codes.
            boolean result = true;
            switch (code) {
                case TRANSACTION_registerCallback:
                    // The callback arrives as a binder: asInterface yields the caller's own object
                    // in-process, or a proxy that sends callback calls back to the caller. A null
                    // binder reaches registerCallback as null.
                    LongRunningTaskCallbacks lrtc = LongRunningTaskCallbacks.Callbacks.asInterface(data.readStrongBinder());
                    registerCallback(lrtc);
                    reply.writeNoException();
                    break;
                case TRANSACTION_enqueueTask:
                    // Reads the 1 or 0 marker written by the proxy; a 0 marker hands startTask a
                    // null task.
                    LongRunningTask task = (LongRunningTask) LongRunningTaskParcelHelper.readParcelable(data, LongRunningTask.CREATOR);
                    int aid = startTask(task);
                    // The header goes before the int, so the proxy's readException consumes it and
                    // readInt then reads the id; swapping the two writes would misread the id.
                    reply.writeNoException();
                    reply.writeInt(aid);
                    break;
                case TRANSACTION_getCurrentTask:
                    LongRunningTask ctsk = getCurrentTask();
                    reply.writeNoException();
                    // The flag marks the task as being written as a return value; a null current
                    // task is sent as marker 0 alone and the proxy returns null.
                    LongRunningTaskParcelHelper.writeParcelable(reply, ctsk, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_unregisterCallback:
                    LongRunningTaskCallbacks callback = LongRunningTaskCallbacks.Callbacks.asInterface(data.readStrongBinder());
                    unregisterCallback(callback);
                    reply.writeNoException();
                    break;
                case TRANSACTION_isIdle:
                    boolean idle = isIdle();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and the proxy treats
                    // any nonzero value as true.
                    reply.writeInt(idle ? 1 : 0);
                    break;
                case TRANSACTION_isTaskQueued:
                    String title = data.readString();
                    boolean is_queued = isTaskRunning(title);
                    reply.writeNoException();
                    reply.writeInt(is_queued ? 1 : 0);
                    break;
                case TRANSACTION_cancel:
                    title = data.readString();
                    boolean cancelled = cancel(title);
                    reply.writeNoException();
                    reply.writeInt(cancelled ? 1 : 0);
                    break;
                case IBinder.INTERFACE_TRANSACTION:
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
         * Client side: each method obtains a request and a reply Parcel, writes DESC and then the
         * arguments in the order the stub reads them, and calls transact with flags 0, so the call
         * blocks until the reply arrives.
         */
        private static class LongRunningTaskServiceProxy implements ILongRunningTaskService {
            private android.os.IBinder remoteBinder;

            LongRunningTaskServiceProxy(android.os.IBinder remote) {
                this.remoteBinder = remote;
            }

            public android.os.IBinder asBinder() {
                // Returns the remote binder, not this proxy, so handing the proxy on through
                // Binder sends the service's own binder.
                return remoteBinder;
            }

            public void registerCallback(LongRunningTaskCallbacks cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    // Sends the callback's binder; a null callback goes as a null binder and
                    // reaches registerCallback as null.
                    _data.writeStrongInterface(cb);
                    remoteBinder.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows here any exception the stub recorded in the reply header.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public int startTask(LongRunningTask task) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    // Example: a non-null task is written as int 1 followed by its own fields, and
                    // the stub reads the 1 and rebuilds it with LongRunningTask.CREATOR; the reply
                    // holds the header, then the id from startTask.
                    LongRunningTaskParcelHelper.writeParcelable(_data, task, 0);
                    remoteBinder.transact(TRANSACTION_enqueueTask, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public LongRunningTask getCurrentTask() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    remoteBinder.transact(TRANSACTION_getCurrentTask, _data, _reply, 0);
                    _reply.readException();
                    // Reads the marker first; a 0 returns null when the service has no current
                    // task.
                    return (LongRunningTask) LongRunningTaskParcelHelper.readParcelable(_reply, LongRunningTask.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(LongRunningTaskCallbacks cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    _data.writeStrongInterface(cb);
                    remoteBinder.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isIdle() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    remoteBinder.transact(TRANSACTION_isIdle, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isTaskRunning(String name) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    // A null name is written as a null string and reaches isTaskRunning as null.
                    _data.writeString(name);
                    remoteBinder.transact(TRANSACTION_isTaskQueued, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean cancel(String taskTitle) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESC);
                    _data.writeString(taskTitle);
                    remoteBinder.transact(TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Encodes an optional Parcelable as an int marker, followed by the object's fields only when
     * the marker is 1. Reader and writer must use this same layout, or every later field shifts.
     */
    abstract class LongRunningTaskParcelHelper {
        private static Object readParcelableOrNull(Parcel in, Parcelable.Creator cr) {
            Object result = null;
            if (in.readInt() != 0) {
                // The creator reads the fields right after the marker, which leaves the parcel at
                // the next argument.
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
