/*
 * Holds mutable map view values such as center, zoom, scale, bearing and tilt, plus several on/off
 * flags. Each setter stores its argument unchecked and unconverted, and no field depends on
 * another. Until set, numbers are zero, flags are false and the center is a point made from 0.0,
 * 0.0.
 */
package app.geo;

import geo2.GeoPoint;

public final class MapViewState {
    private double bearing;
    private boolean locked;
    private boolean rotationEnabled;
    /**
     * Created once; setCenterAndBearing calls set on it instead of replacing it, so getCenter
     * keeps returning this same object.
     */
    private GeoPoint center = new GeoPoint(0.0, 0.0);
    private double scale;
    private float zoom;
    private boolean visible;
    private double speed;
    private boolean followingLocation;
    private boolean animating;
    private double tilt;
    private long lastUpdate;

    public final double getScale() {
        return this.scale;
    }

    public final void setScale(double value) {
        this.scale = value;
    }

    public final float getZoom() {
        return this.zoom;
    }

    public final void setZoom(float value) {
        this.zoom = value;
    }

    public final double getSpeed() {
        return this.speed;
    }

    public final void setSpeed(double value) {
        this.speed = value;
    }

    public final GeoPoint getCenter() {
        return this.center;
    }

    public final boolean isRotationEnabled() {
        return this.rotationEnabled;
    }

    public final void setRotationEnabled(boolean value) {
        this.rotationEnabled = value;
    }

    public final double getTilt() {
        return this.tilt;
    }

    public final void setTilt(double value) {
        this.tilt = value;
    }

    public final long getLastUpdate() {
        return this.lastUpdate;
    }

    public final void setLastUpdate(long value) {
        this.lastUpdate = value;
    }

    /**
     * Changes only center and bearing and stores bearing as given, so 370 is kept rather than
     * wrapped to 10.
     */
    public final void setCenterAndBearing(double latitude, double longitude, double bearing) {
        this.center.set(latitude, longitude);
        this.bearing = bearing;
    }

    public final void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setFollowingLocation(boolean followingLocation) {
        this.followingLocation = followingLocation;
    }

    public final void setAnimating(boolean animating) {
        this.animating = animating;
    }
}
