/*
 * A Swing window that edits one text file and ties it to a worksheetNode. When auto (re)load is
 * on, saving asks the linked node to reload the file, or, for an editor opened at a graph
 * position, creates a node through mkNode. Document listeners set an unsaved flag on each edit,
 * and confirm() checks that flag before open, quit or window close. Listeners and the UndoManager
 * are attached only after a load, so loaded text neither marks the file modified nor becomes an
 * undo step.
 */
package gui;

import gui.nodeTypes.worksheetNode;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessControlException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class editor extends javax.swing.JFrame implements ActionListener,
		DocumentListener {
	private static final long serialVersionUID = -7969931654315423028L;

	/**
	 * Each string is both a menu label and the action command matched in actionPerformed, so
	 * changing one changes both.
	 */
	private static String openCMD = "Open...", saveCMD = "Save",
			saveasCMD = "Save as...", saveqCMD = "Save & quit",
			quitCMD = "Quit", undoCMD = "Undo", redoCMD = "Redo",
			copyCMD = "Copy", cutCMD = "Cut", pasteCMD = "Paste",
			selectAllCMD = "Select all", reloadCMD = "Auto (re)load",
			indentCMD = "Auto indent";

	/**
	 * Null until the window is shown; each successfully loaded document gets a fresh manager.
	 */
	private UndoManager undo = null;

	/**
	 * Stays null for an editor built from a graph position, which makes save fall through to
	 * saveAs.
	 */
	private String fileName = null;

	private myJTextArea text = new myJTextArea(this, 30, 80);

	/**
	 * Package-visible so the inner text area can read the indent option.
	 */
	JCheckBoxMenuItem reload = new JCheckBoxMenuItem(reloadCMD),
			indent = new JCheckBoxMenuItem(indentCMD);

	/**
	 * Set by the file constructor, or later by mkNode for a graph editor; while null, an
	 * auto-reloading save creates a node instead of reloading one.
	 */
	private worksheetNode myNode;

	private boolean unsaved = false;

	private componentGraph graph = null;

	/**
	 * Only the position constructor sets graph and nodePos; mkNode needs both.
	 */
	private Point nodePos = null;

	private editor() {
		reload.setState(true);
		indent.setState(true);
		// Closing is left to processWindowEvent, and enabling window events lets it receive them,
		// so an unsaved file can be offered for saving.
		setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
		enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
		getContentPane().add(new JScrollPane(text));
		text.setFont(new Font("Monospaced", Font.PLAIN, 14));
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setMargin(new Insets(5, 7, 5, 7));
		setJMenuBar(menus());
	}

	/**
	 * If the file cannot be read the window is disposed without being shown.
	 */
	public editor(String fileName, worksheetNode node) {
		this();
		this.myNode = node;
		node.addEditor(this);
		if (load(fileName)) {
			pack();
			show();
			text.getDocument().addDocumentListener(this);
			text.getDocument().addUndoableEditListener(undo = new UndoManager());
		} else {
			dispose();
		}
	}

	/**
	 * No file is loaded; the first save asks for a name and, with auto reload on, places a new
	 * node at pos.
	 */
	public editor(Point pos, componentGraph graph) {
		this();
		this.nodePos = pos;
		this.graph = graph;
		pack();
		show();
		text.getDocument().addDocumentListener(this);
		text.getDocument().addUndoableEditListener(undo = new UndoManager());
	}

	/**
	 * Only WINDOW_CLOSING is handled, and only when confirm returns true; Cancel keeps the window
	 * open.
	 */
	protected void processWindowEvent(java.awt.event.WindowEvent e) {
		if (e.getID() == java.awt.event.WindowEvent.WINDOW_CLOSING
				&& confirm()) {
			if (myNode != null)
				myNode.removeEditor(this);
			dispose();
		}
	}

	/** Menubar */
	private JMenuBar menus() {
		JMenuBar bar = new JMenuBar();

		JMenu m = new JMenu("File");
		bar.add(m);
		addItem(new JMenuItem(openCMD), m, KeyEvent.VK_O);
		m.addSeparator();
		addItem(new JMenuItem(saveCMD), m, KeyEvent.VK_S);
		addItem(new JMenuItem(saveasCMD), m, -1);
		m.addSeparator();
		addItem(new JMenuItem(saveqCMD), m, KeyEvent.VK_E);
		addItem(new JMenuItem(quitCMD), m, KeyEvent.VK_Q);
		m = new JMenu("Edit");
		bar.add(m);
		addItem(new JMenuItem(undoCMD), m, KeyEvent.VK_Z);
		addItem(new JMenuItem(redoCMD), m, KeyEvent.VK_R);
		m.addSeparator();
		addItem(new JMenuItem(copyCMD), m, KeyEvent.VK_C);
		addItem(new JMenuItem(cutCMD), m, KeyEvent.VK_X);
		addItem(new JMenuItem(pasteCMD), m, KeyEvent.VK_V);
		m.addSeparator();
		addItem(new JMenuItem(selectAllCMD), m, KeyEvent.VK_A);
		m = new JMenu("Options");
		bar.add(m);
		addItem(reload, m, -1);
		addItem(indent, m, -1);
		return bar;
	}

	/**
	 * A key of -1 means no accelerator; any other key is bound as Ctrl plus that key.
	 */
	private void addItem(JMenuItem i, JMenu m, int key) {
		if (key != -1)
			i.setAccelerator(KeyStroke.getKeyStroke(key,
					java.awt.Event.CTRL_MASK));
		i.addActionListener(this);
		m.add(i);
	}

	/**
	 * On failure an error dialog is shown and fileName and the title keep their old values.
	 */
	private boolean load(String file) {
		try (FileReader in = new FileReader(file)) {
			text.read(in, null);
			setTitle(file);
			fileName = file;
			return true;
		} catch (IOException e) {
			errorDisplay.show("Failed to read file\n" + file);
			return false;
		} catch (AccessControlException ex) {
			errorDisplay.show("Failed to write file\n" + fileName);
			return false;
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(saveCMD)) {
			save();
		} else if (e.getActionCommand().equals(saveasCMD)) {
			saveAs();
		} else if (e.getActionCommand().equals(openCMD) && confirm()) {
			open();
		} else if (e.getActionCommand().equals(saveqCMD)) {
			saveQuit();
		} else if (e.getActionCommand().equals(quitCMD) && confirm()) {
			if (myNode != null)
				myNode.removeEditor(this);
			dispose();
		} else if (e.getActionCommand().equals(undoCMD)) {
			// Undo or redo with nothing left is silently ignored.
			try {
				undo.undo();
			} catch (CannotUndoException e1) {
			}
		} else if (e.getActionCommand().equals(redoCMD)) {
			try {
				undo.redo();
			} catch (CannotRedoException e1) {
			}
		} else if (e.getActionCommand().equals(copyCMD)) {
			text.copy();
		} else if (e.getActionCommand().equals(cutCMD)) {
			text.cut();
		} else if (e.getActionCommand().equals(pasteCMD)) {
			text.paste();
		} else if (e.getActionCommand().equals(selectAllCMD)) {
			text.selectAll();
		}
	}

	/**
	 * The result is true only if the write succeeded and, with auto reload on, the reload or node
	 * creation also succeeded; saveQuit closes the window only on true.
	 */
	private boolean save() {
		if (fileName == null)
			return saveAs();
		try (FileWriter out = new FileWriter(fileName)) {
			text.write(out);
			setUnsaved(false);
			if (reload.getState()) {
				return myNode != null ? myNode.reload(fileName) : mkNode();
			} else
				return true;
		} catch (IOException ex) {
			errorDisplay.show("Failed to write file\n" + fileName);
			return false;
		} catch (AccessControlException ex) {
			errorDisplay.show("Failed to write file\n" + fileName);
			return false;
		}
	}

	/**
	 * Returns false if the dialog is cancelled; fileName and the title change only after a
	 * successful write.
	 */
	private boolean saveAs() {
		String name = fileChooser.selectFile("Save file",
				java.awt.FileDialog.SAVE);
		if (name != null) {
			try (FileWriter out = new FileWriter(name)) {
				text.write(out);
				setUnsaved(false);
				fileName = name;
				setTitle(fileName);
				if (reload.getState()) {
					return myNode != null ? myNode.reload(fileName) : mkNode();
				} else
					return true;
			} catch (IOException ex) {
				errorDisplay.show("Failed to write file\n" + name);
				return false;
			} catch (AccessControlException ex) {
				errorDisplay.show("Failed to write file\n" + name);
				return false;
			}
		}
		return false;
	}

	private void open() {
		String name = fileChooser.selectFile("Open file in editor",
				java.awt.FileDialog.LOAD);
		if (name != null) {
			// loading replaces the document text, which must not mark it as modified
			text.getDocument().removeDocumentListener(this);
			// a successful read installs a new document, which gets its own undo manager
			if (load(name))
				text.getDocument().addUndoableEditListener(undo = new UndoManager());
			// Re-added whether or not the load succeeded, since it was removed in both cases.
			text.getDocument().addDocumentListener(this);
		}
	}

	private void saveQuit() {
		if (save()) {
			if (myNode != null)
				myNode.removeEditor(this);
			dispose();
		}
	}

	/**
	 * Asks the graph for a node at nodePos for the current file and registers this editor with it;
	 * once myNode is set, later saves reload it instead.
	 */
	private boolean mkNode() {
		myNode = graph.newNode(nodePos, fileName);
		if (myNode != null)
			myNode.addEditor(this);
		if (myNode != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns true when the caller may discard the text. Yes writes the file, Cancel or a failed
	 * write returns false. Any other answer, including closing the dialog, which returns
	 * CLOSED_OPTION, clears the flag and proceeds. The reload result is ignored here.
	 */
	private boolean confirm() {
		if (unsaved) {
			int choice = JOptionPane
					.showConfirmDialog(null, "Save modified file?",
							"Unsaved file!", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE);
			if (choice == JOptionPane.YES_OPTION) {
				if (fileName == null)
					return saveAs();
				try (FileWriter out = new FileWriter(fileName)) {
					text.write(out);
					setUnsaved(false);
					if (reload.getState()) {
						if (myNode != null)
							myNode.reload(fileName);
						else
							mkNode();
					}
					return true;
				} catch (IOException ex) {
					errorDisplay.show("Failed to write file\n" + fileName);
					return false;
				} catch (AccessControlException ex) {
					errorDisplay.show("Failed to write file\n" + fileName);
					return false;
				}
			} else if (choice == JOptionPane.CANCEL_OPTION)
				return false;
			else
				setUnsaved(false);
		}
		return true;
	}

	/**
	 * Synchronized with isUnsaved so other threads read a current value.
	 */
	private synchronized void setUnsaved(boolean value) {
		unsaved = value;
	}

	public synchronized boolean isUnsaved() {
		return unsaved;
	}

	/**
	 * Any document change, attribute changes included, marks the text unsaved.
	 */
	public synchronized void changedUpdate(DocumentEvent e) {
		setUnsaved(true);
	}

	public synchronized void insertUpdate(DocumentEvent e) {
		setUnsaved(true);
	}

	public synchronized void removeUpdate(DocumentEvent e) {
		setUnsaved(true);
	}

	/**
	 * Keeps its owner so key handling can read the indent option.
	 */
	private static class myJTextArea extends JTextArea {
		private static final long serialVersionUID = 216835670162489493L;

		final editor owner;

		public myJTextArea(editor owner, int rows, int cols) {
			super(rows, cols);
			this.owner = owner;
		}

		protected void processKeyEvent(KeyEvent e) {
			// Runs first so the newline from Enter is already in the text on key release.
			super.processKeyEvent(e);
			if (!owner.indent.getState())
				return;
			try {
				// after Enter, repeat the leading whitespace of the previous line
				if (e.getID() == KeyEvent.KEY_RELEASED
						&& e.getKeyCode() == KeyEvent.VK_ENTER) {
					// The caret sits just after the new newline, so caret-2 is the last character
					// of the previous line; the found whitespace is inserted at the caret.
					insert(
							getWhiteSpace(new StringBuffer(),
									getCaretPosition() - 2), getCaretPosition());
				}
			} catch (BadLocationException e1) {
			}
		}

		/**
		 * Scans backward from i to the previous newline or the start, prepending spaces and tabs
		 * and clearing the buffer at any other character, so only the line's leading whitespace
		 * survives. Example: previous line "\tfoo" gives o, o, f (each clears), tab (kept), then
		 * newline, so "\t"; trailing blanks in "ab  " are cleared by 'b' and yield "".
		 */
		private String getWhiteSpace(StringBuffer result, int i)
				throws BadLocationException {
			while (i >= 0) {
				char c = getText(i--, 1).charAt(0);
				if (c == ' ' || c == '\t') {
					result.insert(0, c);
				} else if (c == '\n') {
					break;
				} else {
					result.setLength(0);
				}
			}
			return result.toString();
		}
	}
}
