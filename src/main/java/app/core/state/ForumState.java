package app.core.state;

import app.data.forum.ForumItem;

/** What the reader last picked in the forum screens. */
public class ForumState {
    public ForumItem selectedItem;
}
