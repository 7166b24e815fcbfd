package parsers;

import java.awt.Color;

/**
 * Reads the PSDisplay section { background (r, g, b), line width w, output "dir" "name#.ps" },
 * each entry optional.
 */
public class PSDisplayParser extends scanner implements componentParser {
    public Color background = null;
    public double lineWidth = 0;
    public String dirName = null;
    /** the parts of the file name around each #, where the running number goes */
    public String[] fileName = null;

    public PSDisplayParser(ASCII_CharStream stream) {
	super(stream);
    }

    /** Reads the section; true when it configures output. */
    public boolean initialize() throws ParseException {
	new setParser(stream).set(this);
	return dirName != null;
    }

    public void component() throws ParseException {
	if (keyword("background"))
	    background = colour();
	else if (keyword("line")) {
	    if (!keyword("width"))
		throw error("width expected");
	    lineWidth = number();
	} else if (keyword("output")) {
	    dirName = name();
	    fileName = name().split("#", -1);
	} else
	    throw error("background, line width or output expected");
    }
}
