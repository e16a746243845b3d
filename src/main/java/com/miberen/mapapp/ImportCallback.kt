package com.miberen.mapapp

/** Handed to a store's importFile by the import screens; the stores take it without calling it back. */
interface ImportCallback
