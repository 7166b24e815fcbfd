package gui;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
	return graph.newNode(new Point(50, 50), write(name, text));
    }

    static String enumerator = "generators.treeEnumerator: ( { S -> f[S], S -> a }, S )";

    /** Waits until the recorder shows what is expected. */
    static void shows(String expected, worksheetNode display) throws Exception {
	recorder r = (recorder) display.getComponent();
	for (int i = 0; i < 100 && !expected.equals(String.valueOf(r.shown)); i++)
	    Thread.sleep(50);
	assertEquals(expected, String.valueOf(r.shown));
    }

    @Test public void treesFlowFromGeneratorsThroughTransducersToDisplays() throws Exception {
	worksheetNode generator = node("gen", enumerator);
	worksheetNode transducer = node("td", "generators.tdTransducer: ( { }, { }, { q }, { q[f[x1]] -> g[q[x1], q[x1]], q[a] -> b }, q )");
	worksheetNode display = node("show", "gui.recorder:");
	worksheetNode direct = node("direct", "gui.recorder:");
	assertNull(graph.connect(display, generator));
	assertNotNull(graph.connect(generator, direct));
	shows("a", direct);
	graph.connect(generator, transducer);
	graph.connect(transducer, display);
	shows("b", display);
	generator.execute("advance");
	shows("f[a]", direct);
	shows("g[b, b]", display);
	graph.delete(transducer);
	generator.execute("advance");
	shows("f[f[a]]", direct);
	shows("g[b, b]", display);
	assertNull(transducer.getBorderPoint(new Point(0, 0)));
	write("gen", "generators.treeEnumerator: ( { S -> h }, S )");
	assertTrue(generator.reload(generator.getFileName()));
	shows("h", direct);
    }

    @Test public void savingInTheEditorReloadsTheNode() throws Exception {
	worksheetNode generator = node("gen", enumerator);
	worksheetNode display = node("show", "gui.recorder:");
	graph.connect(generator, display);
	editor e = new editor(generator.getFileName(), generator);
	javax.swing.JTextArea text = (javax.swing.JTextArea) ((javax.swing.JScrollPane) e.getContentPane().getComponent(0)).getViewport().getView();
	assertEquals(enumerator, text.getText());
	text.setText("generators.treeEnumerator: ( { S -> c }, S )");
	e.actionPerformed(new java.awt.event.ActionEvent(e, 0, "Save & quit"));
	shows("c", display);
	assertFalse(e.isDisplayable());
    }

    @Test public void aFileWithAnErrorGivesNoNode() throws Exception {
	final String file = write("bad", "generators.treeEnumerator: ( { S -> }, S )");
	final worksheetNode[] result = { new worksheetNode(new Point(0, 0), new recorder(), file) };
	Thread loading = new Thread() {
	    public void run() {
		result[0] = graph.newNode(new Point(50, 50), file);
	    }
	};
	loading.start();
	String message = null;
	for (int i = 0; i < 100 && message == null; i++) {
	    Thread.sleep(50);
	    for (Window w : Window.getWindows())
		if (w instanceof JDialog && w.isShowing()) {
		    message = (String) ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
		    w.dispose();
		}
	}
	loading.join();
	assertNull(result[0]);
	assertTrue(message, message.contains("line 1, column"));
    }

    @Test public void aCommandThatRequestsExitInterruptsTheRunningOne() throws Exception {
	worksheetNode n = node("rec", "gui.recorder:");
	recorder r = (recorder) n.getComponent();
	n.execute("wait");
	for (int i = 0; i < 100 && !r.waiting; i++)
	    Thread.sleep(50);
	n.execute("stop");
	for (int i = 0; i < 100 && !r.stopped; i++)
	    Thread.sleep(50);
	assertTrue(r.stopped);
    }
}
