package gui;

import java.awt.Component;
import java.util.Vector;

import displays.display;
import parsers.ASCII_CharStream;

/**
 * A display for the tests: it keeps what it is shown, the last and all; "wait" runs until "stop"
 * interrupts it.
 */
public class recorder extends display {
    public volatile Object shown = "nothing yet";
    public Vector all = new Vector();
    public volatile boolean waiting = false, stopped = false;
    private textCanvas canvas = new textCanvas();

    public Component visualizer() {
	return canvas;
    }

    protected void displayObject(Object object) {
	shown = object;
	all.addElement(String.valueOf(object));
    }

    public void execute(String command) {
	if (command.equals("wait")) {
	    waiting = true;
	    while (true)
		allowExit();
	}
	stopped = command.equals("stop");
    }

    public boolean requestsExit(String command) {
	return command.equals("stop");
    }

    public void parse(ASCII_CharStream stream) {
    }
}
