package consent

/**
 * Stand-in for the consent library's request (the library can't be had here): the level of consent asked for, the
 * level to fall back to, and whether the user holds a licence.
 */
class ConsentRequest(val level: Level, val fallbackLevel: Level, val licensed: Boolean) {

    /** How strongly consent is asked for. */
    enum class Level { MUST }
}
