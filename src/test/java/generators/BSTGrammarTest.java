/*
 * Exercises BSTGrammar through its text form. Each grammar is written to a temporary file, parsed
 * by objectParser and translated from that path, then driven by command strings while currentTerm
 * and the offered commands are checked. The tests cover synchronized branches staying equal under
 * plain, normal and extended translation, depth-two supertables, rule choice, regulations over the
 * order of tables, and showing sync info. They also cover depth-zero grammars, which behave like
 * weighted tree grammars, and the rejection of an undeclared synchronization symbol.
 */
package generators;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parsers.ASCII_CharStream;
import parsers.ParseException;
import parsers.objectParser;
import terms.term;
import util.comp;
import util.list;

public class BSTGrammarTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    BSTGrammar bst(String text) throws Exception {
	File f = dir.newFile();
	FileWriter w = new FileWriter(f);
	w.write("generators.BSTGrammar: " + text);
	w.close();
	// The parsed grammar is translated with the file's own path before any command is run on it.
	BSTGrammar g = (BSTGrammar) new objectParser(new ASCII_CharStream(new FileInputStream(f), 1, 1)).parse();
	g.translate(f.getPath());
	return g;
    }

    /**
     * A shared depth-one grammar. T1 rewrites A to g[A(s)] and T2 ends it with a, and the axiom
     * f[A(s), A(s)] puts both branches under the same symbol s, so each tree should have two equal
     * subtrees, such as f[a, a]. The string has no closing parenthesis, so callers can add options
     * first.
     */
    static final String sync = "( { A }, { f:2, g:1, a:0 }, { s }, 1, { T1 { A -> g[A(s)] }, T2 { A -> a } }, f[A(s), A(s)]";

    /** The results of repeating command, asserting that both branches of each are equal. */
    static Set results(BSTGrammar g, String command, int times) {
	// Records the current term before each command, so the set holds at most times entries; a null
	// current term is skipped.
	Set results = new HashSet();
	for (int i = 0; i < times; i++) {
	    term t = g.currentTerm();
	    if (t != null) {
		// Assumes the tree has at least two subterms at the top, as the f of sync does.
		assertEquals(t.subterm(0).toString(), t.subterm(1).toString());
		results.add(t.toString());
	    }
	    g.execute(command);
	}
	return results;
    }

    static boolean offers(BSTGrammar g, String command) {
	// Walks the command list and returns true at the first entry that comp.compare finds equal to
	// a one-element array holding command.
	for (list l = g.commands(); !l.isEmpty(); l = l.tail())
	    if (comp.compare(l.head(), new String[] { command }))
		return true;
	return false;
    }

    @Test public void synchronizedBranchesStayEqualInEachTranslation() throws Exception {
	for (String type : new String[] { "plain", "normal", "extended" }) {
	    // Thirty advances must reach both the smallest tree and one with two g levels per branch,
	    // in every translation mode.
	    Set results = results(bst(sync + ", " + type + " translation )"), "advance", 30);
	    assertTrue(results.contains("f[a, a]") && results.contains("f[g[g[a]], g[g[a]]]"));
	}
    }

    @Test public void depthTwoWithTwoSynchronizationSymbols() throws Exception {
	BSTGrammar g = bst("( { A, B }, { f:2, g:1, h:1, a:0 }, { s, t }, 2, { T1 { U1 { A -> g[A(s, t)] },"
			   + " U2 { A -> h[A(t, s)] } }, T2 { U3 { A -> a } } }, f[A(s, s), A(s, s)], implicit rules )");
	// At depth 2 the grammar offers new supertables at depth 2, and with implicit rules it offers
	// no rule choice.
	assertTrue(offers(g, "choose new supertables at depth 2"));
	assertFalse(offers(g, "choose new rules"));
	g.execute("random tables");
	Set results = new HashSet();
	// Each round resets and refines twice, then draws depth-2 supertables ten times. Across the
	// rounds both g and h must appear, so both U1 and U2 get picked.
	for (int i = 0; i < 10; i++) {
	    g.execute("reset");
	    g.execute("refine");
	    g.execute("refine");
	    results.addAll(results(g, "choose new supertables at depth 2", 10));
	}
	assertTrue(results.toString().contains("g[") && results.toString().contains("h["));
    }

    @Test public void newRulesAreChosenOnRequest() throws Exception {
	BSTGrammar g = bst("( { A }, { f:2, g:1, a:0 }, { s }, 1, { T1 { A -> g[A(s)], A -> a } }, A )");
	g.execute("random tables");
	g.execute("refine");
	g.execute("refine");
	Set results = new HashSet();
	for (int i = 0; i < 30; i++) {
	    results.add(g.currentTerm().toString());
	    g.execute("choose new rules");
	}
	// These are exactly the outcomes of two refines from A: a after the first refine, or g[A]
	// followed by a or by g[A] again.
	assertEquals(new HashSet(java.util.Arrays.asList("a", "g[a]", "g[g[A]]")), results);
    }

    @Test public void regulationRestrictsTheOrderOfTables() throws Exception {
	// The regulation allows two T1 steps, optionally a third, before T2 ends the derivation. The
	// results are exactly the trees with two or three g levels per branch.
	Set results = results(bst(sync + ", regulation T1 T1 ( T2 | T1 ) ? T2 )"), "advance", 40);
	assertEquals(new HashSet(java.util.Arrays.asList("f[g[g[a]], g[g[a]]]", "f[g[g[g[a]]], g[g[g[a]]]]")), results);
    }

    @Test public void syncInfoNamesTheSynchronizationSymbols() throws Exception {
	BSTGrammar g = bst(sync + " )");
	g.execute("advance");
	g.execute("derive stepwise");
	g.execute("derivation step");
	assertEquals("f[g[A], g[A]]", g.currentTerm().toString());
	// Sync info replaces each nonterminal by a syncinfo node holding it and a chain of
	// synchronization symbols, after which hide sync info is offered instead.
	g.execute("show sync info");
	assertEquals("f[g[syncinfo[A, s[s[-]]]], g[syncinfo[A, s[s[-]]]]]", g.currentTerm().toString());
	assertTrue(offers(g, "hide sync info"));
	g.execute("back");
	g.execute("hide sync info");
	assertEquals("f[A, A]", g.currentTerm().toString());
	// results only leaves stepwise mode and shows the finished tree of the current derivation.
	g.execute("results only");
	assertEquals("f[g[a], g[a]]", g.currentTerm().toString());
    }

    @Test public void depthZeroStepsBackToTheAxiom() throws Exception {
	BSTGrammar g = bst("( { A, B }, { f:2, g:1, a:0 }, { }, 0, { A -> f[B, A] weight 3, A -> a, B -> g[B], B -> a }, f[A, B] )");
	// With depth 0 and no synchronization symbols, neither sync-info command is offered.
	assertFalse(offers(g, "show sync info") || offers(g, "hide sync info"));
	assertEquals("f[a, a]", g.currentTerm().toString());
	g.execute("derive stepwise");
	assertEquals("f[A, B]", g.currentTerm().toString());
	g.execute("derivation step");
	assertEquals("f[a, a]", g.currentTerm().toString());
	g.execute("back");
	assertEquals("f[A, B]", g.currentTerm().toString());
	// Switching to random tables, refining then going back, and switching to table enumeration all
	// leave the axiom f[A, B] as the current term.
	g.execute("random tables");
	assertEquals("f[A, B]", g.currentTerm().toString());
	g.execute("refine");
	g.execute("back");
	assertEquals("f[A, B]", g.currentTerm().toString());
	g.execute("table enumeration");
	assertEquals("f[A, B]", g.currentTerm().toString());
    }

    @Test public void depthZeroStepsBackOntoABareNonterminal() throws Exception {
	BSTGrammar g = bst("( { A, B, C }, { f:2, g:1, a:0 }, { }, 0, { A -> B, B -> f[C, C], C -> g[C], C -> a }, A )");
	// Stepwise derivation shows B here, one chain rule past the axiom A. Two backs after two steps
	// must return to B, not to A.
	g.execute("derive stepwise");
	assertEquals("B", g.currentTerm().toString());
	g.execute("derivation step");
	g.execute("derivation step");
	g.execute("back");
	g.execute("back");
	assertEquals("B", g.currentTerm().toString());
    }

    @Test public void depthZeroRandomTreesFollowTheRuleWeights() throws Exception {
	BSTGrammar g = bst("( { A, B }, { f:2, g:1, a:0 }, { }, 0, { A -> f[B, A] weight 3, A -> a, B -> g[B], B -> a }, A )");
	g.execute("random tables");
	int f = 0;
	for (int i = 0; i < 400; i++) {
	    g.execute("reset");
	    if (g.currentTerm().topSymbol().toString().equals("f"))
		f++;
	}
	// A -> f[B, A] has weight 3 against 1 for A -> a, so about three in four trees should start
	// with f, 300 of 400 on average. The bound of 250 leaves room for chance.
	assertTrue(f + " of 400", f > 250);
    }

    @Test public void depthOneWithoutSynchronizationSymbols() throws Exception {
	BSTGrammar g = bst("( { A }, { a:0, b:0 }, { }, 1, { T1 { A -> a }, T2 { A -> b } }, A )");
	assertEquals("a", g.currentTerm().toString());
	// Without synchronization symbols, T1 gives a first and advancing gives T2's b.
	g.execute("advance");
	assertEquals("b", g.currentTerm().toString());
    }

    @Test public void depthTwoWithARegulationInPlainAndExtendedTranslation() throws Exception {
	for (String type : new String[] { "plain", "extended" }) {
	    BSTGrammar g = bst("( { A }, { f:2, g:1, h:1, a:0 }, { s, t }, 2, { T1 { U1 { A -> g[A(s, t)] }, U2 { A -> h[A(t, s)] } },"
			       + " T2 { U3 { A -> a } } }, f[A(s, s), A(s, s)], regulation T1 + T2, " + type + " translation )");
	    Set results = new HashSet();
	    for (int i = 0; i < 10; i++) {
		results.addAll(results(g, "advance", 4));
		g.execute("choose new supertables at depth 2");
		g.execute("reset");
	    }
	    // The regulation T1 + T2 needs at least one T1 step before T2, so the bare f[a, a] must
	    // never appear.
	    assertFalse(results.contains("f[a, a]"));
	    assertTrue(results.toString().contains("g[") && results.toString().contains("h["));
	}
    }

    @Test public void terminalsThatAreAlsoNonterminals() throws Exception {
	BSTGrammar g = bst("( { A, a }, { f:2, a:0, b:0 }, { s }, 1, { T1 { A -> f[a(s), a(s)] }, T2 { a -> b } }, A )");
	Set results = new HashSet();
	for (int i = 0; i < 30; i++) {
	    g.execute("choose new supertables at depth 1");
	    results.addAll(results(g, "advance", 6));
	    g.execute("reset");
	}
	// a is both a nonterminal, with rule a -> b, and a terminal of rank 0. The results must
	// include trees where it stays a leaf and trees where it is rewritten to b.
	assertTrue(results.contains("f[a, a]") && results.contains("f[b, b]"));
    }

    @Test(expected = ParseException.class) public void unknownSynchronizationSymbol() throws Exception {
	// The rule uses u, which is not among the declared synchronization symbols, so parsing must
	// fail.
	bst("( { A }, { a:0 }, { s }, 1, { T1 { A -> A(u) } }, A )");
    }
}
