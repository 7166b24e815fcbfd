package parsers;

import java.util.Enumeration;
import java.util.Vector;

import generators.SuperTable;
import generators.SyncedRule;
import generators.rexp;

import terms.finiteSignature;
import terms.fixedRankSignature;
import terms.symbol;
import terms.synchronizedSymbol;
import terms.term;

/**
 * Reads a BSTGrammar: ( { nonterminals }, { terminals }, { synchronization symbols }, depth,
 * { tables }, axiom ), followed inside the parentheses by the optional ", regulation r",
 * ", implicit rules" and ", plain translation" (or normal, the default, or extended).
 */
public class BSTGrammarParser extends scanner {
    public static final int TYPE_PLAIN = 0, TYPE_NORMAL = 1, TYPE_EXTENDED = 2;

    public fixedRankSignature nonterminals = new fixedRankSignature(0);
    public finiteSignature sig = new finiteSignature();
    public fixedRankSignature syncSymbols = new fixedRankSignature(0);
    public int depth;
    /** the first-level tables are its subtables; at depth 0 it holds the rules */
    public SuperTable tables = new SuperTable();
    public term axiom;
    public rexp regulation = null;
    public boolean implicitRules = false;
    public int translationType = TYPE_NORMAL;

    /**
     * The synchronization symbols in the order whose positions the occurrences store: the
     * signature's enumeration reversed, as BSTGrammar names them in the yield rules.
     */
    private Vector syncNames = new Vector();

    public BSTGrammarParser(ASCII_CharStream stream) {
	super(stream);
    }

    public void BSTGrammar() throws ParseException {
	// The outermost table is named too: with terminals that are also nonterminals it becomes
	// a first-level table of its own.
	tables.setName("TBL");
	expect('(');
	nonterminals.parse(stream);
	expect(',');
	sig.parse(stream);
	expect(',');
	syncSymbols.parse(stream);
	for (Enumeration e = syncSymbols.elements(); e.hasMoreElements();)
	    syncNames.insertElementAt(e.nextElement().toString(), 0);
	expect(',');
	depth = integer();
	expect(',');
	new setParser(stream).set(new tableParser(tables, depth));
	expect(',');
	axiom = term();
	while (accept(',')) {
	    if (keyword("regulation"))
		regulation = regulation();
	    else if (keyword("implicit")) {
		if (!keyword("rules"))
		    throw error("rules expected");
		implicitRules = true;
	    } else {
		if (keyword("plain"))
		    translationType = TYPE_PLAIN;
		else if (keyword("extended"))
		    translationType = TYPE_EXTENDED;
		else if (!keyword("normal"))
		    throw error("regulation, implicit rules or a translation expected");
		if (!keyword("translation"))
		    throw error("translation expected");
	    }
	}
	expect(')');
    }

    /** Reads the entries of a table: subtables name { ... } weight w, or at depth 0 rules. */
    private class tableParser implements componentParser {
	private SuperTable table;
	private int levels;

	tableParser(SuperTable table, int levels) {
	    this.table = table;
	    this.levels = levels;
	}

	public void component() throws ParseException {
	    if (levels > 0) {
		SuperTable sub = new SuperTable();
		sub.setName(name());
		new setParser(stream).set(new tableParser(sub, levels - 1));
		sub.setWeight(weight());
		table.addSubTable(sub);
	    } else {
		symbol lhs = new symbol(name(), 0);
		if (!keyword("->"))
		    throw error("-> expected");
		SyncedRule rule = new SyncedRule(lhs, term());
		rule.setWeight(weight());
		table.addRule(rule);
	    }
	}
    }

    /**
     * A nonterminal occurrence A(s1, ..., sn) carries one synchronization symbol per level; at
     * depth 0 a childless nonterminal is an occurrence.
     */
    protected symbol label(String name, int rank) throws ParseException {
	if (rank == 0 && accept('(')) {
	    synchronizedSymbol s = new synchronizedSymbol(name, depth);
	    for (int i = 0; i < depth; i++) {
		if (i > 0)
		    expect(',');
		String sync = name();
		if (!syncNames.contains(sync))
		    throw error(sync + " is not a synchronization symbol");
		s.setSync(i, syncNames.indexOf(sync));
	    }
	    expect(')');
	    return s;
	}
	if (rank == 0 && depth == 0 && nonterminals.contains(new symbol(name, 0)))
	    return new synchronizedSymbol(name, 0);
	return super.label(name, rank);
    }

    private Vector tokens = new Vector();
    private int next = 0;

    /**
     * A regular expression over the first-level tables: juxtaposition, |, postfix *, + and ?, and
     * parentheses. Its tokens run up to the next , or ) outside parentheses.
     */
    private rexp regulation() throws ParseException {
	int open = 0;
	for (int c = next(); c != ',' && c != -1 && !(c == ')' && open == 0); c = next()) {
	    if (c == '(' || c == ')') {
		open += (c == '(') ? 1 : -1;
		tokens.addElement(String.valueOf((char) c));
		expect((char) c);
	    } else
		tokens.addElement(name());
	}
	rexp result = alternative();
	if (next < tokens.size())
	    throw error("unexpected " + tokens.elementAt(next) + " in regulation");
	return result;
    }

    private String token() {
	return (next < tokens.size()) ? (String) tokens.elementAt(next) : null;
    }

    private rexp alternative() throws ParseException {
	rexp result = sequence();
	while ("|".equals(token())) {
	    next++;
	    result = new rexp(-3, new rexp[] { result, sequence() });
	}
	return result;
    }

    private rexp sequence() throws ParseException {
	rexp result = postfix();
	while (token() != null && !"|".equals(token()) && !")".equals(token()))
	    result = rexp.conc(result, postfix());
	return result;
    }

    private rexp postfix() throws ParseException {
	rexp result = primary();
	while (true) {
	    String t = token();
	    int type = "*".equals(t) ? -1 : "+".equals(t) ? -2 : "?".equals(t) ? -5 : 0;
	    if (type == 0)
		return result;
	    next++;
	    result = new rexp(type, new rexp[] { result });
	}
    }

    private rexp primary() throws ParseException {
	String t = token();
	next++;
	if ("(".equals(t)) {
	    rexp result = alternative();
	    if (!")".equals(token()))
		throw error("')' expected in regulation");
	    next++;
	    return result;
	}
	for (int i = 0; t != null && i < tables.getNumTables(); i++)
	    if (tables.getSubTable(i).getName().equals(t))
		return rexp.num(i + 1);
	throw error((t == null ? "end" : t) + " is not a first-level table");
    }
}
