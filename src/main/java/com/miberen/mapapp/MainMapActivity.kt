package com.miberen.mapapp

/** The main map activity of this app: the map screen with the purchase and ads handling of the free version. */
class MainMapActivity : PurchaseAwareActivity()
