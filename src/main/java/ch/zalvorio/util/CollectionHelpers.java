package ch.zalvorio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.TreeMap;

public class CollectionHelpers
    {
    public static <T, R, C extends Collection<R>> C transform (Iterable<T> values, Function<T, R> transform,
                                                               C added)
        {
        for (T item : values)
            {
            R result = transform.apply(item);
            // Null results are dropped, so the output can be shorter than the input.
            if (result != null)
                added.add(result);
            }
        // Returns the collection passed in, with results appended after anything it already held.
        return added;
        }

    public static <T> void foreEach (Iterable<T> values, Consumer<T> consumer)
        {
        for (T item : values)
            {
            consumer.accept(item);
            }
        }

    /**
     * Calculates a sequence of element permutations for transforming first into second list
     * 
     * <pre>
     * each of the permutation pair entries is composed of from and to index. 
     * A negative to index marks an element which is removed, a negative from index an element which is added.
     * Pairs with equal from and to index are left out.
     * </pre>
     * 
     * @param from
     *            the original list
     * @param to
     *            the target list
     * @param comparator
     *            comparator identifying equal elements in both lists
     * @return the permutation pairs of from and to index
     */

    public static <T, L1 extends List<T> & RandomAccess, L2 extends List<T> & RandomAccess> Collection<Pair<Integer, Integer>> calculatePermutationSequence (L1 from,
                                                                                                                                        L2 to,
                                                                                                                                        Comparator<T> comparator)
        {
        // Keyed by the comparator, not by index, so elements comparing equal share one entry and
        // only the last index put for them survives, in both lists.
        Map<T, Pair<Integer, Integer>> references = new TreeMap<T, Pair<Integer, Integer>>(comparator);

        // Pair is (from, to); a negative to index marks a removed element
        for (int i = 0; i < from.size(); i++)
            {
            // default is remove
            references.put(from.get(i), new Pair<>(i, -1));
            }

        for (int i = 0; i < to.size(); i++)
            {
            T current = to.get(i);
            Pair<Integer, Integer> v = references.get(current);
            // Absent from the original list, so this is an add; -(i)-1 keeps even target 0
            // negative, e.g. target 0 gives -1 and target 3 gives -4.
            if (v == null)
                {
                // add index has negative field 1 or -(i)-1 when added
                references.put(current, new Pair<Integer, Integer>(-(i) - 1, i));
                }
            else
                {
                // Keep the original index and replace the -1 remove marker with the target index,
                // turning the entry into a move.
                references.put(current, new Pair<Integer, Integer>(v.getFirst(), i));
                }
            }

        // Values come out in the comparator's element order, not index order, so the sort below is
        // required before any index shifting.
        List<Pair<Integer, Integer>> sequence = new ArrayList<Pair<Integer, Integer>>(references.values());

        // Make a simplified sort of the permutation sequence.
        // 1. remove operations are moved to the beginning, sorted by from index
        // 2. add operations are moved to the end, sorted by to index
        // 3. rest (moves) is sorted by to index, then by from index
        Collections.sort(sequence, new Comparator<Pair<Integer, Integer>>()
        {
            // Removes first by from index, moves next by to then from index, adds last by to
            // index; the three passes below depend on this order.
            @Override
            public int compare (Pair<Integer, Integer> o1, Pair<Integer, Integer> o2)
                {
                // objects with negative to-index are moved to front
                if (o1.getSecond() < 0)
                    {
                    // both negative
                    if (o2.getSecond() < 0)
                        // sort in from index order
                        return o1.getFirst().compareTo(o2.getFirst());
                    else
                        return -1;
                    }

                // o2 is negative index
                if (o2.getSecond() < 0)
                    {
                    return 1;
                    }

                // objects with negative from-index (added) are moved to back
                if (o1.getFirst() < 0)
                    {
                    // both are added
                    if (o2.getFirst() < 0)
                        {
                        // sort in to index order
                        return o1.getSecond().compareTo(o2.getSecond());
                        }
                    // o1 is added
                    else
                        return 1;
                    }

                // o2 is added
                if (o2.getFirst() < 0)
                    {
                    return -1;
                    }

                // both are moves: sort by to index, then by from index
                int c = o1.getSecond().compareTo(o2.getSecond());
                if (c != 0)
                    {
                    return c;
                    }
                return o1.getFirst().compareTo(o2.getFirst());

                }

            });

        // apply the remove operations -> substract 1 from position where remove occures before
        for (int i = 0; i < sequence.size(); i++)
            {
            // Removes run in ascending from order, so each later from index, including later
            // removes, is rebased onto the list after this removal; removing originals 1 and 3
            // yields (1,-1) then (2,-1).
            Pair<Integer, Integer> current = sequence.get(i);
            // only remove operations
            if (current.getSecond() < 0)
                {
                // get the remove position
                int removedFrom = current.getFirst();
                // reduce all from indices which are after this by 1
                for (int j = i + 1; j < sequence.size(); j++)
                    {
                    Pair<Integer, Integer> p = sequence.get(j);
                    if (removedFrom < p.getFirst())
                        {
                        sequence.set(j, new Pair<Integer, Integer>(p.getFirst() - 1, p.getSecond()));
                        }
                    }
                }
            }

        // apply the add operations -> substract 1 from to position where add occures after
        for (int i = sequence.size() - 1; i >= 0; i--)
            {
            // Walking backwards, each add lowers earlier targets above its position, so moves aim
            // at the list before that add; adds at 1 and 3 turn a move target of 4 into 2.
            Pair<Integer, Integer> current = sequence.get(i);
            // only add operations
            if (current.getFirst() < 0)
                {
                // get the add position
                int addedTo = current.getSecond();
                // decrement all reference which are before this to be reduced by 1 (apply all previous add operations)
                for (int j = i - 1; j >= 0; j--)
                    {
                    Pair<Integer, Integer> p = sequence.get(j);
                    if (addedTo < p.getSecond())
                        {
                        sequence.set(j, new Pair<Integer, Integer>(p.getFirst(), p.getSecond() - 1));
                        }
                    }
                }
            }

        // apply the move operations
        for (int i = 0; i < sequence.size(); i++)
            {
            Pair<Integer, Integer> current = sequence.get(i);
            // Removes and adds were rebased above; only moves take part here.
            if (current.getFirst() < 0 || current.getSecond() < 0)
                continue;

            // A move is treated as a removal at from followed by an insertion at to.
            int removeFrom = current.getFirst();
            int addTo = current.getSecond();

            // adjust the from indices after
            for (int j = i + 1; j < sequence.size(); j++)
                {
                Pair<Integer, Integer> p = sequence.get(j);

                // Shift for the removal first, then for the insertion, so a later from index stays
                // valid for the list after this move.
                int from1 = p.getFirst();
                if (from1 > removeFrom)
                    from1--;
                if (from1 >= addTo)
                    from1++;
                sequence.set(j, new Pair<>(from1, p.getSecond()));
                }
            // adjust the to indices before
            for (int j = i - 1; j >= 0; j--)
                {
                Pair<Integer, Integer> p = sequence.get(j);

                // Earlier target indices get the same remove-then-insert shift.
                int to1 = p.getSecond();
                if (to1 > removeFrom)
                    to1--;
                if (to1 >= addTo)
                    to1++;
                sequence.set(j, new Pair<>(p.getFirst(), to1));
                }
            }

        // remove nothing happen operations
        for (int i = sequence.size() - 1; i >= 0; i--)
            {
            Pair<Integer, Integer> p = sequence.get(i);
            // Compared with equals, because == on boxed Integers tests identity and can fail
            // outside the small cached range.
            if (p.getFirst().equals(p.getSecond()))
                sequence.remove(i);
            }

        return sequence;
        }

    /**
     * Wrapper for implementing Iterator wrapper which converts the types
     * 
     * @param <T>
     *            wrapped element type
     * @param <E>
     *            returned element type
     */
    public static abstract class IteratorConverter<T, E> implements Iterator<E>
        {
        Iterator<T> wrap;

        public IteratorConverter (Iterator<T> w)
            {
            wrap = w;
            }

        /** {@inheritDoc} */
        @Override
        public boolean hasNext ()
            {
            return wrap.hasNext();
            }

        /** {@inheritDoc} */
        @Override
        public E next ()
            {
            // Conversion happens lazily, once per call to next, and is not cached.
            return convert(wrap.next());
            }

        /** {@inheritDoc} */
        @Override
        public void remove ()
            {
            // Removal goes to the wrapped iterator and so to its underlying collection.
            wrap.remove();
            }

        /**
         * Convert internal type into external type
         * 
         * @param wrapped
         *            element of the wrapped iterator
         * @return the converted element
         */
        public abstract E convert (T wrapped);

        }

    /**
     * Simple implementation of a generic map entry
     * 
     * @param <K>
     *            key type
     * @param <V>
     *            value type
     */
    public static final class Entry<K, V> implements Map.Entry<K, V>
        {
        private Pair<K, V> pair;

        public Entry (K key, V value)
            {
            pair = new Pair<K, V>(key, value);
            }

        @Override
        public boolean equals (Object obj)
            {
            if (this == obj)
                return true;
            // Exact class match, so only other instances of this class can be equal.
            if (obj == null || getClass() != obj.getClass())
                return false;

            @SuppressWarnings("unchecked")
            Entry<K, V> other = (Entry<K, V>) obj;
            return pair.equals(other.pair);
            }

        @Override
        public int hashCode ()
            {
            return pair.hashCode();
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public K getKey ()
            {
            return pair.getFirst();
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public V getValue ()
            {
            return pair.getSecond();
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public V setValue (V value)
            {
            // The pair is replaced, not changed in place, and the old value is returned as
            // Map.Entry requires; no backing map is updated.
            Pair<K, V> old = pair;
            this.pair = new Pair<K, V>(old.getFirst(), value);
            return old.getSecond();
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString ()
            {
            return pair.toString();
            }

        }

    }
