package us.evtalix.metro.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Representation of a Directed Acyclic Graph.  It is most often used for putting trips and stops in
 * order topographically.  It is provided lists (sequences) that need to be put in order.  That
 * order is maintained, merging the next sequence into the result so far.
 * <p>
 * To construct a graph, constructs it with a collection of lists representing the sequences
 * necessary to combine in order.  These should be ordered ones for best results.  Once
 * constructed, order them with the {@link #orderTopographically()} method.
 * <p>
 * Because this represents a Directed Acyclic Graph, it assumes no node will be revisited.
 * <p>
 * @param <U> The data type used to represent the particular object to order.
 */
public class Graph<U> {

    /**
     * Lists are merged in the collection's iteration order, and a different order can give a
     * different result.
     */
    private Collection<List<U>> lists;

    /**
     * Constructor for the Graph.
     * <p>
     * @param lists The lists included in the Graph to put in order.
     */
    public Graph(Collection<List<U>> lists) {
        this.lists = lists;
    }

    /**
     * Merge two sequences into one, walking them either start-to-end or end-to-start.
     * <p>
     * @param f The first of the items to combine.
     * @param s The second of the items to combine.
     * @param reverse Whether the sequences should be walked from their ends instead of their
     *                starts.
     * @return The combined list, in start-to-end order.
     */
    private List<U> combine(List<U> f, List<U> s, boolean reverse) {
        // The lists are copied because elements are removed as they are consumed; the caller's
        // lists are left unchanged.
        List<U> first = new ArrayList<>(f);
        List<U> second = new ArrayList<>(s);
        List<U> result = new ArrayList<>();
        // Forward walks always read index 0, because the consumed element is removed each time.
        // For [A,B,D] with [A,C,D], the result is [A,B,C,D].
        int fIndex = 0;
        int sIndex = 0;
        while (first.size() > 0 || second.size() > 0) {
            // Determine if this is to iterate in order or in reverse instead so it doesn't matter
            // which direction is used ultimately.
            if (reverse) {
                // Reverse walks always read the last element, so the result is built backwards and
                // then flipped at the end.
                fIndex = first.size()-1;
                sIndex = second.size()-1;
            }
            // If either runs out, then just jump ahead and add in the rest.
            if (second.isEmpty()) {
                result.add(first.get(fIndex));
                first.remove(fIndex);
            } else if (first.isEmpty()) {
                result.add(second.get(sIndex));
                second.remove(sIndex);
            } else {
                // If they match, keep the first and remove from both lists so it won't be added
                // twice.
                if (first.get(fIndex).equals(second.get(sIndex))) {
                    result.add(first.get(fIndex));
                    first.remove(fIndex);
                    second.remove(sIndex);
                }
                // If the second list's current element appears later in the first list, take the
                // first list's current element until they rejoin.
                else if (first.contains(second.get(sIndex))) {
                    result.add(first.get(fIndex));
                    first.remove(fIndex);
                }
                // If the first list's current element appears later in the second list, take the
                // second list's current element until they rejoin.
                else if (second.contains(first.get(fIndex))) {
                    result.add(second.get(sIndex));
                    second.remove(sIndex);
                }
                // If it finds no matches, then it just assumes an item can stand alone and goes
                // from there.
                else {
                    result.add(first.get(fIndex));
                    first.remove(fIndex);
                }
            }
        }

        if (reverse) Collections.reverse(result);

        return result;

    }

    /**
     * Merge two sequences using the combine method.  This actually runs `combine` twice - once
     * forward and once backward - and keeps the shorter result.
     * <p>
     * @param first The first of the items to combine.
     * @param second The second of the items to combine.
     * @return The shorter of the two combined lists.
     */
    private List<U> combine(List<U> first, List<U> second) {

        List<U> forward = combine(first, second, false);
        List<U> reverse = combine(first, second, true);

        // On a tie, the reverse result is kept.
        return (forward.size() >= reverse.size()) ? reverse : forward;

    }

    /**
     * Combine all list elements together and order them topographically, combining two lists at
     * a time.
     * <p>
     * @return The list of objects specified in an order using topological sorting.
     */
    public List<U> orderTopographically() {

        // The first list is taken as is, and an empty collection gives an empty result.
        List<U> result = new ArrayList<>();

        for (List<U> list : lists) {

            result = combine(result, list);

        }

        return result;

    }

}
