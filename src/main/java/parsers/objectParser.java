package parsers;

/**
 * Reads a component class.name: ... by creating the class and letting it parse the rest. Nothing
 * after the component is read.
 */
public class objectParser extends scanner {
    public objectParser(ASCII_CharStream stream) {
	super(stream);
    }

    public parsable parse() throws ParseException {
	String className = name();
	expect(':');
	parsable result;
	try {
	    result = (parsable) Class.forName(className).getDeclaredConstructor().newInstance();
	} catch (ClassCastException e) {
	    throw error(className + " is not a component class");
	} catch (ReflectiveOperationException e) {
	    throw error("cannot create " + className + " (" + e + ")");
	}
	result.parse(stream);
	return result;
    }
}
