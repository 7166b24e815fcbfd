/*
 * Drives the worksheet GUI end to end. Nodes are made from files in a temporary folder, connected
 * in a componentGraph and given commands, while recorder displays collect what they are shown.
 * Trees pass from a generator through transducers to displays on other threads, so shows and the
 * other waits poll with sleeps instead of asserting at once. answer handles dialogs opened by
 * editors and by node loading, which needs the opening action to run on the event thread through
 * onEventThread or choose.
 */
package gui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import generators.treeGenerator;
import gui.nodeTypes.worksheetNode;

public class worksheetTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    componentGraph graph = new componentGraph();

    String write(String name, String text) throws Exception {
	File f = new File(dir.getRoot(), name);
	FileWriter w = new FileWriter(f);
	w.write(text);
	w.close();
	return f.getPath();
    }

    worksheetNode node(String name, String text) throws Exception {
	// newNode loads the node from the file path, at the same position for every node.
	return graph.newNode(new Point(50, 50), write(name, text));
    }

    /**
     * S -> f[S], S -> a enumerates a, then f[a], then f[f[a]], which the first test relies on.
     */
    static String enumerator = "generators.treeEnumerator: ( { S -> f[S], S -> a }, S )";

    /** Waits until the recorder shows what is expected. */
    static void shows(String expected, worksheetNode display) throws Exception {
	recorder r = (recorder) display.getComponent();
	// Polls up to 100 times at 50 ms, about five seconds, then asserts, so a timeout reports the
	// last value shown.
	for (int i = 0; i < 100 && !expected.equals(String.valueOf(r.shown)); i++)
	    Thread.sleep(50);
	assertEquals(expected, String.valueOf(r.shown));
    }

    @Test public void treesFlowFromGeneratorsThroughTransducersToDisplays() throws Exception {
	worksheetNode generator = node("gen", enumerator);
	worksheetNode transducer = node("td", "generators.tdTransducer: ( { }, { }, { q }, { q[f[x1]] -> g[q[x1], q[x1]], q[a] -> b }, q )");
	worksheetNode display = node("show", "gui.recorder:");
	worksheetNode direct = node("direct", "gui.recorder:");
	// connect returns null for a display used as a source and non-null for a generator to display.
	// The direct display then gets the current tree a.
	assertNull(graph.connect(display, generator));
	assertNotNull(graph.connect(generator, direct));
	shows("a", direct);
	graph.connect(generator, transducer);
	graph.connect(transducer, display);
	// Through the transducer, a becomes b by q[a] -> b.
	shows("b", display);
	generator.execute("advance");
	shows("f[a]", direct);
	// f[a] becomes g[q[a], q[a]] and then g[b, b].
	shows("g[b, b]", display);
	graph.delete(transducer);
	generator.execute("advance");
	shows("f[f[a]]", direct);
	// After the transducer is deleted, its display gets nothing more and keeps g[b, b].
	shows("g[b, b]", display);
	assertNull(transducer.getBorderPoint(new Point(0, 0)));
	write("gen", "generators.treeEnumerator: ( { S -> h }, S )");
	// Rewriting the file and reloading from the same name makes the generator send its new tree h.
	assertTrue(generator.reload(generator.getFileName()));
	shows("h", direct);
    }

    @Test public void savingInTheEditorReloadsTheNode() throws Exception {
	worksheetNode generator = node("gen", enumerator);
	worksheetNode display = node("show", "gui.recorder:");
	graph.connect(generator, display);
	final editor e = new editor(generator.getFileName(), generator);
	// The text area is the view of the scroll pane that is the editor's first content component.
	javax.swing.JTextArea text = (javax.swing.JTextArea) ((javax.swing.JScrollPane) e.getContentPane().getComponent(0)).getViewport().getView();
	assertEquals(enumerator, text.getText());
	write("other", "generators.treeEnumerator: ( { S -> c }, S )");
	fileChooser.setDirectory(dir.getRoot() + File.separator);
	// Open... blocks in a file dialog, so it runs on the event thread while answer picks the file
	// other.
	Future<Object> opening = choose(e, "Open...");
	answer("other", 0);
	opening.get();
	text.append(" % more");
	// Undo removes only the appended comment, leaving the text of the opened file.
	e.actionPerformed(new java.awt.event.ActionEvent(e, 0, "Undo"));
	assertEquals("generators.treeEnumerator: ( { S -> c }, S )", text.getText());
	// Save & quit makes the node take the edited text, so the display shows c, and disposes the
	// editor.
	e.actionPerformed(new java.awt.event.ActionEvent(e, 0, "Save & quit"));
	shows("c", display);
	assertFalse(e.isDisplayable());
    }

    @Test public void aFileWithAnErrorGivesNoNode() throws Exception {
	final String file = write("bad", "generators.treeEnumerator: ( { S -> }, S )");
	// result starts non-null, so the later assertNull shows that newNode itself returned null.
	final worksheetNode[] result = { new worksheetNode(new Point(0, 0), new recorder(), file) };
	Future<Object> loading = onEventThread(new Runnable() {
	    public void run() {
		result[0] = graph.newNode(new Point(50, 50), file);
	    }
	});
	// newNode shows an error dialog on the event thread. It is answered from here, and its message
	// carries the parse position.
	String message = (String) answer(null, JOptionPane.OK_OPTION);
	loading.get();
	assertNull(result[0]);
	assertTrue(message, message.contains("line 1, column"));
    }

    @Test public void aCommandThatRequestsExitInterruptsTheRunningOne() throws Exception {
	worksheetNode n = node("rec", "gui.recorder:");
	recorder r = (recorder) n.getComponent();
	n.execute("wait");
	for (int i = 0; i < 100 && !r.waiting; i++)
	    Thread.sleep(50);
	// recorder.requestsExit is true for stop, so the node interrupts the running wait, whose
	// allowExit loop ends, and then runs stop, setting stopped.
	n.execute("stop");
	for (int i = 0; i < 100 && !r.stopped; i++)
	    Thread.sleep(50);
	assertTrue(r.stopped);
    }

    @Test public void commandsRunInTheOrderChosenAndSendTheirTrees() throws Exception {
	String[] commands = { "advance", "advance", "advance", "random generation", "back", "back", "enumeration",
		"advance", "advance", "random generation", "back", "enumeration", "advance" };
	String file = write("gen", "generators.treeEnumerator: ( { S -> f[S, S], S -> a }, S )");
	// A copy of the same generator loaded on its own gives the expected sequence: its first tree
	// plus the tree after each command.
	treeGenerator alone = (treeGenerator) worksheetNode.load(file);
	Vector expected = new Vector();
	expected.addElement(String.valueOf(alone.currentTerm()));
	for (String c : commands) {
	    alone.execute(c);
	    expected.addElement(String.valueOf(alone.currentTerm()));
	}
	worksheetNode generator = graph.newNode(new Point(50, 50), file);
	worksheetNode display = node("show", "gui.recorder:");
	graph.connect(generator, display);
	for (String c : commands)
	    generator.execute(c);
	recorder r = (recorder) display.getComponent();
	// Commands on the node run on another thread, yet the display must get exactly that sequence,
	// one tree per command plus the first.
	for (int i = 0; i < 100 && r.all.size() < expected.size(); i++)
	    Thread.sleep(50);
	assertEquals(expected, r.all);
    }

    @Test public void theLastTreeSentIsTheCurrentOneAfterAnInterruption() throws Exception {
	// T1's weight of 1000 keeps the refines growing the tree, so twenty refines queue heavy work
	// ahead of the reset.
	worksheetNode generator = node("bst", "generators.BSTGrammar: ( { A }, { f:2, a:0 }, { s, t }, 1, "
		+ "{ T1 { A -> f[A(s), A(t)] } weight 1000, T2 { A -> a } }, A )");
	worksheetNode display = node("show", "gui.recorder:");
	graph.connect(generator, display);
	recorder r = (recorder) display.getComponent();
	generator.execute("random tables");
	for (int i = 0; i < 20; i++)
	    generator.execute("refine");
	generator.execute("reset");
	for (int i = 0; i < 400 && !"A".equals(r.all.lastElement()); i++)
	    Thread.sleep(50);
	// An extra pause lets any late tree arrive. The last tree must still be A, and the node's
	// current value must match it.
	Thread.sleep(500);
	assertTrue("A".equals(r.all.lastElement()));
	assertEquals("A", String.valueOf(generator.currentValue()));
    }

    /**
     * Waits for a dialog, then picks the file name or the answer of an option pane, whose message
     * it returns.
     */
    static Object answer(final String file, final int option) throws Exception {
	// Polls for a showing dialog up to 100 times at 50 ms before failing.
	for (int i = 0; i < 100; i++) {
	    Thread.sleep(50);
	    for (Window w : Window.getWindows())
		if (w instanceof Dialog && w.isShowing()) {
		    // A dialog is shown, and its COMPONENT_SHOWN event queued, under the tree lock. An
		    // option pane resets its value on that event, so the answer is queued after it.
		    synchronized (w.getTreeLock()) {
		    }
		    final Dialog d = (Dialog) w;
		    // A FileDialog has no option pane. Any other dialog is cast to a JDialog whose first
		    // content component is a JOptionPane.
		    final JOptionPane pane = d instanceof FileDialog ? null
			    : (JOptionPane) ((JDialog) d).getContentPane().getComponent(0);
		    // The answer is given on the event thread, where the modal dialog's event loop runs.
		    EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			    if (pane == null) {
				((FileDialog) d).setFile(file);
				d.setVisible(false);
			    } else
				pane.setValue(option);
			}
		    });
		    // File dialogs give null and option panes give their message.
		    return pane == null ? null : pane.getMessage();
		}
	}
	fail("no dialog");
	return null;
    }

    /**
     * Runs a task on the event thread, as a menu or a window does. A modal dialog shown there
     * waits in a loop of events, which is where the answer comes.
     */
    static Future<Object> onEventThread(Runnable task) {
	// The FutureTask lets the caller wait for the task and receive its exception through get.
	FutureTask<Object> f = new FutureTask<Object>(task, null);
	EventQueue.invokeLater(f);
	return f;
    }

    /** Chooses an editor's menu command. */
    static Future<Object> choose(final editor e, final String command) {
	return onEventThread(new Runnable() {
	    public void run() {
		e.actionPerformed(new java.awt.event.ActionEvent(e, 0, command));
	    }
	});
    }

    @Test public void closingANewEditorMakesTheNode() throws Exception {
	final editor e = new editor(new Point(50, 50), graph);
	javax.swing.JTextArea text = (javax.swing.JTextArea) ((javax.swing.JScrollPane) e.getContentPane().getComponent(0)).getViewport().getView();
	text.setText("generators.treeEnumerator: ( { S -> }, S )");
	fileChooser.setDirectory(dir.getRoot() + File.separator);
	Future<Object> saving = choose(e, "Save as...");
	answer("gen", 0);
	answer(null, JOptionPane.OK_OPTION);
	saving.get();
	// The text does not parse, so saving shows the name dialog and then an error, and no node is
	// added.
	assertEquals(0, graph.getComponentCount());
	text.setText(enumerator);
	Future<Object> closing = onEventThread(new Runnable() {
	    public void run() {
		e.dispatchEvent(new WindowEvent(e, WindowEvent.WINDOW_CLOSING));
	    }
	});
	// With valid text, closing the window asks a question. Yes makes the node and disposes the
	// editor.
	answer(null, JOptionPane.YES_OPTION);
	closing.get();
	assertFalse(e.isDisplayable());
	assertTrue(graph.getComponent(0) instanceof worksheetNode);
    }

    @Test public void theExampleShowsItsTreeOnItsBackground() throws Exception {
	// The example display class is compiled from source into the test classes first, so
	// examples/tree.psdisplay can load it.
	assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
		"-cp", "target/classes", "-d", "target/test-classes", "examples/treePSDisplay.java"));
	worksheetNode example = graph.newNode(new Point(50, 50), "examples/tree.psdisplay");
	graph.connect(node("gen", enumerator), example);
	Component c = ((displays.display) example.getComponent()).visualizer();
	assertTrue(c.getWidth() >= 200 && c.getHeight() >= 50);
	BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
	c.paint(image.getGraphics());
	// The bottom-right pixel must hold the background colour, and some pixel in the top-left 20 by
	// 20 corner must differ from it.
	assertEquals(new Color(255, 255, 224).getRGB(), image.getRGB(c.getWidth() - 1, c.getHeight() - 1));
	boolean text = false;
	for (int x = 0; x < 20; x++)
	    for (int y = 0; y < 20; y++)
		text |= image.getRGB(x, y) != image.getRGB(c.getWidth() - 1, c.getHeight() - 1);
	assertTrue(text);
    }
}
