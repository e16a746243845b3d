package viewmodels

import androidx.lifecycle.ViewModel

/** View model of the geo data import screen (ImportGeoDataActivity), which keeps no state in it yet. */
class ImportViewModel : ViewModel()
