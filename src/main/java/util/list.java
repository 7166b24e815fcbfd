package util;

/**
 * A mutable singly linked list. Every list object is one cell: an empty cell ends the list, and
 * tail() hands out the following cell itself, so a change made through a tail shows in every list
 * that shares it.
 */
public class list {
    private Object head = null;
    /** null only in the empty cell that ends the list. */
    private list tail = null;

    /** An empty list. */
    public list() {
    }

    public boolean isEmpty() {
	return tail == null;
    }

    public Object head() {
	return head;
    }

    public list tail() {
	return tail;
    }

    /**
     * Puts o in front, in place: this cell takes o, and a new cell behind it takes over what this
     * cell held.
     */
    public void prepend(Object o) {
	list rest = new list();
	rest.head = head;
	rest.tail = tail;
	head = o;
	tail = rest;
    }

    /** Puts o at the end. */
    public void append(Object o) {
	list last = this;
	while (!last.isEmpty())
	    last = last.tail;
	last.head = o;
	last.tail = new list();
    }

    public int length() {
	int n = 0;
	for (list l = this; !l.isEmpty(); l = l.tail)
	    n++;
	return n;
    }

    /** Appends the elements of l to this list; l itself is left as it is. */
    public void concat(list l) {
	for (; !l.isEmpty(); l = l.tail)
	    append(l.head);
    }
}
