/*
 * Checked exception from the byte-to-enum lookups; its message always starts with "Unknown ".
 */
package protocol;

public class UnknownValueException extends Exception {
	UnknownValueException(String message) {
		super("Unknown " + message);
	}
}
