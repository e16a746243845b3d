package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.navigation.NavigationState;
import geo2.Orientation;
import geo2.GeoPoint;

/**
 * Sends messages from the tracking service to the connected caller.
 */
public interface TrackingServiceCallback extends IInterface {

    /**
     * Send an event to the connected remote callback
     *
     * @param pos the location.
     */
    void onEvent(GeoPoint pos);

    /**
     * Send changes to the remote callback
     *
     * @param pos         the location.
     * @param orientation the orientation.
     * @param isMoving    whether the position is moving.
     */
    void onLocationChanged(Location pos, Orientation orientation, boolean isMoving);

    /**
     * Send changes of the tracking status to the remote callback.
     *
     * @param myState the current NavigationState
     */
    void onStatus(NavigationState myState);

    /**
     * Send progress to the remote callback
     *
     * @param pointsPersisted amount of persisted points
     * @param maxPoints       max points to persist.
     */
    void onProgress(int pointsPersisted, int maxPoints);

    /**
     * Send location fix status
     *
     * @param loc the fixed location
     * @param o   the optional orientation.
     */
    void onLocationFix(Location loc, Orientation o);

    /**
     * Send timer tick to the remote callback.
     *
     * @param tstamp the timestamp.
     */
    void onTimeTick(long tstamp);

    /**
     * Receiving side of the tracking callback. Each incoming transaction code is dispatched to the
     * matching abstract method, after the arguments are read from the parcel.
     */
    abstract class TrackingServiceCallbackStub extends Binder implements TrackingServiceCallback {
        /**
         * This descriptor, not the Java interface name, is what the sender's interface token must
         * match. It also differs from the interface name, so keep both sides on this exact string.
         */
        private static final String DESC = "com.miberen.mapapp.ITrackingServiceCallback";
        /**
         * Codes start at 1, which is IBinder.FIRST_CALL_TRANSACTION. Renumbering any of them
         * breaks peers that still send the old numbers.
         */
        private static final int TRANSACTION_onLocationFix = 2;
        private static final int TRANSACTION_onEvent = 3;
        private static final int TRANSACTION_onProgress = 5;
        private static final int TRANSACTION_onStatus = 4;
        private static final int TRANSACTION_onTimeTick = 6;
        private static final int TRANSACTION_onLocationChanged = 1;

        public TrackingServiceCallbackStub() {
            attachInterface(this, DESC);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call-range codes carry an interface token. System codes such as
            // INTERFACE_TRANSACTION have none, so checking them would reject valid requests.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESC);
            }
            switch (code) {
                case TRANSACTION_onLocationChanged:
                    // Read order must match the sender's write order exactly: location,
                    // orientation, then the moving flag. Either object may arrive as null.
                    Location loc = (Location) TrackingServiceParcelHelper.readParcelable(data, Location.CREATOR);
                    Orientation o = (Orientation) TrackingServiceParcelHelper.readParcelable(data, Orientation.CREATOR);
                    // A boolean travels as an int, and any nonzero value reads as true.
                    boolean isMoving = data.readInt() != 0;
                    this.onLocationChanged(loc, o, isMoving);
                    break;
                case TRANSACTION_onLocationFix:
                    Location loc_00 = (Location) TrackingServiceParcelHelper.readParcelable(data, Location.CREATOR);
                    Orientation o_00 = (Orientation) TrackingServiceParcelHelper.readParcelable(data, Orientation.CREATOR);
                    this.onLocationFix(loc_00, o_00);
                    break;
                case TRANSACTION_onEvent:
                    // The point is null when the sender wrote a 0 marker, so onEvent must tolerate
                    // null.
                    GeoPoint pt = (GeoPoint) TrackingServiceParcelHelper.readParcelable(data, GeoPoint.CREATOR);
                    this.onEvent(pt);
                    break;
                case TRANSACTION_onStatus:
                    NavigationState navigationState = (NavigationState) TrackingServiceParcelHelper.readParcelable(data, NavigationState.CREATOR);
                    this.onStatus(navigationState);
                    break;
                case TRANSACTION_onProgress:
                    // Both ints pass through unchecked. maxPoints may be 0 or below
                    // pointsPersisted.
                    int pointsPersisted = data.readInt();
                    int maxPoints = data.readInt();
                    this.onProgress(pointsPersisted, maxPoints);
                    break;
                case TRANSACTION_onTimeTick:
                    long ts = data.readLong();
                    this.onTimeTick(ts);
                    break;
                // Answers with the descriptor only and returns before writeNoException, so this
                // reply carries just the string.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESC);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Reached only when the handler returned normally. An exception from a callback method
            // skips this header.
            reply.writeNoException();
            return true;
        }
    }

    /**
     * Reads the nullable-object format: an int marker, then the object's fields only if the marker
     * is nonzero.
     */
    abstract class TrackingServiceParcelHelper {
        private static Object readParcelableOrNull(Parcel in, Parcelable.Creator cr) {
            Object result = null;
            // A zero marker yields null without touching the creator. Any nonzero value means an
            // object follows.
            if (in.readInt() != 0) {
                result = cr.createFromParcel(in);
            }
            return result;
        }

        static Object readParcelable(Parcel in, Parcelable.Creator cr) {
            return readParcelableOrNull(in, cr);
        }
    }
}
