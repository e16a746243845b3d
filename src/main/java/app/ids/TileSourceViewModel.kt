package app.ids

/** What IdAllocator.forClass hands out for a class: the id allocated to it. */
class TileSourceViewModel(val id: Int)
