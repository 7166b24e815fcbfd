/*
 * Lets an object supply the AWT component that displays it.
 */
package gui;

import java.awt.Component;

public interface visible {
	public Component visualizer();
}
