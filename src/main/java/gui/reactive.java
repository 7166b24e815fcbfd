package gui;

import util.list;

/**
 * Implemented by components that offer commands to the user.
 */
public interface reactive {
	/** A list of String arrays, each array one group of command names. */
	public list commands();
	public void execute(String command);
	/** Whether the command should interrupt a command that is still running. */
	public boolean requestsExit(String command);
}
