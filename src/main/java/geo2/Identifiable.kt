/*
 * Lets code handle database items by their row id alone.
 */
package geo2

/** An item that a database identifies by its _id. */
interface Identifiable {
    val id: Long
}
