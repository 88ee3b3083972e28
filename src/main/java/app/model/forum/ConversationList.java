/*
 * Holds conversations in the order the get_conversations reply lists them.
 */
package app.model.forum;

import java.util.List;

/** A page of conversations. */
public class ConversationList {
    public List<Conversation> conversations;
}
