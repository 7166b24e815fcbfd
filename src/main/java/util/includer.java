/*
 * Reads a file as a byte stream while expanding include directives: "#include(name)" in any letter
 * case is replaced by the contents of the named file, resolved against this file's directory, and
 * nested includes work the same way. read drains the active nested includer first, closing it at
 * its end. Otherwise nextByte passes bytes through until a '#', which starts a nine-byte lookahead
 * in the circular buffer; checkInclude then either opens the include or releases buffered bytes
 * one at a time. close closes both streams.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class includer extends InputStream {
    private InputStream input;
    private File myDir = null;
    /**
     * Set while an included file is being read; null while reading this file's own input.
     */
    private includer including = null;

    // This array of integers acts as buffer for up to nine
    // lookahead characters while looking whether there's an
    // include directive (#include() or #Include() or #InClUdE() etc.)
    // The buffer is organized as circular buffer.  To keep
    // all characters of a potential include directive together,
    // no more than "#include(" is buffered.

    private int[] buf = new int[9];
    /**
     * bufStart marks the oldest buffered byte and bufLength counts pending bytes; positions wrap
     * modulo 9.
     */
    private int bufStart=0;
    private int bufLength=0;


    /**
     * The missing-file case becomes an Error subclass.
     */
    public includer(File f) throws IncludeFileNotFoundException {
	try {
	    myDir = f.getParentFile();
	    input = new FileInputStream(f);
	}
	catch(FileNotFoundException e) {
	    throw new IncludeFileNotFoundException(this,e.getMessage());
	}
    }

    public int read() throws IOException, IncludeFileNotFoundException {
	if (including != null) {
	    int b = including.read();
	    if (b != -1)
		return b;
	    else {
	      including.close();
	      including = null;
	    }
	}
	return nextByte();
    }


    /**
     * The loop repeats only when checkInclude returns -1, which happens when an included file is
     * empty, so reading continues with this file.
     */
    private int nextByte() throws IOException, IncludeFileNotFoundException {
	while(true) {
	    int c;
	    if (bufLength == 0) {
		c = input.read();
		if (c != '#') return c;
		else buf[(bufStart+bufLength++)%buf.length] = c;
	    }
	    c = checkInclude();
	    if (c != -1) return c;
	}
    }

    private int checkInclude() throws IOException, IncludeFileNotFoundException {
	if (isInclude()) {
	    // Drops the buffered "#include(" so filename reads the rest straight from input up to ')'.
	    bufLength=0; 
	    bufStart=0;
	    try {
		including = new includer(new File(myDir, 
						  filename()));
	    }
	    catch(FileNotFoundException e) {
		throw new IncludeFileNotFoundException(this,e.getMessage());
	    }
	    // Reading the first byte now lets an empty included file be closed at once.
	    int b = including.read();
	    if (b == -1) {
	      including.close();
	      including = null;
	    }
	    return b;
	}
	else {
	    // Releases one byte; the next call refills to nine bytes and rechecks from the new start,
	    // so for "##include(x)" the first '#' is returned and the second starts a match.
	    bufLength--;
	    int b = buf[bufStart]; 
	    bufStart = (bufStart + 1)%buf.length;
	    return b;
	}
    }

    /**
     * Returns false at end of input, leaving fewer than nine bytes to drain; a match needs all
     * nine.
     */
    private boolean isInclude() throws IOException {
	while(bufLength < 9) {
	    int c = input.read();
	    if (c == -1)
		return false;
	    else
		buf[(bufStart+bufLength++)%buf.length] = c;
	}
	// buffer contains "#..."
	return (buf[bufStart] == '#' &&
		(buf[(bufStart+1)%buf.length] == 'i' || buf[(bufStart+1)%buf.length] == 'I') &&
		(buf[(bufStart+2)%buf.length] == 'n' || buf[(bufStart+2)%buf.length] == 'N') &&
		(buf[(bufStart+3)%buf.length] == 'c' || buf[(bufStart+3)%buf.length] == 'C') &&
		(buf[(bufStart+4)%buf.length] == 'l' || buf[(bufStart+4)%buf.length] == 'L') &&
		(buf[(bufStart+5)%buf.length] == 'u' || buf[(bufStart+5)%buf.length] == 'U') &&
		(buf[(bufStart+6)%buf.length] == 'd' || buf[(bufStart+6)%buf.length] == 'D') &&
		(buf[(bufStart+7)%buf.length] == 'e' || buf[(bufStart+7)%buf.length] == 'E') &&
		(buf[(bufStart+8)%buf.length] == '('));
    }

    public void close() throws IOException {
	if (including != null)
	  including.close();
	input.close();
    }

    /**
     * Backslash makes the next byte literal, so a\)b.txt yields "a)b.txt"; each byte is cast to a
     * char.
     */
    private String filename() throws IOException {
      StringBuffer result = new StringBuffer();
      while(true) {
	int b = input.read();
	if (b == -1) 
	  throw new IOException("unexpected end of file");
	else if (b == ')') 
	  return result.toString();
	else if (b == '\\')  {
	  // a backslash escapes the following character
	  b = input.read();
	  if (b == -1) 
	    throw new IOException("unexpected end of file");
	}
	result.append((char)b);
      }
    }

    /**
     * Extends Error, so it is unchecked, and keeps the includer that failed.
     */
    public static class IncludeFileNotFoundException extends Error {
        private static final long serialVersionUID = -4821091908649684910L;
	private final includer outer;
	public IncludeFileNotFoundException(includer i, String s) {
	    super(s);
	    this.outer = i;
	}
    }
}
