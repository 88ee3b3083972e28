package app.core.parser.feed;

import com.appyet.context.ApplicationContext;

/** Reads RSS 2.0 feeds: <rss> with <item> elements. */
public class RssParser extends FeedParser {

    public RssParser(ApplicationContext appContext) {
        super(appContext, "rss", "item");
    }
}
