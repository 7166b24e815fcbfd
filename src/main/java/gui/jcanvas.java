package gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** 
Extends JPanel with a scaling factor and a mouse drawn scalingsquare.
    <p>
    Pressing the mouse with meta (right button) or alt down draws the
    scalingsquare; releasing it clears the square again.
    </p>
*/
public class jcanvas extends JPanel implements MouseListener {
    private static final long serialVersionUID = 297642568088007737L;

    /** Holds value of property scaling. */
    private double scaling = 1.0;

    /** Bool indicates whether image scaling is enabled. */
    private boolean scalingEnabled = true;

    /** Last registered mouse x,y location */
    private Point lastPressed = null;

    /** First mouse x,y location */
    private Point firstPressed = null;

    /** scrollpane */
    private JScrollPane scroll = null;

    /** construct the panel */
    public jcanvas() {
	super();

	// Callers add getScrollPane() to their layout rather than the panel itself, since the pane
	// wraps this panel.
	this.scroll = new JScrollPane(this);
	this.addMouseListener(this);
    }

    /** scrolling panel */
    public JScrollPane getScrollPane() {
	return scroll;
    }

    /** Getter for property scaling.
	@return Value of property scaling.
    */
    public double getScaling() {
	return scaling;
    }

    /** Setter for property scaling.
	@param scaling New value of property scaling.
    */
    public void setScaling(double scaling) {
	this.scaling = scaling;
    }

    /** Multiplies the scaling by the specified factor. */
    public void zoom(double factor) {
	// The factor multiplies the current scaling: 2 doubles it, 0.5 halves it. Nothing is repainted
	// here.
	scaling *= factor;
    }

    /** Disable image scaling and related mouse events. */
    public void disableScaling() {
	scalingEnabled = false;
    }

    /** Enables image scaling and related mouse events. */
    public void enableScaling() {
	scalingEnabled = true;
    }

    /** mousehandling */
    public void mouseClicked(MouseEvent me) {
    }

    /** press mouse */
    public void mousePressed(MouseEvent me) {
	// Meta (right button) or alt starts the scaling square when scaling is enabled. A plain press
	// only records the point.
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
    }

    /** mousehandling */
    public void mouseReleased(MouseEvent me) {
	if (lastPressed != null) {
	    if (me.isMetaDown() || me.isAltDown()) {
		if (scalingEnabled && firstPressed != null) {
		    // Drawing the same rectangle again in XOR mode erases it before the repaint.
		    Graphics g = getGraphics();
		    drawSquare(g);
		    g.dispose();
		    lastPressed = null;
		    firstPressed = null;
		    repaint();
		}
	    } else {
		lastPressed = null;
	    }
	}
    }

    /** mousehandling */
    public void mouseEntered(MouseEvent me) {}

    /** mousehandling */
    public void mouseExited(MouseEvent me) {}

    /** Draws the mouse square on the specified graphics handle. */
    private void drawSquare(Graphics g) {
	g.setColor(Color.black);
	// In XOR mode, drawing the same rectangle twice restores the pixels, which is how one method
	// both draws and erases the square.
	g.setXORMode(Color.white);
	// Min and abs let a drag in any direction give a non-negative width and height.
	g.drawRect(Math.min(firstPressed.x, lastPressed.x), Math.min(
						     firstPressed.y, lastPressed.y),
		   Math.abs(lastPressed.x - firstPressed.x),
		   Math.abs(lastPressed.y - firstPressed.y));
    }
}
