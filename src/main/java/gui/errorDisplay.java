package gui;

/** Static class to simplify error display. */
public class errorDisplay {
    /** Displays the specified message in a dialog. */
    public static void show(String message) {
	// The dialog is modal with no parent frame, so it blocks the caller until dismissed.
	javax.swing.JOptionPane.showMessageDialog(null,message,"Error message",
                                                  javax.swing.JOptionPane.ERROR_MESSAGE);
    }
}
