/*
 * Declares an empty abstract class with no members of its own.
 */
package app.dialog2;

public abstract class AbstractTask{
	
}
