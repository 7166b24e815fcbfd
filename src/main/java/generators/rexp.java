package generators;

/**
 * A regular expression over the first-level tables of a BSTGrammar, its regulation. The type is the
 * table's number counted from 1, or -1 star, -2 plus, -3 alternative, -4 sequence, -5 optional.
 */
public class rexp {
    public int type;
    public rexp[] subexp;

    public rexp(int type, rexp[] subexp) {
	this.type = type;
	this.subexp = subexp;
    }

    /** The table with the given number. */
    public static rexp num(int table) {
	return new rexp(table, new rexp[0]);
    }

    /** a followed by b */
    public static rexp conc(rexp a, rexp b) {
	return new rexp(-4, new rexp[] { a, b });
    }

    /** Whether a star or a plus occurs. */
    public boolean containsLoop() {
	if (type == -1 || type == -2)
	    return true;
	for (int i = 0; i < subexp.length; i++)
	    if (subexp[i].containsLoop())
		return true;
	return false;
    }
}
