/*
 * Tests treeEnumerator, which lists the trees of a rule set in enumeration mode and also supports
 * random generation with refine and back. load parses an object description from a string and is
 * reused by other test classes. depth counts the nodes on the longest path from the root to a
 * leaf.
 */
package generators;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import parsers.ASCII_CharStream;
import parsers.ParseException;
import parsers.objectParser;
import terms.term;
import util.ExitException;

public class treeEnumeratorTest {
    static Object load(String text) throws ParseException {
	return new objectParser(new ASCII_CharStream(new ByteArrayInputStream(text.getBytes()), 1, 1)).parse();
    }

    static treeEnumerator enumerator(String rules, String main) throws ParseException {
	return (treeEnumerator) load("generators.treeEnumerator: ( { " + rules + " }, " + main + " )");
    }

    static int depth(term t) {
	int d = 0;
	// A leaf has rank 0, so the loop is skipped and it counts as depth 1.
	for (int i = 0; i < t.topSymbol().rank(); i++)
	    d = Math.max(d, depth(t.subterm(i)));
	return d + 1;
    }

    @Test public void enumerationByDepthEachOnce() throws Exception {
	// The text after % is ignored up to the line end.
	treeEnumerator e = enumerator("S -> f[A, A], S -> a, A -> b, A -> g[A] % comment\n", "S");
	Set seen = new HashSet();
	int lastDepth = 0;
	// Ten trees must come in non-decreasing depth, none repeated.
	for (int i = 0; i < 10; i++) {
	    term t = e.currentTerm();
	    assertTrue(depth(t) >= lastDepth);
	    lastDepth = depth(t);
	    assertTrue(seen.add(t.toString()));
	    e.execute("advance");
	}
	assertTrue(seen.contains("a") && seen.contains("f[b, b]") && seen.contains("f[g[b], b]"));
	e.execute("reset");
	assertEquals("a", e.currentTerm().toString());
	treeEnumerator finite = enumerator("S -> h[T, T], T -> c, T -> d", "S");
	seen.clear();
	while (finite.currentTerm() != null) {
	    assertTrue(seen.add(finite.currentTerm().toString()));
	    finite.execute("advance");
	}
	// h[T, T] with two choices per T has exactly 2 × 2 = 4 trees, after which the current term is
	// null.
	assertEquals(4, seen.size());
	// Parsing again replaces the rules, and the current term restarts from the new set.
	finite.parse(new ASCII_CharStream(new ByteArrayInputStream("( { S -> b }, S )".getBytes()), 1, 1));
	assertEquals("b", finite.currentTerm().toString());
    }

    @Test public void refineBackAndSwitching() throws Exception {
	treeEnumerator e = enumerator("S -> f[S, S], S -> a weight 0, T -> c weight 0, T -> d weight 0", "S");
	e.execute("random generation");
	e.execute("reset");
	assertEquals("S", e.currentTerm().toString());
	e.execute("refine");
	// Refine keeps choosing f[S, S] over the weight-0 rule S -> a.
	assertEquals("f[S, S]", e.currentTerm().toString());
	e.execute("refine");
	assertEquals("f[f[S, S], f[S, S]]", e.currentTerm().toString());
	e.execute("back");
	assertEquals("f[S, S]", e.currentTerm().toString());
	e.execute("enumeration");
	// Enumeration completes the refined tree with a, and going back to random generation restores
	// f[S, S].
	assertEquals("f[a, a]", e.currentTerm().toString());
	e.execute("random generation");
	assertEquals("f[S, S]", e.currentTerm().toString());
	treeEnumerator zero = enumerator("S -> g[T], T -> c weight 0, T -> d weight 0", "S");
	Set seen = new HashSet();
	zero.execute("random generation");
	for (int i = 0; i < 40; i++) {
	    zero.execute("reset");
	    zero.execute("refine");
	    zero.execute("refine");
	    seen.add(zero.currentTerm().toString());
	}
	// When every rule of T has weight 0, both are still chosen: forty draws give g[c] and g[d].
	assertEquals(2, seen.size());
    }

    @Test public void sortWithoutTerms() throws Exception {
	treeEnumerator e = enumerator("S -> f[S]", "S");
	// S -> f[S] never ends, so enumeration has no tree and gives null, while random refinement
	// still shows f[S]. An unknown start nonterminal also gives null.
	assertNull(e.currentTerm());
	e.execute("random generation");
	e.execute("refine");
	assertEquals("f[S]", e.currentTerm().toString());
	e.execute("enumeration");
	assertNull(e.currentTerm());
	assertNull(enumerator("S -> a", "Nothing").currentTerm());
    }

    @Test(expected = ExitException.class) public void interruptStopsEnumeration() throws Exception {
	treeEnumerator e = enumerator("S -> f[S, S, S], S -> a", "S");
	// The interrupt flag is set before advancing, so enumeration must stop with ExitException.
	// Thread.interrupted then clears the flag, so it does not reach later code on this thread.
	Thread.currentThread().interrupt();
	try {
	    for (int i = 0; i < 100000; i++)
		e.execute("advance");
	} finally {
	    Thread.interrupted();
	}
    }

    @Test(expected = ParseException.class) public void malformedFile() throws Exception {
	// A rule without -> must fail to parse.
	enumerator("S f[S]", "S");
    }
}
