/*
 * The private constructor leaves the companion's instance as the only handler, and every throwable
 * given to it goes to Logger.
 */
package app.errors

import app.geo.Logger

/**
 * Central place for errors that are caught and not thrown on: they are written to the log.
 */
class ErrorHandler private constructor() {

    fun handle(t: Throwable) {
        Logger.logException(t)
    }

    companion object {
        val instance = ErrorHandler()
    }
}
