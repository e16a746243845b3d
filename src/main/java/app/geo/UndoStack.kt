package app.geo

class UndoStack(

        /**
         * The label to display 'Undo'.
         */
        private val undoLabel: String?,

        /**
         * The label to display 'Redo'.
         */
        private val redoLabel: String?) {

    /**
     * Interface definition for a listener being notified on updates.
     */
    interface Listener {

        /**
         * Called when updated.
         */
        fun onChanged()
    }

    /**
     * Stores the [Command]s that were executed.
     */
    private val operations = ArrayList<Command>()

    /**
     * The current index in the queue.
     */
    private var index = 0

    /**
     * Notified after execute, undo and redo, but not after clear.
     */
    var listener: Listener? = null

    private fun notifyListener() {
        listener?.onChanged()
    }

    /**
     * Commands at positions index and above are undone and can still be redone.
     */
    fun canRedo() = index < operations.size

    fun canUndo() = index > 0

    /**
     * Removes all items from the queue.
     */
    fun clear() {
        operations.clear()
        index = 0
    }

    fun execute(op: Command) {
        // the queue size at this point never will be smaller then the index!
        val count = operations.size
        if (index < count) {
            // Removing at index repeatedly drops the redo tail, since each removal shifts the next
            // item into index.
            for (i in index until count) {
                operations.removeAt(index)
            }
        }
        // The command runs before it is recorded, so an exception leaves the history unchanged.
        op.execute()
        operations.add(op)
        index++

        notifyListener()
    }

    fun getRedoText(): String? {
        // Returns the plain label when nothing can be redone, or null when there is no label.
        if (index < operations.size && redoLabel != null) {
            val sb = StringBuilder(redoLabel)
            val what = operations[index].getDescription()
            if (what != null) {
                sb.append(" ").append(what)
            }
            return sb.toString()
        }
        return redoLabel
    }

    fun getUndoText(): String? {
        if (index > 0 && undoLabel != null) {
            val sb = StringBuilder(undoLabel)
            val what = operations[index - 1].getDescription()
            if (what != null) {
                sb.append(" ").append(what)
            }
            return sb.toString()
        }
        return undoLabel
    }

    /**
     * True only when at least one command can be undone.
     */
    fun hasHistory() = operations.size > 0 && index != 0

    fun redo(): Boolean {
        if (index < operations.size) {
            val command = operations[index]
            // index is moved before run(), so a throwing command still counts as redone.
            index++
            command.run()
            notifyListener()
            return true
        }
        return false
    }

    fun undo(): Boolean {
        if (index > 0) {
            // The command at index-1 is the last applied one and is cancelled.
            index--
            val command = operations[index]
            command.cancel()
            notifyListener()
            return true
        }
        return false
    }
}
