package us.evtalix.metro.controllers.helpers;

import android.util.Pair;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for Android lists that is made up of multiple ArrayLists.  This is useful for having
 * groups of items within a list.
 */
abstract class MultipleListAdapter<E> extends BaseAdapter {

    /**
     * Each non-empty group takes one heading row followed by its items. Groups with empty lists
     * take no rows at all.
     */
    List<Pair<String, List<E>>> lists;
    /**
     * When this is true and every group is empty, getCount reports one row instead of zero.
     */
    boolean showWhenEmpty = false;

    /**
     * Constructor for a MultipleListAdapter.
     * <p>
     * @param lists The details for the group of contents.  The first value in the Pair is the
     *              heading that labels the group of tokens within the List held by the second
     *              value in the Pair.  The second value holds the tokens themselves within a
     *              List.
     */
    MultipleListAdapter(List<Pair<String, List<E>>> lists) {
        this.lists = lists;
    }

    /**
     * Retrieve the number of items in this list.
     * <p>
     * @return The total number of entries in the list.  This takes into account headings.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (Pair<String, List<E>> s : lists) {
            // Empty groups add nothing, not even their heading. For example, group sizes 2, 0 and
            // 3 give 3 + 0 + 4 = 7 rows.
            if (s.second.size() > 0) {
                count += s.second.size() + 1;
            }
        }
        if (showWhenEmpty && count == 0) {
            return 1;
        } else {
            return count;
        }
    }

    /**
     * Retrieve the item at the given particular position.
     * <p>
     * @param position The position to check.
     * @return The Pair from the list corresponding to that position.  The first string is the
     *         heading value, whereas the second item may be null if that particular item is
     *         a heading instead of the E object.
     */
    Pair<String, E> getListItem(int position) {
        // Within each group, relative position 0 is the heading and 1..size are its items. For
        // sizes 2 and 3, position 4 skips the first group's 3 rows and becomes item 0 of the
        // second group.
        for (Pair<String, List<E>> s : lists) {
            // Empty groups take no rows, as in getCount.
            if (s.second.isEmpty()) {
                continue;
            }
            if (position == 0) {
                return new Pair<>(s.first, null);
            } else if (position < s.second.size()+1) {
                return new Pair<>(s.first, s.second.get(--position));
            } else {
                position -= s.second.size()+1;
            }
        }
        // The one row that showWhenEmpty gives when every group is empty is a heading with no
        // text. Positions past the last group give null. getItem and isEnabled use the result
        // without a check, so callers must stay below getCount().
        return showWhenEmpty && position == 0 ? new Pair<String, E>(null, null) : null;
    }

    /**
     * Retrieve an object at a particular position (E object if possible, otherwise String with
     * the heading).
     * <p>
     * @param i The position to check.
     * @return The E object or heading string at that particular position.
     */
    @Override
    public Object getItem(int i) {
        Pair<String, E> item = getListItem(i);

        final Object result;
        // A null second marks a heading, so a null element stored in a group is also treated as a
        // heading.
        if (item.second == null) {
            result = item.first;
        } else {
            result = item.second;
        }

        return result;
    }

    /**
     * Determine if the particular position has a real item or if it is just a heading.
     * <p>
     * @param position The position to check.
     * @return True if the item is an E object, false if it is a heading string.
     */
    @Override
    public boolean isEnabled(int position) {
        return getListItem(position).second != null;
    }

    /**
     * Returning false makes the list consult isEnabled for each row, which is how heading rows
     * become unselectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Retrieve the ID of the item at a particular position, which is the position itself.
     * <p>
     * @param position The position to check.
     * @return The given position.
     */
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever groups or items before a row change.
        return position;
    }
}
