/*
 * Turns text of the form name:rank into a symbol; a rank that is not an integer fails with its
 * position.
 */
package parsers;

import terms.symbol;

/** Reads a symbol name:rank. */
public class symbolParser extends scanner {
    public symbolParser(ASCII_CharStream stream) {
	super(stream);
    }

    public symbol symbol() throws ParseException {
	String name = name();
	expect(':');
	return new symbol(name, integer());
    }
}
