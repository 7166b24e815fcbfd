package gui;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;

import util.list;

/**
A wrapper of the PopupMenu class.
*/
public class popupMenu extends PopupMenu {
	private static final long serialVersionUID = -4034240825852152760L;

	/** Setup the popup menu with the specified action listener. */
	public popupMenu(ActionListener listener) {
		addActionListener(listener);
	}

	/**
	 * Sets the commands assigned to this popupMenu from a list of String
	 * arrays. Each array is a menu group; groups are divided by separators.
	 */
	public void setCommands(list strings) {
		// Replaces any earlier items.
		removeAll();
		while (!strings.isEmpty()) {
			String[] group = (String[]) strings.head();

			for (int i = 0; i < group.length; i++) {
				add(new MenuItem(group[i]));
			}
			strings = strings.tail();
			// Separators go only between groups, never after the last one. An empty group adds no
			// items but is still separated.
			if (!(strings.isEmpty())) {
				addSeparator();
			}
		}
	}
}
