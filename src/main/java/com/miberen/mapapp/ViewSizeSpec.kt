package com.miberen.mapapp

/** The view state a map fragment keeps beside its map view. */
class ViewSizeSpec
