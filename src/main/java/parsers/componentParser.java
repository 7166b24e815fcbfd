package parsers;

/** Reads one element of a set, for setParser. */
public interface componentParser {
    public void component() throws ParseException;
}
