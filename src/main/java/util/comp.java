/*
 * Compares arrays, Vectors and list values element by element, recursing into nested containers,
 * and uses equals for anything else.
 */
package util;

import java.util.Vector;

/**
 * A utility class to compare Objects, including arrays and Vectors of
 * objects.
 */
public class comp {
    /** compare two objects. */
    public static boolean compare(Object o1, Object o2) {
	if (o1 instanceof Object[] && o2 instanceof Object[]) {
	    Object[] v1 = (Object[]) o1;
	    Object[] v2 = (Object[]) o2;
	    if (v1.length != v2.length)
		return false;
	    for (int i = 0; i < v1.length; i++)
		if (!compare(v1[i], v2[i]))
		    return false;
	}
	else if (o1 instanceof Vector && o2 instanceof Vector) {
	    Vector v1 = (Vector) o1;
	    Vector v2 = (Vector) o2;
	    if (v1.size() != v2.size())
		return false;
	    for (int i = 0; i < v1.size(); i++)
		if (!compare(v1.elementAt(i), v2.elementAt(i)))
		    return false;
	}
	else if (o1 instanceof list && o2 instanceof list) {
	    list l1 = (list) o1;
	    list l2 = (list) o2;
	    if (l1.length() != l2.length())
		return false;
	    while (!l1.isEmpty()) {
		if (!compare(l1.head(), l2.head()))
		    return false;
		l1 = l1.tail();
		l2 = l2.tail();
	    }
	}
	else
	    return o1.equals(o2);
	return true;
    }
}
