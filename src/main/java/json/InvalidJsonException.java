/*
 * Checked exception type that declares no fields, constructors or message.
 */
package json;

public final class InvalidJsonException extends Exception {
}
