package parsers;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

import terms.symbol;
import terms.term;

/**
 * The tokens that all parsers share. Blanks separate tokens and % starts a comment that runs to
 * the end of the line. The characters { } [ ] ( ) , : are tokens of their own; any other token is
 * a name, either quoted ("..." where a backslash takes the next character literally) or a run of
 * characters other than blanks, " and %.
 */
public class scanner {
    protected ASCII_CharStream stream;

    public scanner(ASCII_CharStream stream) {
	this.stream = stream;
    }

    private int read() throws ParseException {
	try {
	    return stream.readChar();
	} catch (IOException e) {
	    throw error(e.getMessage());
	}
    }

    /**
     * Skips blanks and comments and returns the next character, which stays unread; -1 at the end.
     */
    protected int next() throws ParseException {
	int c = read();
	while (c == '%' || (c != -1 && Character.isWhitespace((char) c))) {
	    if (c == '%')
		while (c != '\n' && c != -1)
		    c = read();
	    else
		c = read();
	}
	if (c != -1)
	    stream.backup(1);
	return c;
    }

    /** Reads c if it comes next. */
    protected boolean accept(char c) throws ParseException {
	if (next() != c)
	    return false;
	read();
	return true;
    }

    protected void expect(char c) throws ParseException {
	if (!accept(c))
	    throw error("'" + c + "' expected");
    }

    /** Whether c may stand in a plain name. */
    static boolean isNameChar(int c) {
	return c != -1 && !Character.isWhitespace((char) c) && "{}[](),:\"%".indexOf(c) < 0;
    }

    protected String name() throws ParseException {
	int c = next();
	StringBuffer sb = new StringBuffer();
	if (c == '"') {
	    read();
	    while ((c = read()) != '"') {
		if (c == '\\')
		    c = read();
		if (c == -1)
		    throw error("unterminated name");
		sb.append((char) c);
	    }
	} else if (isNameChar(c)) {
	    while (isNameChar(c = read()))
		sb.append((char) c);
	    if (c != -1)
		stream.backup(1);
	} else
	    throw error("name expected");
	return sb.toString();
    }

    /** Reads the plain name word if it comes next. */
    protected boolean keyword(String word) throws ParseException {
	if (!isNameChar(next()))
	    return false;
	int length = 0, c;
	while (isNameChar(c = read()))
	    length++;
	stream.backup(c == -1 ? length : length + 1);
	if (length != word.length())
	    return false;
	if (name().equals(word))
	    return true;
	stream.backup(length);
	return false;
    }

    protected int integer() throws ParseException {
	String s = name();
	try {
	    return Integer.parseInt(s);
	} catch (NumberFormatException e) {
	    throw error("integer expected instead of " + s);
	}
    }

    protected double number() throws ParseException {
	String s = name();
	try {
	    return Double.parseDouble(s);
	} catch (NumberFormatException e) {
	    throw error("number expected instead of " + s);
	}
    }

    /** An optional "weight w"; 1 where it is left out. */
    protected double weight() throws ParseException {
	return keyword("weight") ? number() : 1;
    }

    /** A colour (r, g, b) with integers from 0 to 255. */
    protected Color colour() throws ParseException {
	expect('(');
	int r = integer();
	expect(',');
	int g = integer();
	expect(',');
	int b = integer();
	expect(')');
	try {
	    return new Color(r, g, b);
	} catch (IllegalArgumentException e) {
	    throw error("colour values range from 0 to 255");
	}
    }

    /** A term name, name[] or name[t1, ..., tn]; label makes the symbol of each node. */
    protected term term() throws ParseException {
	String name = name();
	Vector subterms = new Vector();
	if (accept('[') && !accept(']')) {
	    do
		subterms.addElement(term());
	    while (accept(','));
	    expect(']');
	}
	term t = new term(label(name, subterms.size()));
	for (int i = 0; i < subterms.size(); i++)
	    t.defineSubterm(i, (term) subterms.elementAt(i));
	return t;
    }

    protected symbol label(String name, int rank) throws ParseException {
	return new symbol(name, rank);
    }

    /** A ParseException that names the line and column where reading stopped. */
    public ParseException error(String message) {
	return new ParseException("line " + stream.getLine() + ", column " + stream.getColumn() + ": " + message);
    }
}
