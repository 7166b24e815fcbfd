/*
 * A component that draws a list of text lines, each centred horizontally, and sizes itself to
 * them. Adding or clearing lines recomputes the bounds from the font metrics: width of the widest
 * line, height the sum of max ascent plus descent per line.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

public class textCanvas extends Component {

	private static final long serialVersionUID = 281753164828405722L;

	private String[] textLines = new String[0];
	
	public textCanvas() {
		super();
		setBounds(0,0,0,0);
		setFont(new Font(null));
	}
	
	public void addTextLine(String line) {
		String[] tmp = textLines;
		textLines = new String[tmp.length+1];
		System.arraycopy(tmp,0,textLines,0,tmp.length);
		textLines[tmp.length] = line;
		updateBounds();
		invalidate();
	}
	
	public void removeTextLines() {
		textLines = new String[0];
		updateBounds();
		invalidate();
	}
	
	private void updateBounds() {
		int width = 0, height = 0;
		FontMetrics metric = getFontMetrics(getFont());
		for (int i=0; i<textLines.length; i++) {
			width = Math.max(width, metric.stringWidth(textLines[i]));
			height += metric.getMaxAscent()+metric.getMaxDescent();
		}
		Rectangle r = getBounds();
		// Shifts x by half the width change to keep the centre; x 100 and width 40 becoming 60
		// gives x 90.
		setBounds(r.x+(r.width-width)/2,r.y,width,height);
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(Color.black);
		FontMetrics metric = g.getFontMetrics();
		int y=0;
		for (int i=0; i<textLines.length; i++) {
			String line = textLines[i];
			int x = (getBounds().width - metric.stringWidth(line))/2;
			y += metric.getMaxAscent();
			g.drawString(line,x,y);
			y += metric.getMaxDescent();
		}
	}
}
