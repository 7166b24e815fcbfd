/*
 * Keeps a set of symbols, each mapped to an index taken from a running counter that is never
 * decreased, so indices stay stable after removals and maxIndex may exceed size. parse reads a set
 * expression from a character stream: setParser drives the element loop and calls the inner cp
 * once per element, which reads a symbol and adds it. clone copies the table but shares the symbol
 * objects.
 */
package terms;

import java.util.Enumeration;
import java.util.Hashtable;

import parsers.ASCII_CharStream;
import parsers.ParseException;
import parsers.componentParser;
import parsers.nameParser;
import parsers.setParser;
import parsers.symbolParser;

public class finiteSignature implements signature, Cloneable {
    /**
     * associated index to symbols
     */
    private Hashtable symbols;
    private int elemCount;

    public finiteSignature() {
	this.symbols = new Hashtable();
	this.elemCount = 0;
    }

    /**
     * Re-adding an equal symbol replaces its index and still advances the counter: adding a, b, a
     * gives a index 2, size 2, maxIndex 3.
     */
    public void addSymbol(symbol s) {
	symbols.put(s, new Integer(elemCount++));
    }

    public void removeSymbol(symbol s) {
	symbols.remove(s);
    }

    public int size() {
	return symbols.size();
    }
    public boolean contains(symbol e) {
	return symbols.containsKey(e);
    }

    /**
     * For a symbol not in the table, get returns null and the unboxing throws
     * NullPointerException.
     */
    public int indexOf(symbol e) {
	return ((Integer) symbols.get(e)).intValue();
    }

    public int maxIndex() {
	return this.elemCount;
    }

    public boolean disjointWith(signature s) {
	Enumeration symbolList = symbols.keys();
	while(symbolList.hasMoreElements()) {
	    symbol e = (symbol)symbolList.nextElement();
	    if (s.contains(e))
		return false;
	}
	return true;
    }

    /**
     * Symbols from s receive fresh indices here, assigned in s's hashtable enumeration order.
     */
    public void unionWith(finiteSignature s) {
	Enumeration newSymbols = s.elements();
	while(newSymbols.hasMoreElements()) {
	    symbol newSymbol = (symbol)newSymbols.nextElement();
	    this.addSymbol(newSymbol);
	}
    }

    public Enumeration elements() {
	return symbols.keys();
    }

    /**
     * Order follows the hashtable enumeration; output looks like "{ f:2, a:0 }".
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("{ ");
	Enumeration e = this.elements();
	if (e.hasMoreElements()) {
	    symbol sym = (symbol)e.nextElement();
	    sb.append(nameParser.unparse(sym.toString()) + ":" + sym.rank());
	    while (e.hasMoreElements()) {
		sym = (symbol)e.nextElement();
		sb.append(", " + nameParser.unparse(sym.toString()) + ":" + sym.rank());
	    }
	}
	sb.append(" }");
	return sb.toString();
    }


    public void parse(ASCII_CharStream source)
	throws ParseException {
	(new setParser(source)).set(new cp(new symbolParser(source)));
    }
    private class cp implements componentParser {
	private symbolParser symbols;
	public cp(symbolParser symbols) {
	    this.symbols = symbols;
	}
	public void component() throws ParseException
	{
	    addSymbol(symbols.symbol());
	}
    }


    /**
     * The table is copied, so adding or removing symbols in the clone leaves this unchanged, while
     * the counter value is carried over.
     */
    public Object clone() {
	finiteSignature ret=null;
	try {
	    ret = (finiteSignature) super.clone();
	}
	catch(CloneNotSupportedException e) {
	    throw new InternalError(e.toString());
	}
	
	Hashtable newSymbols = (Hashtable)this.symbols.clone(); // note: Hashtable.clone() does not clone the underlying
	// symbols, just the table itself.
	ret.symbols = newSymbols;
	
	return ret;
    }

}
