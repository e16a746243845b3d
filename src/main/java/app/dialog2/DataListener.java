/*
 * Callback taking an int action code and an int array named selected.
 */
package app.dialog2;

public interface DataListener {
	void onResult(int action, int[] selected);
}
