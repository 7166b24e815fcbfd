/*
 * Checks that a display producing PostScript writes numbered files only while its ps-output
 * command is on, and that a display parsed without an output section offers no commands and writes
 * nothing. Each test parses a configuration section into a lineDisplay, whose PSOutput emits one
 * fixed stroked line. It then drives the display through display and execute and looks for files
 * in a temporary folder, named by the tree#.ps pattern.
 */
package displays;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parsers.parsersTest;
import util.comp;
import util.list;

public class PSDisplayTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** draws one line from (0, 0) to (1, 2) */
    public static class lineDisplay extends PSDisplay {
	private Component canvas = new java.awt.Canvas();

	public Component visualizer() {
	    return canvas;
	}

	protected void displayObject(Object object) {
	}

	protected void PSOutput() {
	    PSSetbbox(0, 0, 1, 2);
	    PSMoveto(0, 0);
	    PSNextPointOfPath(1, 2);
	    PSStrokePath();
	    // PSPreamble is called after the path is built, yet the test expects the written text to
	    // start with the PostScript header.
	    PSPreamble(0, 0, 1, 2);
	}
    }

    lineDisplay display(String section) throws Exception {
	lineDisplay d = new lineDisplay();
	d.parse(parsersTest.stream(section));
	return d;
    }

    File file(int number) {
	return new File(dir.getRoot(), "tree" + number + ".ps");
    }

    @Test public void outputWritesNumberedFiles() throws Exception {
	lineDisplay d = display("{ output \"" + dir.getRoot() + "\" \"tree#.ps\", line width 0.1 }");
	// While output is off, the first command entry offers switching it on together with resetting
	// the numbering. After ps-output, it offers switching it off instead.
	assertTrue(comp.compare(d.commands().head(), new String[] { "ps-output", "reset ps-output" }));
	d.display("a tree");
	// Displaying while output is off writes nothing, so tree1.ps must not exist yet.
	assertFalse(file(1).exists());
	// Turning output on writes the current tree at once as tree1.ps, and the next display writes
	// tree2.ps, so the loop checks both files.
	d.execute("ps-output");
	assertTrue(comp.compare(d.commands().head(), new String[] { "no ps-output", "reset ps-output" }));
	d.display("a tree");
	for (int i = 1; i <= 2; i++) {
	    String text = new String(Files.readAllBytes(file(i).toPath()));
	    assertTrue(text.startsWith("%!PS-Adobe-2.0\n"));
	    // The box 0 0 1 2 is expected to be scaled by 28.3465 per unit, so 2 becomes 56.6929. The
	    // lineto coordinates carry the same factor with six decimals.
	    assertTrue(text.contains("%%BoundingBox: 0 0 28.3465 56.6929\n"));
	    assertTrue(text.contains("0.1 setlinewidth"));
	    assertTrue(text.contains("28.346457 56.692913 lineto"));
	}
	d.execute("no ps-output");
	d.display("a tree");
	assertFalse(file(3).exists());
	// Reset restarts the numbering, so after tree1.ps is deleted, turning output on recreates
	// tree1.ps and not tree3.ps.
	d.execute("reset ps-output");
	file(1).delete();
	d.execute("ps-output");
	assertTrue(file(1).exists());
	assertFalse(file(3).exists());
    }

    /**
     * Without an output section the display only applies the background colour, offers no commands
     * and ignores ps-output.
     */
    @Test public void withoutOutputNoFileAndNoCommand() throws Exception {
	lineDisplay d = display("{ background (1, 2, 3) }");
	assertEquals(new Color(1, 2, 3), d.visualizer().getBackground());
	assertTrue(d.commands().isEmpty());
	d.execute("ps-output");
	d.display("a tree");
	assertEquals(0, dir.getRoot().list().length);
    }
}
