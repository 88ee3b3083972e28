/*
 * Adds no logic; FeedParser does all the work, given which root and item names to expect.
 */
package app.core.parser.feed;

import com.appyet.context.ApplicationContext;

/** Reads Atom feeds: <feed> with <entry> elements. */
public class AtomParser extends FeedParser {

    public AtomParser(ApplicationContext appContext) {
        super(appContext, "feed", "entry");
    }
}
