/*
 * Unchecked exception carrying no message or extra state.
 */
package util;

public class ExitException extends RuntimeException {

	private static final long serialVersionUID = -1379573988491506480L;
}
