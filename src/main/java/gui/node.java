package gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Observable;
import java.util.Observer;

/**
 * A node of the worksheet: a lightweight component labelled by a textCanvas and centred on its
 * position. Its edges observe its motion, which it notifies as edge.MOVEMENT; the edges leaving it
 * observe its values, which it notifies as themselves.
 */
public class node extends Container {
	private static final long serialVersionUID = 6180367815236415423L;

	/** the centre of the node */
	public Point position;

	private textCanvas label = new textCanvas();
	private static int inset = 6;
	private boolean deleted = false;

	private static class notifier extends Observable {
		void send(Object o) {
			setChanged();
			notifyObservers(o);
		}
	}

	private notifier motion = new notifier(), values = new notifier();

	public node(Point position) {
		setLayout(null);
		add(label);
		this.position = position;
		layoutNode();
	}

	public void addTextLine(String line) {
		label.addTextLine(line);
		layoutNode();
	}

	public void removeTextLines() {
		label.removeTextLines();
		layoutNode();
	}

	private void layoutNode() {
		Dimension d = label.getSize();
		label.setLocation(inset, inset);
		setBounds(position.x - d.width / 2 - inset, position.y - d.height / 2 - inset,
				d.width + 2 * inset, d.height + 2 * inset);
		repaint();
	}

	/** Centres the node on p; its edges follow. */
	public void moveTo(Point p) {
		position = p;
		layoutNode();
		motion.send(edge.MOVEMENT);
	}

	public void observeMotionBy(Observer o) {
		motion.addObserver(o);
	}

	public void observeValuesBy(Observer o) {
		values.addObserver(o);
	}

	public void stopObservation(Observer o) {
		motion.deleteObserver(o);
		values.deleteObserver(o);
	}

	/** Hands a new value to the observers of values. */
	public void sendValue(Object value) {
		values.send(value);
	}

	/**
	 * Where the line from the centre towards p leaves the node; null once the node is deleted.
	 */
	public Point getBorderPoint(Point p) {
		if (deleted)
			return null;
		double dx = p.x - position.x, dy = p.y - position.y;
		double scale = Math.min(dx == 0 ? Double.MAX_VALUE : getWidth() / 2.0 / Math.abs(dx),
				dy == 0 ? Double.MAX_VALUE : getHeight() / 2.0 / Math.abs(dy));
		if (scale == Double.MAX_VALUE)
			return new Point(position);
		return new Point((int) (position.x + dx * scale), (int) (position.y + dy * scale));
	}

	/** The edges shrink away and are no longer told anything. */
	public void delete() {
		deleted = true;
		motion.send(edge.MOVEMENT);
		motion.deleteObservers();
		values.deleteObservers();
	}

	public void paint(Graphics g) {
		g.setColor(Color.white);
		g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2 * inset, 2 * inset);
		g.setColor(Color.black);
		g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2 * inset, 2 * inset);
		super.paint(g);
	}
}
