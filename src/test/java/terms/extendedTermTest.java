/*
 * Unit tests for extendedTerm, built on plain terms that the helper t assembles. They check that
 * the copy constructor duplicates subterms, bit flags, the result and the state lists, that a
 * chain of results resolves to the newest tree, and how the stepwise counter moves. The state-list
 * test first sets the static mtTransducer.stateSize, because the expected number of lists follows
 * that value.
 */
package terms;

import static org.junit.Assert.*;

import java.util.BitSet;

import org.junit.Test;

import generators.mtTransducer;

public class extendedTermTest {
    /**
     * Builds a term whose symbol arity equals the number of subterms given, filling each slot in
     * order, so t("a") yields a leaf.
     */
    static term t(String name, term... subterms) {
	term t = new term(new symbol(name, subterms.length));
	for (int i = 0; i < subterms.length; i++)
	    t.defineSubterm(i, subterms[i]);
	return t;
    }

    @Test public void cloneIsDeep() {
	extendedTerm e = new extendedTerm(t("f", t("a"), t("b")));
	e.set(3);
	e.setResult(new extendedTerm(t("r")));
	extendedTerm copy = new extendedTerm(e);
	// Edits to the copy's subterm, bits and result must leave the original's print, bits and
	// result unchanged.
	copy.extendedSubterm(0).relabel(new symbol("z", 0));
	copy.set(4);
	copy.getResult().relabel(new symbol("s", 0));
	assertEquals("f[a, b]", e.toString());
	assertEquals("f[z, b]", copy.toString());
	assertFalse(e.get(4));
	assertTrue(copy.get(3));
	assertEquals("r", e.getResult().toString());
    }

    @Test public void currentResultTreeFollowsTheChain() {
	extendedTerm e = new extendedTerm(t("f", t("a"), t("b")));
	extendedTerm r1 = new extendedTerm(t("g", t("c"), t("d")));
	r1.setResult(new extendedTerm(t("h", t("c"), t("d"))));
	e.setResult(r1);
	((extendedTerm) r1.getResult().subterm(1)).setResult(new extendedTerm(t("e")));
	assertEquals("h[c, e]", e.getCurrentResultTree().toString());
	assertEquals("f[a, b]", e.toString());
	// Counter 0 selects the term itself and 1 selects r1; two decreases from 0 reach -1 with no
	// clamping.
	assertEquals(e, e.getStepwiseResult());
	e.increaseCounter();
	assertEquals(r1, e.getStepwiseResult());
	e.decreaseCounter();
	e.decreaseCounter();
	assertEquals(-1, e.getCounter());
    }

    @Test public void stateListsSizedByStateSize() {
	// Static field, so the value stays set for any test that runs afterwards.
	mtTransducer.stateSize = 2;
	extendedTerm e = new extendedTerm(new symbol("a", 0));
	assertEquals("empty", e.printOI(0));
	BitSet b = new BitSet();
	b.set(1);
	e.addB(1, b);
	// An equal bit set added twice is stored once.
	e.addB(1, (BitSet) b.clone());
	assertEquals(1, e.getBSize(1));
	assertEquals(0, e.getBSize(0));
	// Index 2 lies outside the two lists and gives -1 and a null lookup rather than an exception.
	assertEquals(-1, e.getBSize(2));
	assertNull(e.getB(2, 0));
	extendedTerm copy = new extendedTerm(e);
	copy.getB(1, 0).set(5);
	assertFalse(e.getB(1, 0).get(5));
    }
}
