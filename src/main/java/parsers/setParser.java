package parsers;

/** Reads a set { c, ..., c }, possibly empty, leaving each element to a componentParser. */
public class setParser extends scanner {
    public setParser(ASCII_CharStream stream) {
	super(stream);
    }

    public void set(componentParser elements) throws ParseException {
	expect('{');
	if (accept('}'))
	    return;
	do
	    elements.component();
	while (accept(','));
	expect('}');
    }
}
