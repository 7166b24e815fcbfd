package displays;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import parsers.ASCII_CharStream;
import parsers.PSDisplayParser;
import parsers.ParseException;

import util.list;

// visualization using postscript

public abstract class PSDisplay extends display
{

  {
    // blanks is shared by all instances and is refilled with spaces on every construction.
    for (int i = 0; i < fileOffset; i++) blanks[i] = (byte) ' ';
  }

  /** 
   * Default constructor
   */

  public PSDisplay ()
  {
  }

// command handling

  private static String stop = "no ps-output";
  private static String resume = "ps-output";
  private static String reset = "reset ps-output";

  /**
   * Produces a list of commands.
   * @return a list of commands.
   */

  public list commands ()
  {
    list result = new list ();
    if (PSOutput)
    {
      String[] ss = new String[2];
      // The first command toggles between stop and resume according to the current state.
      if (outputRunning) ss[0] = stop;    
      else ss[0] = resume;
      ss[1] = reset;
      result.append (ss);
    }
    return result;
  }      
    
  /**
   * Executes command.
   * @param command a command.
   */      
  
  public void execute (String command) 
  {
    if (stop.equals (command)) outputRunning = false;
    else if (resume.equals (command))
    {
      // Resuming writes a file for the current display immediately.
      outputRunning = true;
      writePSFile ();
    }
    else if (reset.equals (command)) number = 0;
  }

// file handling

  private boolean outputRunning = false;

  private boolean PSOutput = false; // whether postscript output is configured

  private String dirName;  // name of output directory
  private String[] fileName; // names of output files inside directory
  
  private RandomAccessFile file = null; // output file
  private int number = 0; // is added to each output file name
  /**
   * Bytes reserved at the start of every file for the header comments of PSPreamble.
   */
  private static int fileOffset = 160; // bytes for comments

  private static byte[] blanks = new byte[fileOffset];

  /**
   * The file name parts are interleaved with number: {"tree", ".ps"} with number 3 gives
   * "tree3.ps". A single part gets no number. fileName must not be empty.
   */
  private String composeName ()
  {
    StringBuffer buffer = new StringBuffer (50);
    for (int i = 0; i < fileName.length - 1; i++)
    {
      buffer.append (fileName[i]);
      buffer.append (number);
    }
    buffer.append (fileName[fileName.length - 1]);
    return buffer.toString ();
  }

  protected abstract void PSOutput ();

  // decides whether PSOutput could succeed.

  protected boolean PSOutputPossible ()
  {
    return PSOutput;  // can be overruled in subclass
  }

  // if outputRunning true then PSOutput is generated into new postscript file

  private void writePSFile ()
  {
    if (PSOutput && outputRunning && PSOutputPossible ())
    {
      try
      {
        // Incremented before the name is composed, so after a reset the next file is numbered 1.
        number++;
        File f = new File (dirName + File.separator + composeName ());
        // Opening in "rw" mode does not truncate, so without this delete, bytes from a longer
        // earlier file would remain after the new output.
        f.delete ();  // remove old ouput
        file = new RandomAccessFile (f, "rw");
        // Reserves fileOffset bytes of spaces at the start so that PSPreamble can later seek back
        // and write the header over them, once the bounding box is known.
        file.write (blanks); 
      }
      catch (IOException exception)
      {
	System.err.println ("Error: could not open file " + dirName + File.separator + composeName () + " (" + exception + ")");
      }
      catch (SecurityException exception)
      {
	System.err.println ("Error: could not open file " + dirName + File.separator + composeName () + " (" + exception + ")");
      }
      // file stays null only when opening failed; then no output is attempted.
      if (file != null)
      {
        PSDefinitions ();
        PSOutput ();
      }
      if (file != null)
      {
        try
        {
          file.close();
          file = null;
        }
        catch (IOException exception)
        {
	  System.err.println ("Error: could not close file " + dirName + File.separator + composeName () + " (" + exception + ")");
        }
      }
    }  
  }

  // default values of line attributes

  protected double lineWidth; // default line width
  protected int lineCap = 1; // default line cap
  protected int lineJoin = 0; // default line join

  // definitions to be included in every postscript file

  private final void PSDefinitions ()
  {
    PSDouble (lineWidth);
    PSWrite (" setlinewidth 0 setcolor " + lineCap + " setlinecap " + lineJoin + " setlinejoin true setstrokeadjust\n");
    // Records the state just written, so the setters below skip redundant commands. Width -1
    // matches the default width written above.
    currentRed = 0;
    currentGreen = 0;
    currentBlue = 0;
    currentCap = lineCap;
    currentWidth = -1;
  }

  private double currentRed, currentGreen, currentBlue;

  public final void PSSetColour (double r, double g, double b)
  {
    // Exact comparison: only identical values skip the setrgbcolor.
    if ((currentRed != r) || (currentGreen != g) || (currentBlue != b))
    {
      currentRed = r;
      currentGreen = g;
      currentBlue = b;
      PSDouble (r);
      PSWrite (" ");
      PSDouble (g);
      PSWrite (" ");
      PSDouble (b);
      PSWrite (" setrgbcolor\n");
    }
  }

  private int currentCap; 
  
  private final void PSSetCap (int Cap)
  {
    if (currentCap != Cap)
    {
      currentCap = Cap;
      PSWrite (Cap + " setlinecap\n");
    }
  }

  private double currentWidth;

  // a width of -1 stands for the default line width

  private final void PSSetWidth (double width)
  {
    if (currentWidth != width)
    {
      currentWidth = width;
      // The default width goes out unconverted, while an explicit width is converted from
      // centimetres by PSCoord.
      if (width == -1) PSDouble (lineWidth);
      else PSCoord (width);
      PSWrite (" setlinewidth\n");
    }
  }

  /**
   * generates setbbox command.
   * @param a first coordinate of first corner.
   * @param b second coordinate of first corner.
   * @param c first coordinate of second corner.
   * @param d second coordinate of second corner.
   */

  public void PSSetbbox (double a, double b, double c, double d)
  {
    // Opens the user path brace. PSStrokePath, PSStrokeThickPath or PSFillPath must close it after
    // the moveto, lineto and curveto calls.
    PSWrite ("{ ");
    PSCoords (a, b);
    PSWrite (" ");
    PSCoords (c, d);
    PSWrite (" setbbox\n");
  }
  
  /**
   * generates moveto command.
   * @param a first coordinate.
   * @param b second coordinate.
   */

  public void PSMoveto (double a, double b)
  {
    PSWrite ("  ");
    PSCoords (a, b);
    PSWrite (" moveto\n");
  }

  /**
   * generates newpath command.
   */

  public void PSStartLongPath ()
  {
    PSWrite ("newpath\n");
  }

  /**
   * generates lineto command.
   * @param a first coordinate.
   * @param b second coordinate.
   */

  public void PSNextPointOfPath (double a, double b)
  {
    PSWrite ("  ");
    PSCoords (a, b);
    PSWrite (" lineto\n");
  }

  /**
   * generates curveto command.
   * @param a first coordinate.
   * @param b second coordinate.
   * @param c third coordinate.
   * @param d fourth coordinate.
   * @param e fifth coordinate.
   * @param f sixth coordinate.
   */

  public void PSNextBezierSegment (double a, double b, double c, double d, double e, double f)
  {
    PSCoords (a, b); PSWrite ("  "); PSCoords (c, d); PSWrite ("  "); PSCoords (e, f); PSWrite ("  "); PSWrite (" curveto\n");
  }

  /**
   * generates closepath command.
   */

  public void PSClosePath ()
  {
    PSWrite ("  closepath");
  }
  
  /**
   * generates ustroke command.
   */

  public void PSStrokePath ()
  {
    PSWrite (" }\n");
    PSSetCap (1);
    PSSetWidth (-1);
    // With a nonzero width, ustroke gets the default matrix times the inverse of the current
    // matrix. The line width is then taken in default coordinates rather than scaled ones.
    if (lineWidth == 0) PSWrite ("ustroke\n");
    else PSWrite ("matrix defaultmatrix matrix currentmatrix matrix invertmatrix matrix concatmatrix ustroke\n");
  }

  /**
   * generates ustroke command.
   */

  public void PSStrokeThickPath (double width)
  {
    PSWrite (" }\n");
    // Thick paths use butt caps; PSStrokePath uses round caps.
    PSSetCap (0);
    PSSetWidth (width);
    PSWrite ("ustroke\n");
  }

  /**
   * generates ueofill command.
   */

  public void PSFillPath ()
  {
    PSWrite ("} ueofill\n");
  }

// displays

  /**
   * Displays an object. 
   * If o is non-null a new postscript file is generated.
   * @param o the object to display on the screen.
   */

  public void display (Object o)
  {
    super.display (o);
    // Only non-null objects produce a file.
    if (o != null) writePSFile ();
  }

// low-level postscript operations

  /**
   * Writes a string to the postscript file.
   */

  protected final void PSWrite (String string)
  {
    // Only valid while a file is open, that is during PSDefinitions and PSOutput inside
    // writePSFile.
    try
    {
      file.writeBytes (string);
    }
    catch (IOException exception)
    {
      System.err.println ("Error: could not write to file " + dirName + File.separator + composeName () + " (" + exception + ")");
    }
  }

  protected final void PSCoords (double x, double y)
  {
    PSCoord (x);
    PSWrite (" ");
    PSCoord (y);
  }

  protected final void PSCoord (double x)
  {
    PSDouble (makeCoord (x));
  }

  private final double makeCoord (double x)
  {
    // Coordinates are in centimetres. 72 / 2.54 is about 28.35 points per centimetre, so 2.54
    // becomes 72.
    final double reductionFactor = 72.0 / 2.54; // 1 point equals 1/72 inch
    return reductionFactor * x;
  }

  protected final void PSDouble (double x)
  {
    PSDouble (x, false);
  }

  // fixed: write with at most four decimals instead of as a float

  private final void PSDouble (double x, boolean fixed)
  {
    try
    {
      if (! fixed)
      {
        // Casting a double outside the float range gives Infinity, and Float.toString would write
        // "Infinity", which is not a PostScript number. Such values are clamped to the largest
        // float instead.
        if (x > Float.MAX_VALUE) file.writeBytes (Float.toString (Float.MAX_VALUE));
        else if (x < - Float.MAX_VALUE) file.writeBytes (Float.toString (- Float.MAX_VALUE));
	else file.writeBytes (Float.toString ((float) x));
      }
      else
      {
    	if (x < 0.0) file.writeByte ((byte) '-');
    	// Example: x = -3.14159 writes "-", then l = 31416 gives "3", and decimals "1416" gives
    	// "-3.1416". For 2.5, decimals "5000" loses its trailing zeros to give "2.5". For 7 no
    	// point is written.
    	long l = Math.round (Math.abs (10000 * x));
    	file.writeBytes (Long.toString (l / 10000));  
    	String decimals = Long.toString (l % 10000);
    	while (decimals.length () < 4) decimals = "0" + decimals;
    	int i = 4;
    	while (--i >= 0 && decimals.charAt (i) == '0');
    	if (i >= 0)
    	{
          file.writeByte ((byte) '.');
          for (int j = 0; j <= i; j++) file.writeByte ((byte) decimals.charAt (j));
    	}
      }
    }
    catch (IOException exception)
    {
      System.err.println ("Error: could not write to file " + dirName + File.separator + composeName () + " (" + exception + ")");
    }
  }

  protected final void PSLine (double x1, double y1, double x2, double y2)
  {
    try
    {
      PSCoords (x1, y1); file.writeByte ((byte) ' ');
      PSCoords (x2, y2); file.writeBytes (" line\n");
    }
    catch (IOException exception)
    {
      System.err.println ("Error: could not write to file " + dirName + File.separator + composeName () + " (" + exception + ")");
    }
  }

  protected final void PSPreamble (double l, double b, double r, double t)
  {
    try
    {
      file.seek (0);
      file.writeBytes ("%!PS-Adobe-2.0\n");
      file.writeBytes ("%%Creator: TREEBAG\n");
      file.writeBytes ("%%BoundingBox: ");
      PSDouble (makeCoord (l), true); file.writeByte ((byte) ' ');
      PSDouble (makeCoord (b), true); file.writeByte ((byte) ' ');
      PSDouble (makeCoord (r), true); file.writeByte ((byte) ' ');
      PSDouble (makeCoord (t), true);
      file.writeBytes ("\n%%EndComments");
      // The header must end before byte fileOffset - 1. This newline terminates the
      // "%%EndComments" line, which is padded with the blanks written earlier. It also leaves the
      // file pointer at fileOffset, so anything written afterwards overwrites the body from its
      // start. Call this only after all other output is written.
      file.seek (fileOffset - 1);
      file.writeByte ((byte) '\n'); // followed by application-generated output 
    }
    catch (IOException exception)
    {
      System.err.println ("Error: could not write to file " + dirName + File.separator + composeName () + " (" + exception + ")");
    }
  }

  /**
   * Parses a PSDisplay section
   */

  public void parse (ASCII_CharStream stream) throws ParseException
  {
    PSDisplayParser parser = new PSDisplayParser (stream);
    // The background is applied even when PostScript output is not configured.
    PSOutput = parser.initialize ();

    if (parser.background != null) visualizer ().setBackground (parser.background);

    if (PSOutput)
    {
      lineWidth = parser.lineWidth;
      dirName = parser.dirName.toString ();
      fileName = new String[parser.fileName.length];
      for (int i = 0; i < parser.fileName.length; i++)
      {
        fileName[i] = parser.fileName[i].toString ();
      }
    }
  }
  
}
