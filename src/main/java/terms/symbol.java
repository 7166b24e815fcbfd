package terms;

/**
 * A ranked symbol. Symbols are equal, and hash alike, when their names and ranks are, whatever
 * their classes.
 */
public class symbol {
    private String name;
    private int rank;

    public symbol(String name, int rank) {
	this.name = name;
	this.rank = rank;
    }

    public int rank() {
	return rank;
    }

    public String toString() {
	return name;
    }

    public boolean equals(Object o) {
	return (o instanceof symbol) && ((symbol) o).rank == rank && ((symbol) o).name.equals(name);
    }

    public int hashCode() {
	return name.hashCode() + rank;
    }
}
