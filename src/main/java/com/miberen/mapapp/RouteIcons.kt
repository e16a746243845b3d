/*
 * Maps a track-type bit mask to drawable ids, with one method per icon slot. Each method tests its
 * masks in a fixed order, so when several match, the first one wins. Only getUnitsLabel can fall
 * through to a database check.
 */
package com.miberen.mapapp

import android.content.Context
import app.bulkdownload.TrackDatabase
import app.geo.BitMaskUtils

object RouteIcons {

    /**
     * Mask 512 is also tested by getAlignmentIcon, so one track type can pick the non-default icon
     * in both slots.
     */
    fun getLayoutIcon(trackType: Int) = if (BitMaskUtils.hasFlag(trackType, 16)) DrawableIds.layoutIcon16
    else if (BitMaskUtils.hasFlag(trackType, 512)) DrawableIds.layoutIcon512
    else DrawableIds.layoutIconDefault

    fun getOrientationIcon(trackType: Int) = if (BitMaskUtils.hasFlag(trackType, 4)) DrawableIds.orientationIcon4
    else if (BitMaskUtils.hasFlag(trackType, 4096)) DrawableIds.orientationIcon4096
    else DrawableIds.orientationIconDefault

    fun getPositionIcon(trackType: Int) = if (BitMaskUtils.hasFlag(trackType, 112)) DrawableIds.positionIcon112
    else if (BitMaskUtils.hasFlag(trackType, 3584)) DrawableIds.positionIcon3584
    else DrawableIds.positionIconDefault

    fun getAlignmentIcon(trackType: Int) = if (BitMaskUtils.hasFlag(trackType, 32)) DrawableIds.alignmentIcon32
    else if (BitMaskUtils.hasFlag(trackType, 512)) DrawableIds.alignmentIcon512
    else DrawableIds.alignmentIconDefault

    fun getSizeIcon(trackType: Int) = if (BitMaskUtils.hasFlag(trackType, 32)) DrawableIds.sizeIcon32
    else if (BitMaskUtils.hasFlag(trackType, 1024)) DrawableIds.sizeIcon1024
    else DrawableIds.sizeIconDefault

    /**
     * Masks 2, 256 and 128 are tested in that order. The context is used only when none of them
     * match.
     */
    fun getUnitsLabel(ctx: Context, trackType: Int) = if (BitMaskUtils.hasFlag(trackType, 2)) DrawableIds.unitsIcon2
    else if (BitMaskUtils.hasFlag(trackType, 256)) DrawableIds.unitsIcon256
    else if (BitMaskUtils.hasFlag(trackType, 128)) DrawableIds.unitsIcon128
    else {
        // The recorded-points query runs on every call that reaches this branch; nothing is cached
        // here.
        val db = TrackDatabase.getInstance(ctx)
        if (db.hasRecordedPoints()) DrawableIds.unitsIconRecorded else DrawableIds.unitsIconDefault
    }
}
