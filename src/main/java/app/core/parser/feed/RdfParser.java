package app.core.parser.feed;

import com.appyet.context.ApplicationContext;

/** Reads RDF (RSS 1.0) feeds: <RDF> with <item> elements. */
public class RdfParser extends FeedParser {

    public RdfParser(ApplicationContext appContext) {
        super(appContext, "RDF", "item");
    }
}
