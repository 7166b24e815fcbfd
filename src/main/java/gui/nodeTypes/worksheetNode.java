package gui.nodeTypes;

import generators.BSTGrammar;
import generators.treeGenerator;
import generators.treeTransducer;
import gui.editor;
import gui.errorDisplay;
import gui.node;
import gui.reactive;
import gui.scrollCanvas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;

import parsers.ASCII_CharStream;
import parsers.ParseException;
import parsers.objectParser;
import parsers.parsable;

import terms.term;

import util.ExitException;
import util.includer;

/**
 * A worksheet node holding a component and the file it was read from. A generator sends its
 * current tree along its edges, a transducer applies itself to what it receives and sends the
 * result, and a display shows what it receives in a window of its own.
 */
public class worksheetNode extends node {
	private static final long serialVersionUID = -2791035532786428201L;

	/** The kind of command that carries a value (a tree or null) into a node. */
	public static final int VALUE = 0;

	private parsable component;
	private String fileName;
	/** the last value received */
	private Object input = null;
	private Vector editors = new Vector();
	private JFrame window = null;

	/**
	 * commands run one at a time in the order chosen; executing is the thread running one, last
	 * that of the command chosen last
	 */
	private Object commandLock = new Object();
	private volatile Thread executing = null;
	private Thread last = null;

	public worksheetNode(Point position, parsable component, String fileName) {
		super(position);
		this.component = component;
		this.fileName = fileName;
		label();
		openWindow();
	}

	public parsable getComponent() {
		return component;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Reads a component file, splicing in #include(name) files; a BSTGrammar then translates
	 * itself next to the file.
	 */
	public static parsable load(String fileName) throws ParseException {
		try (includer in = new includer(new File(fileName))) {
			parsable result = new objectParser(new ASCII_CharStream(in, 1, 1)).parse();
			if (result instanceof BSTGrammar)
				((BSTGrammar) result).translate(fileName);
			return result;
		} catch (includer.IncludeFileNotFoundException e) {
			throw new ParseException(e.getMessage());
		} catch (RuntimeException | IOException e) {
			throw new ParseException(e.toString());
		}
	}

	/** Reads the file again in place; false, after showing the error, where that fails. */
	public boolean reload(String fileName) {
		try {
			parsable loaded = load(fileName);
			synchronized (commandLock) {
				component = loaded;
				this.fileName = fileName;
				removeTextLines();
				label();
				if (window != null)
					window.dispose();
				openWindow();
			}
			transferCommand(input, VALUE);
			if (!(component instanceof treeTransducer))
				sendCurrentValue();
			return true;
		} catch (ParseException e) {
			errorDisplay.show(e.getMessage());
			return false;
		}
	}

	private void label() {
		addTextLine(new File(fileName).getName());
		String name = component.getClass().getName();
		addTextLine(name.substring(name.lastIndexOf('.') + 1));
	}

	/** A display gets a window, with the scroll bars of a scrollCanvas. */
	private void openWindow() {
		if (!(component instanceof displays.display))
			return;
		Component c = ((displays.display) component).visualizer();
		window = new JFrame(new File(fileName).getName());
		window.getContentPane().add(c, BorderLayout.CENTER);
		if (c instanceof scrollCanvas) {
			window.getContentPane().add(((scrollCanvas) c).getHScrollBar(), BorderLayout.SOUTH);
			window.getContentPane().add(((scrollCanvas) c).getVScrollBar(), BorderLayout.EAST);
		}
		window.pack();
		window.setVisible(true);
	}

	/** Shows the display's window again. */
	public void showWindow() {
		if (window != null) {
			window.setVisible(true);
			window.toFront();
		}
	}

	/** The tree that the node hands on. */
	public term currentValue() {
		return (component instanceof treeGenerator) ? ((treeGenerator) component).currentTerm() : null;
	}

	private void sendCurrentValue() {
		if (component instanceof treeGenerator)
			sendValue(currentValue());
	}

	/** Takes a value: a transducer applies itself and hands the result on, a display shows it. */
	public void transferCommand(Object value, int type) {
		synchronized (commandLock) {
			input = value;
			if (component instanceof treeTransducer)
				((treeTransducer) component).apply((value instanceof term) ? (term) value : null);
			else if (component instanceof displays.display)
				((displays.display) component).display(value);
		}
		if (component instanceof treeTransducer)
			sendCurrentValue();
	}

	/**
	 * Runs a command of the component off the event thread, after those chosen before it, and hands
	 * the new value on in the same turn; a command that requests exit interrupts the one running.
	 */
	public synchronized void execute(final String command) {
		final reactive r = (reactive) component;
		Thread running = executing;
		if (running != null && r.requestsExit(command))
			running.interrupt();
		last = new Thread() {
			/** the command chosen before, let go once it has finished so that no chain is kept */
			Thread before = last;

			public void run() {
				try {
					if (before != null)
						before.join();
				} catch (InterruptedException e) {
				}
				before = null;
				synchronized (commandLock) {
					executing = this;
					try {
						r.execute(command);
						if (component instanceof treeTransducer)
							transferCommand(input, VALUE);
						else
							sendCurrentValue();
					} catch (ExitException e) {
					} finally {
						executing = null;
					}
				}
			}
		};
		last.start();
	}

	public void addEditor(editor e) {
		editors.addElement(e);
	}

	public void removeEditor(editor e) {
		editors.removeElement(e);
	}

	/** Closes the node's editors and window too. */
	public void delete() {
		super.delete();
		for (int i = 0; i < editors.size(); i++)
			((editor) editors.elementAt(i)).dispose();
		if (window != null)
			window.dispose();
	}
}
