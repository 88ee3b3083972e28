/*
 * A plain mutable holder of a topic's text, author, flags and counts, with no logic. Fields
 * nothing sets keep Java defaults: each can* flag is false, so a missing permission reads as
 * denied. Each count is 0 and both dates are null.
 */
package app.data.forum;

import java.util.Date;

/** A topic as the server lists it. */
public class TopicInfo {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String displayName;
    public String authorLoginName;
    public String shortContent;
    public String avatarUrl;
    public String prefix;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean hasNewPost;
    public boolean isSubscribed;
    public boolean canEdit;
    public boolean canDelete;
    public boolean canClose;
    public boolean canMove;
    public boolean canStick;
    public boolean canApprove;
    public boolean isApproved;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
}
