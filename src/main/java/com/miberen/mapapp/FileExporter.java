/*
 * Single-method contract that writes the tiles with the given ids to a file in the chosen format
 * and returns it.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

/**
 * A functional interface to export some tiles to a file.
 */
public interface FileExporter {

    File export(Context pCtx, ShareUtils.FileFormat imageFormat, File dest, String areaName, long[] tileIDs);
}
