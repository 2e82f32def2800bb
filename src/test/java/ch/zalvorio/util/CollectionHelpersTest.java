/*
 * Checks calculatePermutationSequence by replaying its steps: apply() carries out each Pair on a
 * copy of from, and the result must equal to, for one chosen case and for 3000 random pairs of
 * lists.
 */
package ch.zalvorio.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class CollectionHelpersTest
    {
    /** Applies the sequence as its contract says and returns the result. */
    private static List<Integer> apply (List<Integer> from, List<Integer> to)
        {
        ArrayList<Integer> list = new ArrayList<Integer>(from);
        // Copies are passed so that from and to, used again below, stay as given whatever the
        // helper does with its arguments.
        for (Pair<Integer, Integer> p : CollectionHelpers.calculatePermutationSequence(new ArrayList<Integer>(from),
                new ArrayList<Integer>(to), Comparator.<Integer>naturalOrder()))
            {
            // A negative second removes at index first; a negative first inserts to.get(-first -
            // 1) at second, so -1 means to.get(0); otherwise the entry moves from first to second.
            // Indices apply to the list as changed so far.
            if (p.getSecond() < 0)
                list.remove((int) p.getFirst());
            else if (p.getFirst() < 0)
                list.add(p.getSecond(), to.get(-p.getFirst() - 1));
            else
                list.add(p.getSecond(), list.remove((int) p.getFirst()));
            }
        return list;
        }

    @Test
    public void applyingTheSequenceGivesTheTarget ()
        {
        // removes (3), adds (6, 4) and moves (7, 5) together
        assertEquals(Arrays.asList(6, 5, 9, 7, 4, 3), apply(Arrays.asList(7, 3, 9, 5), Arrays.asList(6, 5, 9, 7, 4, 3)));
        // A fixed seed makes any failure repeat.
        Random random = new Random(7);
        for (int n = 0; n < 3000; n++)
            {
            // Values 0 to 19 are distinct, and each list is 0 to 14 long and may be empty, so
            // cases mix removals, additions and moves.
            List<Integer> pool = new ArrayList<Integer>();
            for (int i = 0; i < 20; i++)
                pool.add(i);
            Collections.shuffle(pool, random);
            List<Integer> from = new ArrayList<Integer>(pool.subList(0, random.nextInt(15)));
            Collections.shuffle(pool, random);
            List<Integer> to = new ArrayList<Integer>(pool.subList(0, random.nextInt(15)));
            assertEquals(from + " to " + to, to, apply(from, to));
            }
        }
    }
