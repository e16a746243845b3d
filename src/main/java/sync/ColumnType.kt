package sync

/**
 * The JSON value type a database column is exported as.
 */
enum class ColumnType { String, Long, Double }
