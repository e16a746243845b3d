package com.miberen.mapapp

/** The name the map screens' activities give their base activity [BaseActivity3]. */
typealias BaseMapActivity = BaseActivity3
