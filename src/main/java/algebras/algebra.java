package algebras;

/**
 * An algebra that interprets terms; displays are asked whether they accept one.
 */
public interface algebra {
}
