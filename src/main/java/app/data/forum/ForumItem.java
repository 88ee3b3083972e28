/*
 * Extends TopicInfo with forum fields so one list type can hold both kinds of row, told apart by
 * itemType.
 */
package app.data.forum;

/** A row of a topic list: a forum or a topic. */
public class ForumItem extends TopicInfo {

    public enum ItemType {Forum, Topic}

    public ItemType itemType;
    public String forumName;
    public String forumDescription;
    public String forumUrl;
}
