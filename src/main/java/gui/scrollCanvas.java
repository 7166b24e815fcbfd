package gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;

/**
Implements a scrollable canvas component.
    <p>
    Mouse pressed and dragged with meta (right button) or alt down invokes scalingsquare.
    <br>
    Mouse pressed and dragged without them scrolls the view.
    </p>
*/
public abstract class scrollCanvas extends Canvas implements
		AdjustmentListener, ComponentListener {
	/** Bool indicates whether image scaling is enabled. */
	private boolean scalingEnabled = true;

	/** Last registered mouse x,y location */
	private Point lastPressed = null;

	/** First mouse x,y location */
	private Point firstPressed = null;

	private JScrollBar hScroll = null, vScroll = null;

	/**
	 * Absolute sides of the env.'pixcoord' space. (corners) (top left corner is
	 * 0,0 inter-pixel)
	 */
	protected double absL, absR, absT, absB;

	/** same for viewable area */
	protected double viewL, viewR, viewT, viewB;

	/**
	 * When false, both scrollbars show a thumb filling the whole track.
	 */
	private boolean scrollingEnabled = true;


	/** scroll bar resolution constant */
	private static final int smax = 10000;

	/** constructor sets up the canvas + adjustmentlisteners to it */
	public scrollCanvas() {
		super();
		// Enabling these events lets processMouseEvent and processMouseMotionEvent receive mouse
		// input without any registered listener.
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK);
		enableEvents(java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK);
		hScroll = new JScrollBar(JScrollBar.HORIZONTAL);
		vScroll = new JScrollBar(JScrollBar.VERTICAL);
		hScroll.addAdjustmentListener(this);
		vScroll.addAdjustmentListener(this);
		addComponentListener(this);
	}

	/** horizontal scrollbar */
	public JScrollBar getHScrollBar() {
		return hScroll;
	}

	/** vertical scrollbar */
	public JScrollBar getVScrollBar() {
		return vScroll;
	}

	/** Set the absolute dims of this canvas without adjusting the scrollbars. */
	public void setAbsSilently(double newAbsL, double newAbsR, double newAbsT,
			double newAbsB) {
		this.absL = newAbsL;
		this.absR = newAbsR;
		this.absT = newAbsT;
		this.absB = newAbsB;
	}

	/** Set the view dims of this canvas without adjusting the scrollbars. */
	public void setViewSilently(double viewL, double viewR, double viewT,
			double viewB) {
		this.viewL = viewL;
		this.viewR = viewR;
		this.viewT = viewT;
		this.viewB = viewB;
	}

	/** Set the absolute dims of this canvas and adjust the scrollbars. */
	public void setAbs(double newAbsL, double newAbsR, double newAbsT,
			double newAbsB) {
		this.setAbsSilently(newAbsL, newAbsR, newAbsT, newAbsB);

		adjustScrollBars();
	}

	/** Set the view dims of this canvas and adjust the scrollbars. */
	public void setView(double viewL, double viewR, double viewT, double viewB) {
		this.setViewSilently(viewL, viewR, viewT, viewB);

		adjustScrollBars();
	}

	public void enableScrolling(boolean value) {
		scrollingEnabled = value;
		adjustScrollBars();
	}

	/** 
	 * Updates the view dimensions on resize.
	 */
	protected abstract void resizeView();

	// //////////////////// convenience functions //////////////

	/** min of absL, viewL; i.e, the leftmost coordinate */
	private double absL() {
		// The scrollable extent is the union of the absolute area and the view, so a view panned
		// past the absolute edges still fits on the bars.
		return (absL <= viewL) ? absL : viewL;
	}

	/** max of absR, viewR, i.e the rightmost coordinate */
	private double absR() {
		return (absR >= viewR) ? absR : viewR;
	}

	/** min of absT, viewT, i.e the topmost coordinate */
	private double absT() {
		return (absT <= viewT) ? absT : viewT;
	}

	/** max of absB, viewB, i.e the bottommost coordinate */
	private double absB() {
		return (absB >= viewB) ? absB : viewB;
	}

	/**
	 * Adjusts the scrollbars to reflect the new view.
	 */
	protected void adjustScrollBars() {

		// Listeners are detached while values are set, so setValues cannot call
		// adjustmentValueChanged and recurse back here.
		hScroll.removeAdjustmentListener(this);
		vScroll.removeAdjustmentListener(this);

		if (scrollingEnabled) {
			// total dimensions
			double width = Math.abs(absL() - absR());
			double height = Math.abs(absT() - absB());

			// start to end of view, relative to absL-absT
			double viewdx = Math.abs(viewL - absL()), viewdy = Math.abs(viewT
					- absT());

			// length of view
			double vX = Math.min(width - viewdx, Math.abs(viewL - viewR)), vY = Math
					.min(height - viewdy, Math.abs(viewT - viewB));

			hScroll.setValues((int) (viewdx * (smax / width)), // newvalue
					(int) (vX * (smax / width)), // new extent (view)
					0, // new minimum
					scrollCanvas.smax); // new maximum

			vScroll.setValues((int) (viewdy * (smax / height)),
					(int) (vY * (smax / height)), 0,
					scrollCanvas.smax);

			// A page step is 95% of the visible amount, so paging keeps a small overlap. For
			// example, an extent of 2500 gives a step of 2375.
			hScroll.setBlockIncrement(hScroll.getVisibleAmount() * 19 / 20);
			vScroll.setBlockIncrement(vScroll.getVisibleAmount() * 19 / 20);
		} else {
			hScroll.setValues(0, 100, 0, 100);
			vScroll.setValues(0, 100, 0, 100);
		}
		hScroll.addAdjustmentListener(this);
		vScroll.addAdjustmentListener(this);
	}

	/** Return true if the specified value is between a and b */
	public boolean between(double value, double a, double b) {
		// Works whichever of a and b is larger, and both ends count as inside.
		return ((a <= value) && (value <= b) || (b <= value) && (value <= a));
	}

	/**
	 * Update the view according to a scrollbar change. Scrollbars already have
	 * updated internal values
	 */
	public void adjustmentValueChanged(AdjustmentEvent ae) {
		if (ae.getAdjustable() == hScroll) {
			hValueChanged(ae.getValue());
		} else if (ae.getAdjustable() == vScroll) {
			vValueChanged(ae.getValue());
		}
		invalidate();

		repaint();
		// The view moved, so the union extent and the bar positions are recomputed.
		adjustScrollBars();
	}

	/**
	 * Called when hValue changes. Can be overwritten by subclasses to
	 * customize behaviour.
	 */
	protected void hValueChanged(int value) {
		// The view width is kept, and the value maps linearly across the union. For example, a
		// value of 5000 over a union of 0..1000 puts viewL at 500. absL() and absR() are read
		// before viewL changes.
		double width = viewR - viewL;
		viewL = absL() + (absR() - absL()) * ((double) value / (double) smax);
		viewR = viewL + width;
	}

	/**
	 * Called when the vValue changes. Can be overwritten by subclasses to
	 * customize behaviour, e.g if this should also update horizontal axes
	 */
	protected void vValueChanged(int value) {
		double height = viewB - viewT;
		viewT = absT() + (absB() - absT()) * ((double) value / (double) smax);
		viewB = viewT + height;
	}

	// //////////////// component listener methods /////////////////

	public void componentResized(ComponentEvent ce) {
		resizeView();
	}

	public void componentMoved(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
	}

	public void componentHidden(ComponentEvent ce) {
	}

	/** Enables image scaling and related mouse events. */
	public void enableScaling(boolean value) {
		scalingEnabled = value;
	}

	/** mousehandling */
	protected void processMouseEvent(MouseEvent me) {
		// The superclass is called first so registered mouse listeners still get every event.
		super.processMouseEvent(me);
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			if (me.isMetaDown() || me.isAltDown()) {
				if (scalingEnabled) {
					firstPressed = lastPressed = me.getPoint();
					Graphics g = getGraphics();
					drawSquare(g);
					g.dispose();
				}
			} else {
				lastPressed = me.getPoint();
			}
		} else if (me.getID() == MouseEvent.MOUSE_RELEASED && lastPressed != null) {
			if (me.isMetaDown() || me.isAltDown()) {
				if (scalingEnabled && firstPressed != null) {
					Graphics g = getGraphics();
					drawSquare(g);
					g.dispose();
					int minx = Math.min(firstPressed.x, lastPressed.x), maxx = Math
							.max(firstPressed.x, lastPressed.x);
					int miny = Math.min(firstPressed.y, lastPressed.y), maxy = Math
							.max(firstPressed.y, lastPressed.y);
					Dimension currentDim = getSize();
					// The press points are cleared before scalingRequest, so a subclass never sees
					// a stale square.
					lastPressed = null;
					firstPressed = null;
					// relative coordinates for the raster value
					scalingRequest(viewL + (double) minx / currentDim.width
							* (viewR - viewL), viewL
							+ (double) maxx / currentDim.width
							* (viewR - viewL), viewT
							+ (double) miny / currentDim.height
							* (viewB - viewT), viewT
							+ (double) maxy / currentDim.height
							* (viewB - viewT));
				}
			} else {
				lastPressed = null;
			}
		}
	}

	/**
	 * Called on scaling request. Should be overwritten by subclasses to
	 * implement scaling.
	 * 
	 * @param newAbsL new absolute left coordinate
	 * @param newAbsR new absolute right
	 * @param newAbsT new absolute top
	 * @param newAbsB new absolute bottom
	 */
	protected void scalingRequest(double newAbsL, double newAbsR,
			double newAbsT, double newAbsB) {
	}

	/** Call superclass, and handle dragging */
	protected void processMouseMotionEvent(MouseEvent me) {
		super.processMouseMotionEvent(me);
		if (me.getID() == MouseEvent.MOUSE_DRAGGED && lastPressed != null) {
			if (me.isMetaDown() || me.isAltDown()) {
				if (scalingEnabled && firstPressed != null) {
					Graphics g = getGraphics();
					// undraw square
					drawSquare(g);
					lastPressed = me.getPoint();
					// draw square
					drawSquare(g);
					g.dispose();
				}
			} else {
				// shift the view
				Point pressed = me.getPoint();
				// Panning moves the view opposite to the mouse, scaled from pixels to view units.
				// Dragging 40 px right on a 400 px canvas showing 200 units moves the view 20
				// units left.
				double dx = -(((pressed.x - lastPressed.x) * (viewR - viewL)) / getSize().width);
				double dy = -(((pressed.y - lastPressed.y) * (viewB - viewT)) / getSize().height);
				lastPressed = pressed;
				setView(viewL + dx, viewR + dx, viewT + dy, viewB + dy);
				adjustScrollBars();
				repaint();
			}
		}
	}

	/** Draws the mouse square on the specified graphics handle. */
	private void drawSquare(Graphics g) {
		g.setColor(Color.black);
		g.setXORMode(Color.white);
		g.drawRect(Math.min(firstPressed.x, lastPressed.x), Math.min(
				firstPressed.y, lastPressed.y), Math.abs(lastPressed.x
				- firstPressed.x), Math.abs(lastPressed.y - firstPressed.y));
	}
}
