/*
 * Displays a term as a tree on a scrollable canvas. Each time a term arrives, it is wrapped in a
 * layout tree that records, for every node, the width and height of its subtree, measured with the
 * current font metrics. The canvas's scroll extent is then sized from the root's width and height,
 * and the canvas paints the tree recursively from those stored sizes. Font commands change the
 * font size, which changes the gaps and metrics, so they rebuild the layout and extent in the same
 * order.
 */
package displays;

import gui.scrollCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Hashtable;

import parsers.ASCII_CharStream;
import parsers.ParseException;
import parsers.setParser;
import parsers.treeDisplayParser;

import terms.symbol;
import terms.term;

import util.list;

// displays terms as trees

public class treeDisplay extends display
{

  /**
   * Default constructor
   */

  public treeDisplay ()
  {
    theCanvas.setSize (horizontalPixels, verticalPixels);
    // The visible area starts as a 500-unit window centred on x = 0, because the root node is
    // drawn at x = 0.
    theCanvas.setView (-horizontalPixels / 2, horizontalPixels / 2, 0.0, verticalPixels);
    initFont ();
  }

  private static int horizontalPixels = 500, verticalPixels = 500;
  private static int inset = 20;
  private int distanceX, distanceY; 

  // distanceX represents the minimum horizontal white space
  // between two adjacent layout trees
  // distanceY is the additional vertical space between two levels of the tree

  private int initialFontSize = 14;

  private int fontSize = initialFontSize;
  private static int fontStyle = Font.BOLD;

  private Hashtable colours = new Hashtable (10); // colours of function symbols

  private term inputTerm = null;

  private displayCanvas theCanvas = new displayCanvas (this);

  private layoutTerm displayed = null; // layout of the input term

  private void initFont ()
  {
    Font font = new Font ("Serif", fontStyle, fontSize);
    theCanvas.setFont (font);
    theCanvas.enableScaling (false);

    // distanceX and distanceY must be set before setting the scrollbar

    metrics = theCanvas.getFontMetrics (font);
    // The gaps scale with the font. At size 14, siblings are at least 14 pixels apart and levels
    // are 28 pixels apart, on top of the ascent.
    distanceX = fontSize;
    distanceY = 2 * fontSize;
  }

  private FontMetrics metrics;

  public void setColour (symbol symbol, Color colour)
  {
    colours.put (symbol,colour);
  }

  protected void displayObject (Object object)
  {
    if (object != null && (object instanceof term))
    {
      inputTerm = (term) object;
      displayed = new layoutTerm (inputTerm);
    }
    else
    {
      displayed = null;
      inputTerm = null;
    }

    // The scroll extent depends on the new layout, so it must be recomputed before repainting.
    setAbs ();

    theCanvas.invalidate ();
    theCanvas.repaint ();
  }

  private void setAbs ()
  {
    if (displayed != null)
    {
      // The extent is never narrower than the canvas. For example, a layout 300 wide with inset 20
      // on a 500-wide canvas gives max(340, 500) / 2 = 250, so x runs from -250 to 250.
      int w = Math.max (displayed.width + 2 * inset, theCanvas.getSize ().width) / 2;
      // Each level below the root adds the level gap plus one ascent. For example, height 2,
      // distanceY 28 and ascent 14 give 2 * 42 + 40 + 14 = 138.
      int h = displayed.height * (distanceY + metrics.getMaxAscent ()) + 2 * inset + metrics.getMaxAscent ();
      theCanvas.setAbs (-w, w, 0.0, Math.max (h, theCanvas.getSize ().height));
    }
    else theCanvas.setAbs (0.0, 1.0, 0.0, 1.0);
  }

  public Component visualizer ()
  {
    return theCanvas;
  }

  private static String larger = "larger";
  private static String smaller = "smaller";
  private static String smallest = "smallest";
  private static String reset = "reset view";

  private static String[] fontCommands = new String[] {larger, smaller, smallest};
  private static String[] otherCommands = new String[] {reset};

  /**
   * Produces list of commands.
   * @return a list of commands.
   */

  public list commands ()
  {
    list result = new list ();
    result.append (fontCommands);
    result.append (otherCommands);
    return result;
  }

  /**
   * Executes command.
   * @param command a command.
   */

  public void execute (String command) 
  {
    if (reset.equals (command))
    {
      fontSize = initialFontSize;
      theCanvas.setView (-horizontalPixels / 2, horizontalPixels / 2, 0.0, verticalPixels);
    }
    else if (larger.equals (command)) fontSize++;
    else if (smaller.equals (command)) { if (fontSize > 1) fontSize--; }
    else if (smallest.equals (command)) fontSize = 1;
    // Every command, including an unknown one, re-reads the font metrics and rebuilds the layout,
    // because all stored widths depend on the font size.
    initFont ();
    if (inputTerm != null) displayed = new layoutTerm (inputTerm);
    setAbs ();
    theCanvas.invalidate ();
    theCanvas.repaint ();
  }

  /**
   * Parses a treeDisplay section.
   */

  public void parse (ASCII_CharStream stream) throws ParseException
  {
    new setParser (stream).set (new treeDisplayParser (stream, this));
  }

  // a layout tree

  private class layoutTerm extends term
  {

    public layoutTerm (term t)
    {
      super (t.topSymbol ());
      int rank = topSymbol ().rank ();
      // The sibling gaps are counted first, and then each child's width is added. For example, two
      // children 20 and 30 wide with distanceX 14 give subWidth 64.
      subWidth = (rank > 0) ? ((rank - 1) * distanceX) : 0;

      height = 0; 

      for (int i = 0; i < rank; i++) 
      {
        layoutTerm s = new layoutTerm (t.subterm (i));
        defineSubterm (i, s);
        subWidth += s.width;
        // A leaf has height 0, and each node is one level taller than its tallest child.
        height = Math.max (height, s.height + 1);
      }
      // The node is as wide as its children together or its own label, whichever is wider, so a
      // wide label keeps neighbouring subtrees from overlapping it.
      width = Math.max (subWidth, metrics.stringWidth (topSymbol ().toString ()));
    }

    public int width, subWidth,  height;

  }

  private static class displayCanvas extends scrollCanvas
  {

    private displayCanvas (treeDisplay d)
    {
      owner = d;
    }

    private final treeDisplay owner;
 
    /**
     * @serial Used for object serialization.
     */

    private static final long serialVersionUID = -1303828560222021564L; 
 
    public void paint (Graphics g)
    {
      super.paint (g);
 
      if (owner.displayed != null)
      {
        g.setColor (Color.black);
        // The shift centres the view horizontally on the canvas and moves the view's top edge to y
        // = 0.
        g.translate ((getSize ().width - ((int) (viewL + viewR))) / 2, -((int) viewT));
 
        paint (owner.displayed, 0, inset + owner.metrics.getMaxAscent (), g);
      }
      else paintNoTree (g);
    }
 
    private void paint (layoutTerm t, int centreX, int centreY, Graphics g)
    {
      symbol symbol = t.topSymbol ();
      String s = symbol.toString ();
      Object c = owner.colours.get (symbol);
      // A symbol with no registered colour is drawn in the current colour, which is black. A
      // coloured symbol resets the colour to black afterwards so its edges and the following nodes
      // stay black.
      if (c != null) g.setColor ((Color) c);
      g.drawString (symbol.toString (), centreX - owner.metrics.stringWidth (s) / 2, centreY);
      if (c != null) g.setColor (Color.black);
      // The children's block is centred under the parent. Each child is centred within its own
      // width, and the next child starts after that width plus distanceX.
      int startX = centreX - t.subWidth / 2;
      int startY = centreY + owner.distanceY + owner.metrics.getMaxAscent ();
      for (int i = 0; i < symbol.rank (); i++)
      {
        layoutTerm sub = (layoutTerm) t.subterm (i);
        int subCentreX = startX + sub.width / 2;
        // The edge runs from just below the parent's label to just above the child's label.
        g.drawLine (centreX, centreY + owner.metrics.getMaxDescent (), subCentreX, startY - owner.metrics.getMaxAscent ());
        paint (sub, subCentreX, startY, g);
        startX = startX + sub.width + owner.distanceX;
      }
    }

    private void paintNoTree (Graphics g)
    {
      g.setColor (Color.red);
      g.translate (getSize ().width / 2, getSize ().height / 2);
      g.setFont (noTreeFont);
      FontMetrics metrics = g.getFontMetrics (noTreeFont);
      int w = metrics.stringWidth (noTree);
      int h = metrics.getMaxAscent ();
      g.drawString (noTree, -w / 2, h / 2);
      int adv = metrics.getMaxAdvance ();
      // The frame is padded by one maximal character advance and reaches one ascent above and
      // below the text's centre line.
      g.drawRect (-(w + adv) / 2, -h, w + adv, 2 * h);
    }

    // we overrule resizeView () so that the view grows and shrinks
    // with the size of the canvas, centred horizontally
  
    protected void resizeView ()
    {
      double dw = getSize ().width - (viewR - viewL), dh = getSize ().height - (viewB - viewT);
      // Width changes are split evenly between the left and right edges, which keeps the view
      // centred. Height changes go to the bottom only, so the root stays at the top.
      setView (viewL - dw / 2, viewR + dw / 2, viewT, viewB + dh);
    }

  }

  private static String noTree = "missing or undefined input";
  private static Font noTreeFont = new Font ("Monospaced", fontStyle, 14);
}
