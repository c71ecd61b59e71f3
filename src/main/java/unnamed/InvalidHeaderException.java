package unnamed;

/**
 * Thrown for a RequestHeaders entry that is not a two-item sublist of name and value.
 */
public class InvalidHeaderException extends Exception {
}
