package examples;

import java.awt.Component;

import javax.swing.JTextArea;

import displays.PSDisplay;
import terms.term;

/**
 * An example PSDisplay: it shows the tree it receives as a line of text, and writes the tree's
 * edges as PostScript, leaves 1 cm apart and levels 1 cm below each other.
 */
public class treePSDisplay extends PSDisplay
{
  private JTextArea text = new JTextArea (5, 40);
  private term tree = null;
  private int leaves, depth;

  public treePSDisplay ()
  {
    text.setEditable (false);
    text.setLineWrap (true);
  }

  public Component visualizer ()
  {
    return text;
  }

  protected void displayObject (Object object)
  {
    tree = (object instanceof term) ? (term) object : null;
    text.setText (String.valueOf (tree));
  }

  protected boolean PSOutputPossible ()
  {
    return super.PSOutputPossible () && tree != null;
  }

  protected void PSOutput ()
  {
    leaves = 0;
    depth = 0;
    draw (tree, 0);
    PSPreamble (-1, -depth - 1, leaves, 1);
  }

  // draws the edges below t, whose root is at level y, and returns the root's x

  private double draw (term t, int y)
  {
    depth = Math.max (depth, y);
    int rank = t.topSymbol ().rank ();
    if (rank == 0) return leaves++;
    double[] xs = new double[rank];
    for (int i = 0; i < rank; i++) xs[i] = draw (t.subterm (i), y + 1);
    double x = (xs[0] + xs[rank - 1]) / 2;
    for (int i = 0; i < rank; i++)
    {
      PSSetbbox (Math.min (x, xs[i]), -y - 1, Math.max (x, xs[i]), -y);
      PSMoveto (x, -y);
      PSNextPointOfPath (xs[i], -y - 1);
      PSStrokePath ();
    }
    return x;
  }
}
