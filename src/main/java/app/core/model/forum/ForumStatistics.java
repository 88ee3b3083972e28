/*
 * Boxed Integers rather than ints, so a count the server did not send stays distinct from a real
 * zero.
 */
package app.core.model.forum;

/** The board statistics; a field the server did not send stays null. */
public class ForumStatistics {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
