package app.core.state;

import app.data.forum.ForumItem;
import app.model.forum.Conversation;

/** What the reader last picked in the forum screens. */
public class ForumState {
    public ForumItem selectedItem;
    public Conversation currentConversation;
}
