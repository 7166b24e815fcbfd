package parsers;

/** Reads names. */
public class nameParser extends scanner {
    public nameParser(ASCII_CharStream stream) {
	super(stream);
    }

    public String name() throws ParseException {
	return super.name();
    }

    /** Returns s where it reads back as one plain name, else its quoted form. */
    public static String unparse(String s) {
	boolean plain = s.length() > 0;
	for (int i = 0; i < s.length(); i++)
	    plain = plain && isNameChar(s.charAt(i));
	if (plain)
	    return s;
	StringBuffer sb = new StringBuffer("\"");
	for (int i = 0; i < s.length(); i++) {
	    if (s.charAt(i) == '"' || s.charAt(i) == '\\')
		sb.append('\\');
	    sb.append(s.charAt(i));
	}
	return sb.append('"').toString();
    }
}
