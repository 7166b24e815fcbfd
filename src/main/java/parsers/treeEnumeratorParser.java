/*
 * Builds a treeEnumerator from its text: each entry of the set adds one symbol through component,
 * then the main sort is set and initMinDepths runs once every entry has been added.
 */
package parsers;

import java.util.Vector;

import generators.treeEnumerator;

/**
 * Reads ( { sort -> symbol[argument sorts] weight w, ... }, main sort ) into a new treeEnumerator.
 */
public class treeEnumeratorParser extends scanner implements componentParser {
    private treeEnumerator result = new treeEnumerator();

    public treeEnumeratorParser(ASCII_CharStream stream) {
	super(stream);
    }

    public treeEnumerator treeEnumerator() throws ParseException {
	expect('(');
	new setParser(stream).set(this);
	expect(',');
	result.setMainSort(name());
	expect(')');
	result.initMinDepths();
	return result;
    }

    /** One entry sort -> symbol[argument sorts] weight w. */
    public void component() throws ParseException {
	String sort = name();
	if (!keyword("->"))
	    throw error("-> expected");
	String name = name();
	Vector arguments = new Vector();
	// Without brackets the symbol gets an empty array of argument sorts; brackets must hold at
	// least one sort, since [] fails at name.
	if (accept('[')) {
	    do
		arguments.addElement(name());
	    while (accept(','));
	    expect(']');
	}
	result.addSymbol(name, sort, (String[]) arguments.toArray(new String[0]), weight());
    }
}
