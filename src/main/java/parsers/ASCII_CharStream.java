package parsers;

import java.io.IOException;
import java.io.InputStream;

/**
 * The characters of one input, shared by all parsers that read it. What a parser looked at but did
 * not use it backs up, so the next parser reads it again.
 */
public class ASCII_CharStream {
    private InputStream input;
    /** every character read so far; pos is the next one to hand out */
    private StringBuffer buffer = new StringBuffer();
    private int pos = 0;
    private int startLine, startColumn;

    public ASCII_CharStream(InputStream input, int startLine, int startColumn) {
	this.input = input;
	this.startLine = startLine;
	this.startColumn = startColumn;
    }

    /** Returns the next character, or -1 at the end of the input. */
    public int readChar() throws IOException {
	if (pos == buffer.length()) {
	    int c = input.read();
	    if (c == -1)
		return -1;
	    buffer.append((char) c);
	}
	return buffer.charAt(pos++);
    }

    /** Hands out the last amount characters again. */
    public void backup(int amount) {
	pos -= amount;
    }

    /** The line of the next character. */
    public int getLine() {
	int line = startLine;
	for (int i = 0; i < pos; i++)
	    if (buffer.charAt(i) == '\n')
		line++;
	return line;
    }

    /** The column of the next character. */
    public int getColumn() {
	int i = pos;
	while (i > 0 && buffer.charAt(i - 1) != '\n')
	    i--;
	return (i == 0 ? startColumn : 1) + pos - i;
    }
}
