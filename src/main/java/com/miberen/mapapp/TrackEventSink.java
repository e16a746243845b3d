package com.miberen.mapapp;

/**
 * Receives track recording events; implementations are told about statistics, segment boundaries
 * and added waypoints.
 */
public interface TrackEventSink {

    /**
     * Callback for track statistics updates
     *
     * @param status        the status code
     * @param trackId       the current track id
     * @param pointno       the point number
     * @param distance      the distance
     * @param totalTimeSpan the total time span
     */
    public void onStatsUpdate(int status, long trackId, long pointno, long distance, long totalTimeSpan);


    /**
     * Fired when a segment ends.
     *
     * @param trackId         the track id
     * @param segmentno       the number of the segment
     * @param pointsInSegment the number of points in the segment
     */
    public void onSegmentEnd(long trackId, long segmentno, int pointsInSegment);

    /**
     * Fired when a waypoint was added.
     *
     * @param trackId    the track id
     * @param segment_no the segment number
     * @param pointno    the point number in the segment
     * @param name       the waypoint name
     */
    public void onWaypointAdded(long trackId, long segment_no, int pointno, String name);

    /**
     * Fired when a segment starts.
     *
     * @param trackId   the track id
     * @param segmentno the number of the segment
     * @param pointno   the point number
     */
    public void onSegmentStart(long trackId, long segmentno, int pointno);

}
