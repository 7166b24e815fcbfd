/*
 * Unit tests for the util classes list, comp and includer. The write helper puts each text file
 * under a fresh temporary folder per test, creating parent folders as needed. The read helper
 * drains a stream so the whole spliced include output can be compared at once. The list tests
 * check that a tail is a live view into its list, and the comp tests check how arrays, Vectors and
 * lists compare.
 */
package util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class utilTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    File write(String name, String text) throws Exception {
	File f = new File(dir.getRoot(), name);
	f.getParentFile().mkdirs();
	FileWriter w = new FileWriter(f);
	w.write(text);
	w.close();
	return f;
    }

    static String read(InputStream in) throws Exception {
	StringBuffer sb = new StringBuffer();
	// The loop stops at -1 for end of stream; casting each value to char assumes single-byte text.
	for (int c; (c = in.read()) != -1;)
	    sb.append((char) c);
	return sb.toString();
    }

    /** As BSTGrammar.commands() builds its groups. */
    @Test public void prependOnATailChangesTheList() {
	list l = new list();
	l.append("a");
	l.append("d");
	for (String s : new String[] { "c", "b" })
	    l.tail().prepend(s);
	assertEquals(4, l.length());
	String seen = "";
	for (list k = l; !k.isEmpty(); k = k.tail())
	    seen += k.head();
	assertEquals("abcd", seen);
	list m = new list();
	m.concat(l);
	// Prepending to m after concat still leaves l at four elements.
	m.prepend("z");
	assertEquals(5, m.length());
	assertEquals(4, l.length());
    }

    @Test public void compareArraysVectorsAndLists() {
	Vector v = new Vector(), w = new Vector();
	v.add(new String[] { "a", "b" });
	w.add(new String[] { "a", "b" });
	// Separate String arrays with equal contents count as equal, so nested arrays compare by
	// content.
	assertTrue(comp.compare(v, w));
	w.add("c");
	assertFalse(comp.compare(v, w));
	list l = new list(), k = new list();
	l.append(new String[] { "x" });
	k.append(new String[] { "x" });
	assertTrue(comp.compare(l, k));
	k.append("y");
	assertFalse(comp.compare(l, k));
	assertFalse(comp.compare(new Object[] { "x" }, new Object[] { "y" }));
	assertFalse(comp.compare(l, v));
    }

    @Test public void includerSplicesNestedFiles() throws Exception {
	write("sub/inner", "B#INCLUDE(deeper)");
	write("sub/deeper", "C");
	// Names resolve against the including file's folder, so inner finds deeper in sub, and the
	// directive matches in upper case too; "#D" and the incomplete "#includ" pass through, giving
	// ABC#D #includ.
	File outer = write("outer", "A#include(sub/inner)#D #includ");
	assertEquals("ABC#D #includ", read(new includer(outer)));
	write("empty", "");
	// An empty included file contributes no text.
	assertEquals("AB", read(new includer(write("withEmpty", "A#include(empty)B"))));
	File broken = write("broken", "x#include(missing)");
	try {
	    // A missing target raises IncludeFileNotFoundException, and its message names the file.
	    read(new includer(broken));
	    fail();
	} catch (includer.IncludeFileNotFoundException e) {
	    assertTrue(e.getMessage().contains("missing"));
	}
    }
}
