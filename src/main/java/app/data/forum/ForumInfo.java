/*
 * Plain fields with no logic; parent ids link forums into a tree, and ids are kept as strings.
 */
package app.data.forum;

/** A forum of the tree; a root forum's parentId is "-1". */
public class ForumInfo {
    public String id;
    public String parentId;
    public String name;
    public String description;
    public String url;
    public boolean isCategory;
    public boolean hasNewPost;
}
