/*
 * A holder with one list field, which stays null until something sets it.
 */
package app.core.json;

import java.util.List;

/** The JsonData of a FeedGroup module: the ids of the feeds it gathers. */
public class FeedGroupData {
    public List<Long> feedIds;
}
