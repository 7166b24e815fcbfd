package parsers;

import util.ExitException;

/**
 * Base class of everything that can be read from a component file.
 */
public abstract class parsable {
    /** Reads this object's own part of the stream. */
    public abstract void parse(ASCII_CharStream stream) throws ParseException;

    /**
     * Throws ExitException once the current thread has been interrupted, which is how a running
     * command is stopped. Long computations call it now and then.
     */
    protected static void allowExit() {
	if (Thread.currentThread().isInterrupted())
	    throw new ExitException();
    }
}
