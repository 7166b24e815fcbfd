package generators;

import java.util.Vector;

import terms.symbol;
import terms.synchronizedSymbol;
import terms.term;

/**
 * A rule A -> rhs of a BSTGrammar table. The nonterminal occurrences of the right-hand side are
 * synchronizedSymbols; each stores, for every level, the index of its synchronization symbol.
 */
public class SyncedRule {
    symbol lhs;
    term rhs;
    private double weight = 1;

    public SyncedRule(symbol lhs, term rhs) {
	this.lhs = lhs;
	this.rhs = rhs;
    }

    public symbol getLhs() {
	return lhs;
    }

    public term getRhs() {
	return rhs;
    }

    public double getWeight() {
	return weight;
    }

    public void setWeight(double weight) {
	this.weight = weight;
    }

    /** The nonterminal occurrences (synchronizedSymbols) of the right-hand side, left to right. */
    Vector occurrences() {
	Vector result = new Vector();
	occurrences(rhs, result);
	return result;
    }

    private static void occurrences(term t, Vector result) {
	if (t.topSymbol() instanceof synchronizedSymbol)
	    result.addElement(t.topSymbol());
	for (int i = 0; i < t.topSymbol().rank(); i++)
	    occurrences(t.subterm(i), result);
    }

    /**
     * The number of the child that the occurrence goes to, among the children of a table at the
     * given level: its first level indices y1...ylevel read as digits to base d.
     */
    static int branch(synchronizedSymbol occurrence, int d, int level) {
	int[] sync = occurrence.getSync();
	int number = 0;
	for (int i = 0; i < level; i++)
	    number = number * d + sync[i];
	return number;
    }

    /** A[T[x1, ..., xr]] -> rhs, each occurrence B(...) written as B[x(1+number)]. */
    public String getFinalTDRule(SuperTable table, int rank, int d) {
	return left(table, rank) + finalTerm(rhs, d, null);
    }

    /**
     * As getFinalTDRule, but each occurrence B(y1, ..., yn) is written as subst[B[x(1+number)],
     * y1[proj-1], ..., yn[proj-n]], the yi named by syncSymbols.
     */
    public String getFinalTDRuleWithYield(SuperTable table, int rank, int d, Vector syncSymbols) {
	return left(table, rank) + finalTerm(rhs, d, syncSymbols);
    }

    private String left(SuperTable table, int rank) {
	StringBuffer sb = new StringBuffer(lhs + "[" + table.getName());
	for (int i = 0; i < rank; i++)
	    sb.append((i == 0 ? "[x" : ", x") + (i + 1));
	return sb.append(rank > 0 ? "]] -> " : "] -> ").toString();
    }

    private term finalTerm(term t, int d, Vector syncSymbols) {
	symbol top = t.topSymbol();
	if (!(top instanceof synchronizedSymbol)) {
	    term result = new term(top);
	    for (int i = 0; i < top.rank(); i++)
		result.defineSubterm(i, finalTerm(t.subterm(i), d, syncSymbols));
	    return result;
	}
	int[] sync = ((synchronizedSymbol) top).getSync();
	term call = new term(new symbol(top.toString(), 1));
	call.defineSubterm(0, new term(new symbol("x" + (1 + branch((synchronizedSymbol) top, d, sync.length)), 0)));
	if (syncSymbols == null)
	    return call;
	term subst = new term(new symbol("subst", sync.length + 1));
	subst.defineSubterm(0, call);
	for (int i = 0; i < sync.length; i++) {
	    term y = new term(new symbol((String) syncSymbols.elementAt(sync[i]), 1));
	    y.defineSubterm(0, new term(new symbol("proj-" + (i + 1), 0)));
	    subst.defineSubterm(i + 1, y);
	}
	return subst;
    }
}
