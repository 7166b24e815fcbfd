/*
 * Tests the parser layer. Signatures printed by toString parse back with quoted names, the scanner
 * reads terms, names and weights, and errors report line and column. A treeDisplay loaded through
 * includer is drawn to check its colours, font sizes and empty view. stream wraps a string as the
 * ASCII_CharStream that the parsers read, and other test classes reuse it.
 */
package parsers;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import displays.treeDisplay;
import terms.finiteSignature;
import terms.fixedRankSignature;
import terms.symbol;
import terms.term;
import util.includer;

public class parsersTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    public static ASCII_CharStream stream(String s) {
	return new ASCII_CharStream(new ByteArrayInputStream(s.getBytes()), 1, 1);
    }

    File write(String name, String text) throws Exception {
	File f = new File(dir.getRoot(), name);
	FileWriter w = new FileWriter(f);
	w.write(text);
	w.close();
	return f;
    }

    @Test public void signaturesPrintAndParseBack() throws Exception {
	finiteSignature sig = new finiteSignature();
	sig.addSymbol(new symbol("f", 2));
	// These names contain a space, quotes or the -> token. Parsing the printed signature back
	// therefore tests how toString quotes them.
	sig.addSymbol(new symbol("two words", 0));
	sig.addSymbol(new symbol("say \"hi\"", 1));
	sig.addSymbol(new symbol("->", 0));
	finiteSignature back = new finiteSignature();
	back.parse(stream(sig.toString()));
	assertEquals(4, back.size());
	assertTrue(back.contains(new symbol("two words", 0)));
	assertTrue(back.contains(new symbol("say \"hi\"", 1)));
	assertTrue(back.contains(new symbol("->", 0)));
	fixedRankSignature names = new fixedRankSignature(1);
	// The names take the fixed rank 1. Parsing stops at the first closing brace, so the comment
	// and the extra brace are harmless.
	names.parse(stream("{ a, \"b c\" % comment }\n }"));
	assertTrue(names.contains(new symbol("b c", 1)));
	fixedRankSignature again = new fixedRankSignature(1);
	again.parse(stream(names.toString()));
	assertEquals(2, again.size());
	assertTrue(again.contains(new symbol("a", 1)));
    }

    @Test public void tokensAndTerms() throws Exception {
	scanner s = new scanner(stream("f[proj-1,g[\"x]\"]] weightless weight 0.2 "));
	term t = s.term();
	// The quoted name x] keeps its quotes in toString.
	assertEquals("f[proj-1, g[\"x]\"]]", t.toString());
	// weight() gives 1.0 when the next token is not weight, leaving it for name(). After the name,
	// weight 0.2 is read.
	assertEquals(1.0, s.weight(), 0);
	assertEquals("weightless", s.name());
	assertEquals(0.2, s.weight(), 0);
	// unparse leaves a plain name bare and quotes the others, doubling backslashes. The empty name
	// becomes a pair of quotes.
	assertEquals("x", nameParser.unparse("x"));
	assertEquals("\"a\\\\b c\"", nameParser.unparse("a\\b c"));
	assertEquals("\"\"", nameParser.unparse(""));
    }

    @Test public void parseErrorNamesLineAndColumn() {
	try {
	    new finiteSignature().parse(stream("{ f:2,\n  g:x }"));
	    fail();
	} catch (ParseException e) {
	    // The message starts with the line and column of the bad token.
	    assertEquals("line 2, column 6: integer expected instead of x", e.getMessage());
	}
	try {
	    new objectParser(stream("no.such.Class: {}")).parse();
	    fail();
	} catch (ParseException e) {
	    // An unknown class in an object header is a parse error that names the class.
	    assertTrue(e.getMessage().contains("no.such.Class"));
	}
    }

    @Test public void treeDisplayFromIncludedFile() throws Exception {
	write("colours", "one:0 (0, 0, 255)");
	File f = write("display", "displays.treeDisplay: { plus:2 (255, 0, 0), #include(colours) }");
	// includer splices in the colours file at #include(colours), so the symbol one takes its blue
	// from there.
	treeDisplay d = (treeDisplay) new objectParser(new ASCII_CharStream(new includer(f), 1, 1)).parse();
	Component c = d.visualizer();
	d.display(new term(new symbol("nothing", 0)));
	d.display(tree());
	// A tree of plus and one makes both red and blue appear.
	assertTrue(colours(c)[0] && colours(c)[1]);
	assertEquals(14, c.getFont().getSize());
	d.execute("larger");
	assertEquals(15, c.getFont().getSize());
	d.execute("smaller");
	d.execute("smaller");
	assertEquals(13, c.getFont().getSize());
	d.execute("smallest");
	d.execute("smaller");
	// The font starts at 14 and moves by 1 per larger or smaller. After smallest, a further
	// smaller still gives 1.
	assertEquals(1, c.getFont().getSize());
	d.execute("reset view");
	assertEquals(14, c.getFont().getSize());
	d.display(null);
	boolean[] noTree = colours(c);
	// With no tree, red is still found but blue is not.
	assertTrue(noTree[0] && !noTree[1]);
    }

    static term tree() {
	term t = new term(new symbol("plus", 2));
	t.defineSubterm(0, new term(new symbol("one", 0)));
	t.defineSubterm(1, new term(new symbol("one", 0)));
	return t;
    }

    /** whether red and whether blue pixels are drawn */
    static boolean[] colours(Component c) {
	BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
	c.paint(image.getGraphics());
	boolean[] found = new boolean[2];
	for (int x = 0; x < 500; x++)
	    for (int y = 0; y < 500; y++) {
		// Only pixels exactly equal to pure red or pure blue count.
		found[0] |= image.getRGB(x, y) == Color.red.getRGB();
		found[1] |= image.getRGB(x, y) == Color.blue.getRGB();
	    }
	return found;
    }
}
