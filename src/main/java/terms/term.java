package terms;

import parsers.nameParser;

/**
 * A tree: a symbol with one subterm for each place of its rank.
 */
public class term implements Cloneable {
    private symbol top;
    private term[] subterms;

    /** The subterms stay null until they are defined. */
    public term(symbol s) {
	top = s;
	subterms = new term[s.rank()];
    }

    public symbol topSymbol() {
	return top;
    }

    public term subterm(int i) {
	return subterms[i];
    }

    public void defineSubterm(int i, term t) {
	subterms[i] = t;
    }

    /**
     * The node takes the new symbol; its subterms are kept as far as the new rank reaches.
     */
    public void relabel(symbol s) {
	term[] old = subterms;
	top = s;
	subterms = new term[s.rank()];
	System.arraycopy(old, 0, subterms, 0, Math.min(old.length, subterms.length));
    }

    /** A deep copy of the tree; the symbols are shared. */
    public Object clone() {
	term t = new term(top);
	for (int i = 0; i < subterms.length; i++)
	    if (subterms[i] != null)
		t.subterms[i] = (term) subterms[i].clone();
	return t;
    }

    /** Written as name or name[t1, ..., tn], names quoted where they must be. */
    public String toString() {
	StringBuffer sb = new StringBuffer(nameParser.unparse(top.toString()));
	for (int i = 0; i < subterms.length; i++)
	    sb.append((i == 0 ? "[" : ", ") + subterms[i]);
	if (subterms.length > 0)
	    sb.append("]");
	return sb.toString();
    }
}
