/*
 * Restricts a finite signature to one rank: any symbol added is stored with that rank, and parse
 * reads bare names instead of ranked symbols.
 */
package terms;

import java.util.Enumeration;

import parsers.ASCII_CharStream;
import parsers.ParseException;
import parsers.componentParser;
import parsers.nameParser;
import parsers.setParser;

public class fixedRankSignature extends finiteSignature {
    private int rank;
    public fixedRankSignature(int rank) {
	super();
	this.rank = rank;
    }

    /**
     * In a rank-0 signature, adding f of rank 2 stores a new symbol f of rank 0.
     */
    public void addSymbol(symbol s) {
	if (s.rank() != this.rank)
	    super.addSymbol(new symbol(s.toString(), this.rank));
	else
	    super.addSymbol(s);
    } 
    
    public void addSymbol(String name) {
	super.addSymbol(new symbol(name, this.rank));
    } 

    /**
     * Ranks are left out since all are equal, giving "{ a, b }".
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("{ ");
	Enumeration e = this.elements();
	if (e.hasMoreElements()) {
	    sb.append(nameParser.unparse(e.nextElement().toString()));
	    while (e.hasMoreElements()) {
		sb.append(", " + nameParser.unparse(e.nextElement().toString()));
	    }
	}
	sb.append(" }");
	return sb.toString();
    }


    /**
     * Each parsed name becomes a symbol through addSymbol(String).
     */
    public void parse(ASCII_CharStream source)
	throws ParseException {
	(new setParser(source)).set(new cp(new nameParser(source)));
    }
    private class cp implements componentParser {
	private nameParser names;
	public cp(nameParser names) {
	    this.names = names;
	}
	public void component() throws ParseException
	{
	    addSymbol(names.name());
	}
    }
}
