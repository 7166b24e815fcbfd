package gui;

import generators.treeGenerator;
import generators.treeTransducer;
import gui.nodeTypes.worksheetNode;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JFrame;

import parsers.ParseException;

import util.list;

/**
 * The worksheet: nodes holding components, joined by edges. The popup menu of a node offers its
 * component's commands, "edit" and "delete"; that of the empty worksheet "load..." and "new...".
 * Nodes are moved by dragging and connected by dragging with Shift held; a double click on a
 * display shows its window again.
 */
public class componentGraph extends jcanvas implements ActionListener, MouseMotionListener {
	private static final long serialVersionUID = -8218604412003387616L;

	private static String load = "load...", create = "new...", edit = "edit", delete = "delete";

	private Vector nodes = new Vector(), edges = new Vector();

	/** the node a drag started on, and whether the drag connects */
	private worksheetNode dragged = null;
	private boolean connecting = false;

	private popupMenu menu = null;
	/** the node whose menu is shown, null for the worksheet's own */
	private worksheetNode menuNode = null;
	private Point menuPoint = null;

	public componentGraph() {
		setLayout(null);
		disableScaling();
		addMouseMotionListener(this);
		setPreferredSize(new Dimension(1200, 900));
	}

	/** Loads the file into a new node centred on p; null, after showing the error, where that fails. */
	public worksheetNode newNode(Point p, String fileName) {
		try {
			worksheetNode n = new worksheetNode(p, worksheetNode.load(fileName), fileName);
			nodes.addElement(n);
			add(n, 0);
			repaint();
			return n;
		} catch (ParseException e) {
			errorDisplay.show("Cannot load " + fileName + "\n" + e.getMessage());
			return null;
		}
	}

	/**
	 * Joins a generator or transducer to a transducer or display, which receives the tree at once;
	 * null where the two cannot be joined.
	 */
	public edge connect(worksheetNode from, worksheetNode to) {
		if (from == to || !(from.getComponent() instanceof treeGenerator)
				|| !(to.getComponent() instanceof treeTransducer || to.getComponent() instanceof displays.display))
			return null;
		edge e = new edge(from, to);
		from.observeValuesBy(e);
		edges.addElement(e);
		add(e);
		repaint();
		to.transferCommand(from.currentValue(), worksheetNode.VALUE);
		return e;
	}

	/** Removes the node and its edges. */
	public void delete(worksheetNode n) {
		n.delete();
		for (int i = edges.size() - 1; i >= 0; i--) {
			edge e = (edge) edges.elementAt(i);
			if (e.source == n || e.target == n) {
				e.source.stopObservation(e);
				e.target.stopObservation(e);
				edges.removeElementAt(i);
				remove(e);
			}
		}
		nodes.removeElement(n);
		remove(n);
		repaint();
	}

	private worksheetNode nodeAt(Point p) {
		for (int i = 0; i < nodes.size(); i++)
			if (((worksheetNode) nodes.elementAt(i)).getBounds().contains(p))
				return (worksheetNode) nodes.elementAt(i);
		return null;
	}

	public void mousePressed(MouseEvent me) {
		super.mousePressed(me);
		if (me.isPopupTrigger() || me.isMetaDown()) {
			showMenu(me.getPoint());
			return;
		}
		dragged = nodeAt(me.getPoint());
		connecting = me.isShiftDown();
	}

	public void mouseReleased(MouseEvent me) {
		super.mouseReleased(me);
		if (dragged != null && connecting) {
			worksheetNode target = nodeAt(me.getPoint());
			if (target != null)
				connect(dragged, target);
		}
		dragged = null;
	}

	public void mouseClicked(MouseEvent me) {
		worksheetNode n = nodeAt(me.getPoint());
		if (n != null && me.getClickCount() == 2)
			n.showWindow();
	}

	public void mouseDragged(MouseEvent me) {
		if (dragged != null && !connecting)
			dragged.moveTo(me.getPoint());
	}

	public void mouseMoved(MouseEvent me) {
	}

	private void showMenu(Point p) {
		if (menu != null)
			remove(menu);
		menu = new popupMenu(this);
		menuNode = nodeAt(p);
		menuPoint = p;
		list commands;
		if (menuNode != null) {
			commands = ((reactive) menuNode.getComponent()).commands();
			commands.append(new String[] { edit, delete });
		} else {
			commands = new list();
			commands.append(new String[] { load, create });
		}
		menu.setCommands(commands);
		add(menu);
		menu.show(this, p.x, p.y);
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (menuNode == null) {
			if (load.equals(command)) {
				String file = fileChooser.selectFile("Load component", FileDialog.LOAD);
				if (file != null)
					newNode(menuPoint, file);
			} else if (create.equals(command))
				new editor(menuPoint, this);
		} else if (edit.equals(command))
			new editor(menuNode.getFileName(), menuNode);
		else if (delete.equals(command))
			delete(menuNode);
		else
			menuNode.execute(command);
	}

	/** Opens the worksheet and loads the component files named, each at a place of its own. */
	public static void main(String[] args) {
		JFrame frame = new JFrame("Worksheet");
		componentGraph graph = new componentGraph();
		frame.getContentPane().add(graph.getScrollPane());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(900, 650);
		frame.setVisible(true);
		for (int i = 0; i < args.length; i++)
			graph.newNode(new Point(100 + 170 * (i % 5), 80 + 130 * (i / 5)), args[i]);
	}
}
