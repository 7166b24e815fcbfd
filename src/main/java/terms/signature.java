package terms;

/** A set of symbols. */
public interface signature {
    public boolean contains(symbol s);
}
