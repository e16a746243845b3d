package com.miberen.mapapp

/** A legend item of a layer: the retry configuration it was built from. */
class AnnotationItem(val retryConfig: TiledMapLayer.RetryConfig)
