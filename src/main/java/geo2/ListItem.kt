package geo2

/** A listed database item (id, label, enabled): the name some lists and ShareUtils give [StoredItem]. */
typealias ListItem = StoredItem
