/*
 * Holds two values fixed at construction. equals() and hashCode() both go through
 * java.util.Objects, so a null member matches only null and equal pairs hash alike.
 */
package ch.zalvorio.util;

/**
 * Immutable pair of two values; equal when both values are equal (null allowed).
 */
public final class Pair<F, S>
    {
    private final F first;
    private final S second;

    public Pair (F first, S second)
        {
        this.first = first;
        this.second = second;
        }

    public F getFirst ()
        {
        return first;
        }

    public S getSecond ()
        {
        return second;
        }

    @Override
    public boolean equals (Object obj)
        {
        if (this == obj)
            return true;
        // instanceof also rejects null, and type arguments are not compared, so pairs of equal
        // values are equal whatever their declared types.
        if (!(obj instanceof Pair))
            return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second);
        }

    @Override
    public int hashCode ()
        {
        return java.util.Objects.hash(first, second);
        }

    @Override
    public String toString ()
        {
        return "(" + first + ", " + second + ")";
        }
    }
