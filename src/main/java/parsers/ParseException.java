package parsers;

/** A syntax error; the message says where it was found. */
public class ParseException extends Exception {
    private static final long serialVersionUID = 4395847465283748291L;

    public ParseException(String message) {
	super(message);
    }
}
