package com.norradex;

/**
 * The class represents a tuple.
 *
 * @param <A>
 *            The first element's type.
 * @param <B>
 *            The second element's type.
 */
public final class Tuple<A, B> {
    /**
     * The first element in the tuple.
     */
    private A firstElement;

    /**
     * The second element in the tuple.
     */
    private B secondElement;

    /**
     * Gets the first element in the tuple.
     *
     * @return The first element in the tuple.
     */
    public A getFirstElement() {
        return firstElement;
    }

    /**
     * Gets the second element in the tuple.
     *
     * @return The second element in the tuple.
     */
    public B getSecondElement() {
        return secondElement;
    }

    /**
     * Creates an instance of the class with the given elements.
     *
     * @param first
     *            The first element.
     * @param second
     *            The second element.
     */
    public Tuple(final A first, final B second) {
        // Both elements are stored exactly as passed, and either may be null. There are no
        // setters, so a tuple keeps these two references for its whole lifetime.
        firstElement = first;
        secondElement = second;
    }
}
