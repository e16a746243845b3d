package com.miberen.mapapp

import androidx.annotation.StringRes

/** Information text of a layer (e.g. its licence), as a string resource. */
class LayerInfo(@StringRes val textResId: Int)
