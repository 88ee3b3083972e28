/*
 * Runs the three feed parsers under Robolectric against a local test server that serves files from
 * the stubs folder. It checks the fields each parser fills and that each one fails on the other
 * formats, on a page, on a missing file and on a stopped server. It also checks that a second
 * fetch of an unchanged feed reports NoChange. A fresh server starts before each test and stops
 * after it, and expected links are built from its base address just as the feed links are.
 */
package app.core.parser.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    FeedServer server;
    ApplicationContext appContext;

    @Before
    public void serve() throws Exception {
        server = new FeedServer(0, "stubs/feed-server/files").start();
        // Relies on Robolectric creating the app's own Application class, which the parsers take.
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
    }

    Feed feed(String path) {
        Feed feed = new Feed();
        // Only the link is set; every other field of the Feed keeps its default, and the parsers
        // succeed with that.
        feed.setLink(server.base + path);
        return feed;
    }

    @Test
    public void rssParserReadsItemsAndEnclosures() {
        FeedParseResult result = new RssParser(appContext).parse(feed("/rss.xml"));
        assertEquals(FeedParseResult.Status.Success, result.getStatus());
        assertEquals(3, result.getFeed().getFeedItems().size());
        FeedItem first = result.getFeed().getFeedItems().get(0);
        assertEquals("Infosys drive on Monday", first.getTitle());
        assertEquals(server.base + "/news/1", first.getLink());
        assertEquals("news-1", first.getGuid());
        assertEquals("Placement cell", first.getAuthor());
        assertEquals(new Date(1796634000000L), first.getPubDate());
        // The parser keeps the description's HTML as written.
        assertEquals("<p><img src=\"" + server.base + "/img/1.png\"/>The drive starts at nine.</p>", first.getDescription());
        // An item without an enclosure has no media URL.
        assertNull(first.getMediaUrl());

        FeedItem episode = new RssParser(appContext).parse(feed("/podcast.xml")).getFeed().getFeedItems().get(0);
        assertEquals(server.base + "/media.mp3", episode.getEnclosureLink());
        assertEquals("audio/mpeg", episode.getEnclosureType());
        assertEquals(Long.valueOf(16384), episode.getEnclosureLength());
        // getMediaUrl is the enclosure link itself, whatever its type.
        assertEquals(server.base + "/media.mp3", episode.getMediaUrl());
        // This thumbnail comes from the parser alone, since SyncManager.prepareFeedItem isn't run
        // in these tests.
        assertEquals(server.base + "/img/talk1.png", episode.getThumbnailLink());
    }

    @Test
    public void atomParserReadsEntries() {
        FeedParseResult result = new AtomParser(appContext).parse(feed("/atom.xml"));
        assertEquals(FeedParseResult.Status.Success, result.getStatus());
        FeedItem first = result.getFeed().getFeedItems().get(0);
        // The second entry is checked as well, so values are shown to be read per entry rather
        // than carried over from the first.
        FeedItem second = result.getFeed().getFeedItems().get(1);
        assertEquals("Answering the salary question", first.getTitle());
        assertEquals(server.base + "/tips/salary", first.getLink());
        assertEquals("urn:tips:salary", first.getGuid());
        assertEquals("Asha", first.getAuthor());
        assertEquals("Know the range before you go.", first.getDescription());
        assertEquals(new Date(1796454000000L), first.getPubDate());
        assertEquals(server.base + "/tips/gd", second.getLink());
        assertEquals("Listen first, then speak.", second.getDescription());
        assertEquals(new Date(1796904000000L), second.getPubDate());
    }

    @Test
    public void rdfParserReadsItems() {
        FeedParseResult result = new RdfParser(appContext).parse(feed("/rdf.xml"));
        assertEquals(FeedParseResult.Status.Success, result.getStatus());
        assertEquals(2, result.getFeed().getFeedItems().size());
        FeedItem first = result.getFeed().getFeedItems().get(0);
        assertEquals("2019 question paper", first.getTitle());
        // For this RDF item the guid is expected to equal its link address.
        assertEquals(server.base + "/papers/2019", first.getGuid());
        assertEquals("Archive", first.getAuthor());
        assertEquals(new Date(1796018400000L), first.getPubDate());
    }

    @Test
    public void eachParserFailsOnAnotherFormatAPageOrNoServer() {
        // syncFeed's fallback chain depends on this: a parser given another format returns Failed
        // instead of a partial success.
        assertEquals(FeedParseResult.Status.Failed, new RssParser(appContext).parse(feed("/atom.xml")).getStatus());
        assertEquals(FeedParseResult.Status.Failed, new AtomParser(appContext).parse(feed("/rdf.xml")).getStatus());
        assertEquals(FeedParseResult.Status.Failed, new RdfParser(appContext).parse(feed("/rss.xml")).getStatus());
        assertEquals(FeedParseResult.Status.Failed, new RssParser(appContext).parse(feed("/page.html")).getStatus());
        // A path the server lacks, and below a stopped server, also give Failed rather than an
        // exception.
        assertEquals(FeedParseResult.Status.Failed, new RssParser(appContext).parse(feed("/missing.xml")).getStatus());
        Feed gone = feed("/rss.xml");
        // The server stops after the Feed is built, so the request has a valid address but nothing
        // answers it.
        server.stop();
        assertEquals(FeedParseResult.Status.Failed, new RssParser(appContext).parse(gone).getStatus());
    }

    @Test
    public void anUnchangedFeedGivesNoChangeWithTheKeptValidators() {
        // The same Feed object is parsed twice, so whatever the first parse kept on it goes with
        // the second request.
        Feed feed = feed("/rss.xml");
        assertEquals(FeedParseResult.Status.Success, new RssParser(appContext).parse(feed).getStatus());
        assertEquals(FeedParseResult.Status.NoChange, new RssParser(appContext).parse(feed).getStatus());
    }
}
