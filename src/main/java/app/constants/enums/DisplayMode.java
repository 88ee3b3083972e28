/*
 * Names the eight kinds of topic list a forum screen can show.
 */
package app.constants.enums;

/** What a topic list shows. */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
