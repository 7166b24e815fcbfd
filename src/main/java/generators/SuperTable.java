package generators;

import java.util.Enumeration;
import java.util.Vector;

import terms.finiteSignature;
import terms.fixedRankSignature;
import terms.symbol;
import terms.synchronizedSymbol;
import terms.term;

/**
 * A table of a BSTGrammar: a named, weighted set of subtables nested down to the grammar's depth,
 * where the deepest tables hold the rules.
 */
public class SuperTable {
    private String name;
    private double weight = 1;
    private Vector tables = new Vector();
    private Vector rules = new Vector();

    public void setName(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public String toString() {
	return name;
    }

    public void setWeight(double weight) {
	this.weight = weight;
    }

    public double getWeight() {
	return weight;
    }

    public void addSubTable(SuperTable table) {
	tables.addElement(table);
    }

    public void removeSubTable(SuperTable table) {
	tables.removeElement(table);
    }

    public int getNumTables() {
	return tables.size();
    }

    public SuperTable getSubTable(int i) {
	return (SuperTable) tables.elementAt(i);
    }

    public void addRule(SyncedRule rule) {
	rules.addElement(rule);
    }

    public int getNumRules() {
	return rules.size();
    }

    public SyncedRule getRule(int i) {
	return (SyncedRule) rules.elementAt(i);
    }

    /** The tables at the given depth below this one, this one being at depth 0. */
    public Vector getTablesAtDepth(int depth) {
	Vector result = new Vector();
	if (depth == 0)
	    result.addElement(this);
	else
	    for (int i = 0; i < tables.size(); i++)
		result.addAll(getSubTable(i).getTablesAtDepth(depth - 1));
	return result;
    }

    /** Adds the rules of this table and of all tables below it to result. */
    private void allRules(Vector result) {
	result.addAll(rules);
	for (int i = 0; i < tables.size(); i++)
	    getSubTable(i).allRules(result);
    }

    private Vector allRules() {
	Vector result = new Vector();
	allRules(result);
	return result;
    }

    /**
     * The numbers (Integers) of the children that the nonterminal occurrences of the rules below
     * go to, for a table at the given level with d^level children.
     */
    public Vector getUsedSyncBranchNumbersForSyncLevel(int d, int level) {
	Vector result = new Vector();
	Vector rules = allRules();
	for (int i = 0; i < rules.size(); i++) {
	    Vector occurrences = ((SyncedRule) rules.elementAt(i)).occurrences();
	    for (int j = 0; j < occurrences.size(); j++) {
		Integer number = new Integer(SyncedRule.branch((synchronizedSymbol) occurrences.elementAt(j), d, level));
		if (!result.contains(number))
		    result.addElement(number);
	    }
	}
	return result;
    }

    /** Whether some rule below has no nonterminal occurrence. */
    public boolean isTerminable(finiteSignature terminals, fixedRankSignature nonterminals) {
	Vector rules = allRules();
	for (int i = 0; i < rules.size(); i++) {
	    if (((SyncedRule) rules.elementAt(i)).occurrences().isEmpty())
		return true;
	}
	return false;
    }

    /**
     * The nonterminals that the rules below, for left-hand sides in from (any where from is null),
     * send to child number k of a table at level depth+1.
     */
    public fixedRankSignature nonterminalsInRhsThatUseGivenSyncNumber(finiteSignature from, int k, int d, int depth) {
	fixedRankSignature result = new fixedRankSignature(0);
	Vector rules = allRules();
	for (int i = 0; i < rules.size(); i++) {
	    SyncedRule rule = (SyncedRule) rules.elementAt(i);
	    if (from != null && !from.contains(new symbol(rule.lhs.toString(), 0)))
		continue;
	    Vector occurrences = rule.occurrences();
	    for (int j = 0; j < occurrences.size(); j++)
		if (SyncedRule.branch((synchronizedSymbol) occurrences.elementAt(j), d, depth + 1) == k)
		    result.addSymbol(occurrences.elementAt(j).toString());
	}
	return result;
    }

    /**
     * Gives each deepest table a rule A -> A, the occurrence with index 0 at every level, for each
     * nonterminal A without a rule in it.
     */
    public void addImplicitRules(fixedRankSignature nonterminals, int d) {
	implicitRules(nonterminals, 0);
    }

    private void implicitRules(fixedRankSignature nonterminals, int level) {
	if (!tables.isEmpty()) {
	    for (int i = 0; i < tables.size(); i++)
		getSubTable(i).implicitRules(nonterminals, level + 1);
	    return;
	}
	Vector left = new Vector();
	for (int i = 0; i < rules.size(); i++)
	    left.addElement(getRule(i).lhs.toString());
	for (Enumeration e = nonterminals.elements(); e.hasMoreElements();) {
	    String A = e.nextElement().toString();
	    if (!left.contains(A))
		addRule(new SyncedRule(new symbol(A, 0), new term(new synchronizedSymbol(A, level))));
	}
    }

    /** Inserts index 0 at position depth into the index tuple of every occurrence below. */
    public void increaseLengthOfSyncSymbolTuplesWithOne(int depth) {
	Vector rules = allRules();
	for (int i = 0; i < rules.size(); i++) {
	    Vector occurrences = ((SyncedRule) rules.elementAt(i)).occurrences();
	    for (int j = 0; j < occurrences.size(); j++) {
		synchronizedSymbol s = (synchronizedSymbol) occurrences.elementAt(j);
		int[] sync = s.getSync(), longer = new int[sync.length + 1];
		System.arraycopy(sync, 0, longer, 0, depth);
		System.arraycopy(sync, depth, longer, depth + 1, sync.length - depth);
		s.setSync(longer);
	    }
	}
    }

    /** Puts to in place of from in the rules below. */
    public void relabelSymbol(symbol from, symbol to) {
	Vector rules = allRules();
	for (int i = 0; i < rules.size(); i++) {
	    SyncedRule rule = (SyncedRule) rules.elementAt(i);
	    if (rule.lhs.equals(from))
		rule.lhs = to;
	    relabel(rule.rhs, from, to);
	}
    }

    private static void relabel(term t, symbol from, symbol to) {
	if (t.topSymbol().equals(from))
	    t.relabel(to);
	for (int i = 0; i < t.topSymbol().rank(); i++)
	    relabel(t.subterm(i), from, to);
    }
}
