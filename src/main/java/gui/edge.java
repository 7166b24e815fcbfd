package gui;

import gui.nodeTypes.worksheetNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Observable;
import java.util.Observer;

/**
 * Draws an arrow from the source node's border to the target node's border, recomputing its bounds
 * whenever either node reports MOVEMENT.
 */
public class edge extends Component implements Observer{
   
   private static final long serialVersionUID=-3659412087089404459L;
   /**
    * Compared by identity in update(): this object means a node moved, and any other argument is a
    * value for the target.
    */
   public static Object MOVEMENT = new Object();
   //constants for painting arrows
   private static int arrowAngle = 40; //40 degree
   private static int arrowLength=15;  //15 pixels
   private static int arrowWidth= (int) (arrowLength*Math.sin(Math.toRadians(arrowAngle/2)));
   private Color colour;
   //any edge has exactly one source and one target node
   public node source;
   public node target;
   private Point from, to;
   //the bounds comprise a rectangle around source and target position
   private Rectangle bounds;
   
   public edge(node fn, node tn){
      colour = Color.black;
      bounds = new Rectangle();
      source=fn;target=tn;
      fn.observeMotionBy(this); tn.observeMotionBy(this);
      setBounds();
   }
   public void setColour(Color c){colour = c;}
	
   private void  setBounds(){
      from=source.getBorderPoint(target.position);
      to=target.getBorderPoint(source.position);
      // A null border point means a node is gone; the edge shrinks to zero size and contains() is
      // false.
      if (from==null || to==null){
         //one of the nodes does not exist any longer, disappear
         bounds.width=0;bounds.height=0;
      } else { // span bounds around position
         // A margin of arrowWidth on each side, plus 1 so a horizontal or vertical line stays one
         // pixel wide. From (10,10) to (40,10) with margin w gives width 31+2w and height 1+2w.
         bounds.x=Math.min(from.x,to.x)-arrowWidth;
         bounds.y=Math.min(from.y,to.y)-arrowWidth;
         bounds.width=Math.abs(from.x-to.x)+1+2*arrowWidth;
         bounds.height=Math.abs(from.y-to.y)+1+2*arrowWidth;
      }
      setBounds(bounds);
   }
	
   public boolean contains(int x, int y){
      if (from==null || to==null)
         {return false;}
      if (x<0 || y<0 || x>bounds.width || y> bounds.height)
         {return false;}
      // x and y arrive relative to this component; adding the bounds origin moves them into the
      // coordinates of from and to.
      x+=bounds.x;
      y+=bounds.y;
      // a line is defined by (nx*x+ny*y = h), with n normal on it, 
      // of norm=1, h = distance from origin:
      // line through p1 and p2:
      double nx = (to.y-from.y);
      double ny = (from.x-to.x);
      double length = Math.sqrt(nx*nx+ny*ny);
      nx = nx/length;
      ny = ny/length;
      // Accepts points within 5 pixels of the infinite line, but only inside the bounds checked
      // above.
      double h = (from.x*nx+from.y*ny);
      // point on the normal passing through (x,y):
      // p = a*n ... (x,y) = a*(nx,ny)
      // -> condition for distance < epsilon:
      //    abs(nx*x+ny*y -h) < epsilon
      if (Math.abs(nx*x+ny*y -h)<=5)
         {return true;} else {return false;}
   }
   public boolean contains(Point point){
      return contains(point.x, point.y);}
	
   public void paint(Graphics g){
      super.paint(g);
      g.setColor(colour);
      // paint line
      if (from!=null && to!=null){
         int fx = from.x-bounds.x;
         int fy = from.y-bounds.y;
         int tx = to.x-bounds.x;
         int ty = to.y-bounds.y;
         // Points the wedge back along the line towards the source, as fillArc expects
         // counterclockwise degrees. From (0,0) to (10,0) gives 180, so the wedge opens to the
         // left of the tip.
         int angle = (int) (90+Math.toDegrees(Math.atan2(tx-fx, ty-fy)));
         g.drawLine(fx, fy, tx, ty);
         // Centred on the target border point with radius arrowLength, spanning arrowAngle
         // degrees, half on each side of angle.
         g.fillArc(tx-arrowLength, ty-arrowLength, 2*arrowLength, 2*arrowLength, angle-arrowAngle/2, arrowAngle);
      }
   }
   /**
    * Anything other than MOVEMENT goes to the target, which must then be a worksheetNode or the
    * cast fails.
    */
   public void update(Observable obs, Object obj){
      if (obj==MOVEMENT)
         {setBounds(); invalidate();repaint();}
      else
         {((worksheetNode) target).transferCommand(obj, worksheetNode.VALUE);}
   }
}
