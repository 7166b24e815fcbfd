package gui;

import java.awt.FileDialog;
import java.awt.Frame;

/** Static class to simplify file chooser dialogs. */
public class fileChooser {
    /**
     * One directory is shared by all dialogs. It stays null until the first file is chosen and is
     * updated only when a file is chosen.
     */
    private static String dir = null;
    
    /** Pops up a file dialog with the specified title and of the specific type.
	@param title Dialog caption.
	@param type One of FileDialog.LOAD or FileDialog.SAVE.
    */
    public static String selectFile(String title, int type) {
	Frame f = new Frame();
	FileDialog fd = new FileDialog(f, title);
	fd.setMode(type);
	fd.setDirectory(dir);
	fd.setVisible(true);
	String result;
	if (fd.getFile() != null) {
	    // Plain concatenation relies on the directory ending with a separator. A cancelled dialog
	    // returns null.
	    result = fd.getDirectory() + fd.getFile();
	    dir = fd.getDirectory();
	} else {
	    result = null;
	}
	f.dispose();
	return result;
    }

    /** Returns the last directory visited as a String */
    public static String getDirectory() {
	return dir;
    }

    /** Sets the directory for the next selectFile call to use.
	@param directory The directory as a String, must end with File.separator.
     */
    public static void setDirectory(String directory) {
	dir = directory;
    }
}
