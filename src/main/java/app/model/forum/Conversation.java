/*
 * Filled field by field from one struct of a get_conversations reply; date holds its
 * last_conv_time.
 */
package app.model.forum;

import java.util.Date;
import java.util.Map;

/** A private conversation; users holds the server's participant structs by user id. */
public class Conversation {
    public String id;
    public String title;
    /** the user id of the last poster, a key of users */
    public String author;
    public Date date;
    @SuppressWarnings("rawtypes")
    public Map users;
}
