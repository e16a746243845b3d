/*
 * Gathers error and warning messages in two separate lists and renders them as one
 * newline-terminated text block. Errors always come before warnings, whatever order they were
 * added in.
 */
package com.miberen.mapapp

/**
 * Collect error/warnings and emit them in a formatted way.
 */
class ErrorLog {

    companion object

    private var warnings = ArrayList<String>()
    private var errors = ArrayList<String>()
    private val extras = HashMap<String, Any>()

    var title: String? = null
        private set

    /**
     * Each add call overwrites title, so it only keeps the title from the most recent addError or
     * addWarning.
     */
    fun addError(title: String, errMsg: String) {
        this.title = title
        errors += errMsg
    }

    fun addWarning(title: String, warnMsg: String) {
        this.title = title
        warnings += warnMsg
    }

    /**
     * Returns an empty string when nothing was added; one error "x" and one warning "y" give
     * "Error: x\nWarning: y\n".
     */
    fun formatMessages(): String {
        val sb = StringBuilder()

        if (errors.isNotEmpty()) {
            errors.forEach { errMsg ->
                sb.append("Error: ").append(errMsg).append("\n")
            }
        }
        if (warnings.isNotEmpty()) {
            warnings.forEach { warnMsg ->
                sb.append("Warning: ").append(warnMsg).append("\n")
            }
        }

        return sb.toString()
    }

    fun hasErrors(): Boolean {
        return errors.isNotEmpty()
    }

    /**
     * Unlike hasErrors, this is also true when only warnings exist.
     */
    fun hasIssues() = warnings.isNotEmpty() || errors.isNotEmpty()


}
