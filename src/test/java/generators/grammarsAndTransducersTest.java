/*
 * Tests a regular tree grammar, a top-down tree transducer and the YIELD transduction, each built
 * from text through treeEnumeratorTest.load. The grammar helper fixes the nonterminals S and A and
 * the ranked alphabet, and the transducer helper fixes the input and output alphabets and the
 * start state q. tree builds an input term from a one-rule grammar.
 */
package generators;

import static generators.treeEnumeratorTest.load;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import parsers.ParseException;
import terms.term;

public class grammarsAndTransducersTest {
    static regularTreeGrammar grammar(String rules) throws ParseException {
	// Only the rules vary. The text is loaded as generators.stubbornRegularTreeGrammar and used
	// through the regularTreeGrammar type.
	return (regularTreeGrammar) load("generators.stubbornRegularTreeGrammar: ( { S, A }, { f:2, g:1, a:0, b:0 }, { "
					  + rules + " }, S )");
    }

    static tdTransducer transducer(String states, String rules) throws ParseException {
	return (tdTransducer) load("generators.tdTransducer: ( { f:2, a:0 }, { g:2, b:0 }, { " + states + " }, { "
				    + rules + " }, q )");
    }

    static term tree(String text) throws ParseException {
	// The grammar declares no nonterminals, so its current term is the given tree itself.
	return ((regularTreeGrammar) load("generators.regularTreeGrammar: ( { }, { }, { S -> " + text + " }, S )"))
	    .currentTerm();
    }

    @Test public void grammarDerivesStepwiseAndWhole() throws Exception {
	regularTreeGrammar g = grammar("S -> f[A, g[A]], A -> g[A] weight 2, A -> a");
	assertEquals("f[a, g[a]]", g.currentTerm().toString());
	g.execute("advance");
	assertEquals("f[g[a], g[g[a]]]", g.currentTerm().toString());
	g.execute("derive stepwise");
	assertEquals("S", g.currentTerm().toString());
	g.execute("single step");
	assertEquals("f[A, g[A]]", g.currentTerm().toString());
	g.execute("single step");
	// f[A, g[A]] became f[g[A], g[g[A]]] in one single step, so a step rewrites every nonterminal
	// at once.
	assertEquals("f[g[A], g[g[A]]]", g.currentTerm().toString());
	g.execute("single step");
	g.execute("single step");
	assertEquals("f[g[a], g[g[a]]]", g.currentTerm().toString());
	g.execute("back");
	assertEquals("f[g[A], g[g[A]]]", g.currentTerm().toString());
	g.execute("advance");
	// In stepwise mode, advance starts a new derivation at S, and results only then shows its
	// finished tree.
	assertEquals("S", g.currentTerm().toString());
	g.execute("results only");
	assertEquals("f[a, g[g[a]]]", g.currentTerm().toString());
	g.execute("random generation");
	g.execute("reset");
	// In random generation, reset goes back to S and refine expands it. S has a single rule, so
	// refine gives f[A, g[A]].
	assertEquals("S", g.currentTerm().toString());
	g.execute("refine");
	assertEquals("f[A, g[A]]", g.currentTerm().toString());
	g.execute("enumeration");
	g.execute("derive stepwise");
	g.execute("single step");
	g.execute("random generation");
	g.execute("enumeration");
	// Passing from enumeration through stepwise mode and random generation back to enumeration
	// leaves S as the current term.
	assertEquals("S", g.currentTerm().toString());
	assertEquals("b", grammar("S -> b").currentTerm().toString());
    }

    @Test public void deterministicTransduction() throws Exception {
	tdTransducer t = transducer("q, p", "q[f[x1, x2]] -> g[p[x2], q[x1]], q[a] -> b, p[a] -> g[b, b]");
	assertTrue(t.isDeterministic());
	assertTrue(t.commands().isEmpty());
	// Trace: q[f[x1, x2]] with x1 = f[a, a] and x2 = a gives g[p[a], q[f[a, a]]], then g[g[b, b],
	// g[g[b, b], b]]. For f[a, f[a, a]], p meets an f-tree, which has no p rule, so the result is
	// null.
	assertEquals("g[g[b, b], g[g[b, b], b]]", t.apply(tree("f[f[a, a], a]")).toString());
	assertNull(t.apply(tree("f[a, f[a, a]]")));
	assertNull(t.apply(null));
    }

    @Test public void randomTransductionRepeatsUntilNewSeed() throws Exception {
	tdTransducer t = transducer("q", "q[f[x1, x2]] -> g[q[x1], q[x2]], q[f[x1, x2]] -> g[q[x2], q[x2]] weight 3,"
				    + "q[a] -> b, q[a] -> a weight 0, q[f[x1, x2]] -> b weight 0, q[f[x1, x2]] -> b weight 0");
	assertFalse(t.isDeterministic());
	term input = tree("f[f[a, a], a]");
	Set results = new HashSet();
	for (int i = 0; i < 50; i++) {
	    // For a fixed seed, apply repeats its result and also makes it the current term.
	    String first = t.apply(input).toString();
	    assertEquals(first, t.apply(input).toString());
	    assertEquals(first, t.currentTerm().toString());
	    results.add(first);
	    t.execute("new random seed");
	}
	// Weight-0 rules never fire here. At the top f, the weight-3 rule copies x2 = a twice, giving
	// g[b, b], and the weight-1 rule gives g[g[b, b], b]. So there are exactly two results and no
	// a.
	assertEquals(2, results.size());
	assertFalse(results.toString().contains("a"));
	tdTransducer twice = transducer("q", "q[a] -> b weight 0, q[a] -> b weight 0");
	// Two rules for q[a] make the transducer nondeterministic even with weight 0, and it still
	// yields b.
	assertFalse(twice.isDeterministic());
	assertEquals("b", twice.apply(tree("a")).toString());
    }

    @Test public void yieldEvaluatesNestedSubstitutions() throws Exception {
	term t = tree("f[subst[subst[g[proj-1, proj-2], s[proj-1], t[proj-2]], u[-], v], proj-1]");
	// Inner substitutions come first: subst[g[proj-1, proj-2], s[proj-1], t[proj-2]] becomes
	// g[s[proj-1], t[proj-2]], and the outer one then gives g[s[u[-]], t[v]]. The proj-1 outside
	// any subst stays.
	assertEquals("f[g[s[u[-]], t[v]], proj-1]", new YIELDTransduction().apply(t).toString());
	assertNull(new YIELDTransduction().apply(null));
    }
}
