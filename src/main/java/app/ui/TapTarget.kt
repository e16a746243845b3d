package app.ui

/** What a tap on the map hits on an overlay's drawn nodes. */
class TapTarget
