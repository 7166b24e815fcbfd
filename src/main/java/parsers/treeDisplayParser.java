package parsers;

import displays.treeDisplay;

/** Reads one entry symbol (r, g, b) of a treeDisplay: the colour of that symbol. */
public class treeDisplayParser extends scanner implements componentParser {
    private treeDisplay display;

    public treeDisplayParser(ASCII_CharStream stream, treeDisplay display) {
	super(stream);
	this.display = display;
    }

    public void component() throws ParseException {
	display.setColour(new symbolParser(stream).symbol(), colour());
    }
}
