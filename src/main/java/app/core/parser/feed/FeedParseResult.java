/*
 * An immutable pair of status and feed, built by FeedParser.parse. The feed is the one passed in,
 * so on Failed or NoChange it still carries its earlier items and validators.
 */
package app.core.parser.feed;

import com.appyet.data.Feed;

/** What a parse gave: the feed with its items, or why there are none. */
public class FeedParseResult {

    /** Failed: not this format, or unreachable; NoChange: the server answered 304 to the kept validators. */
    public enum Status {Success, Failed, NoChange}

    private final Status status;
    private final Feed feed;

    public FeedParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
