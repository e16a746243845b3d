package com.miberen.mapapp

/** A module of the app whose life follows a host of type [T]. */
interface ComponentLifeCycleAware<T>
