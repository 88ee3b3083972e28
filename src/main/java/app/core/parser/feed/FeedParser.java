/*
 * Fetches a feed's link with conditional request headers, then reads the XML with a pull parser.
 * Each item element becomes a small Node tree, and each tree is mapped to a FeedItem by trying the
 * element names that several formats use. parse is the entry point. It replaces the feed's items
 * and stores the new validators only after the whole document has been read, so any failure leaves
 * the feed as it was. read, toFeedItem, setEnclosure and date are static helpers that keep no
 * state of their own.
 */
package app.core.parser.feed;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed's link over HTTP, with the validators of its last fetch, and reads each item
 * element into a FeedItem. The formats differ in the root and item element names.
 */
public abstract class FeedParser {

    /**
     * Tried in this order, and the first pattern that parses wins. The bare date pattern must stay
     * last, because parse accepts a matching prefix and would read any ISO timestamp as midnight
     * of its day.
     */
    public static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    /** An element with its attributes, text and child elements. */
    public static class Node {
        public final Map<String, String> attributes = new HashMap<>();
        public final List<Node> children = new ArrayList<>();
        public final StringBuilder text = new StringBuilder();
        public String name;

        /**
         * Name order beats document order: child("author", "creator") returns an author element
         * even when a creator comes before it.
         */
        public Node child(String... names) {
            for (String name : names) {
                for (Node child : children) {
                    if (child.name.equals(name)) {
                        return child;
                    }
                }
            }
            return null;
        }

        /** The text of the first child of these names that has any. */
        public String text(String... names) {
            for (String name : names) {
                for (Node child : children) {
                    // Blank children are skipped, so text("guid", "id") falls through to id when
                    // guid is empty, and returns null when every candidate is blank.
                    if (child.name.equals(name) && child.text.toString().trim().length() > 0) {
                        return child.text.toString().trim();
                    }
                }
            }
            return null;
        }
    }

    public final ApplicationContext appContext;
    public final String rootName;
    public final String itemName;

    protected FeedParser(ApplicationContext appContext, String rootName, String itemName) {
        this.appContext = appContext;
        this.rootName = rootName;
        this.itemName = itemName;
    }

    public FeedParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            // A link that does not open an HTTP connection fails this cast, and the catch below
            // reports that as Failed.
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // These validators come from the last successful parse; with them the server may
            // answer 304 instead of sending the body.
            if (feed.getETag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getETag());
            }
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // NoChange leaves the feed untouched, items and validators alike.
                return new FeedParseResult(FeedParseResult.Status.NoChange, feed);
            }
            // Any status other than 200 counts as Failed, including another 2xx such as 204.
            if (code != HttpURLConnection.HTTP_OK) {
                return new FeedParseResult(FeedParseResult.Status.Failed, feed);
            }
            List<FeedItem> items = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces processed, getName returns local names. So dc:creator,
                // media:thumbnail and content:encoded match as creator, thumbnail and encoded, and
                // rdf:RDF matches RDF.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the byte order.
                parser.setInput(in, null);
                // nextTag skips the declaration and whitespace to the first element. A different
                // root, such as rss given to AtomParser, is reported as Failed.
                if (parser.nextTag() != XmlPullParser.START_TAG || !rootName.equals(parser.getName())) {
                    return new FeedParseResult(FeedParseResult.Status.Failed, feed);
                }
                // Scans the whole document, so item elements are found at any depth, such as
                // inside channel. read consumes each item through its end tag, so elements nested
                // in an item are not seen again by this loop.
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && itemName.equals(parser.getName())) {
                        items.add(toFeedItem(read(parser)));
                    }
                }
            }
            // Items are replaced only here, after the whole stream has parsed, so a parse error
            // keeps the old items.
            feed.getFeedItems().clear();
            feed.getFeedItems().addAll(items);
            // A header the server did not send sets that validator to null, which makes the next
            // fetch unconditional.
            feed.setETag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            return new FeedParseResult(FeedParseResult.Status.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new FeedParseResult(FeedParseResult.Status.Failed, feed);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Called with the parser on a START_TAG, it builds that element recursively. It returns with
     * the parser on the element's matching END_TAG. Text from every text event is concatenated,
     * including whitespace between child elements, which callers trim. Attribute names are local
     * names, so rdf:about is stored as about.
     */
    public static Node read(XmlPullParser parser) throws Exception {
        Node node = new Node();
        node.name = parser.getName();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // Nested start tags are consumed with their own end tags by the recursive call, so the
        // first END_TAG seen here closes this element.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                node.children.add(read(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                node.text.append(parser.getText());
            }
        }
        return node;
    }

    /**
     * Each field takes the first named child that has text, so the order of names sets precedence.
     * Full content (encoded, content) beats description and summary, and guid beats id. The about
     * attribute is the fallback for RDF items.
     */
    public static FeedItem toFeedItem(Node node) {
        FeedItem item = new FeedItem();
        item.setTitle(node.text("title"));
        item.setGuid(node.text("guid", "id"));
        if (item.getGuid() == null) {
            item.setGuid(node.attributes.get("about"));
        }
        // A media:content element also has the local name content, but it carries no text, so it
        // never displaces the description.
        item.setDescription(node.text("encoded", "content", "description", "summary"));
        // A date in none of the known formats leaves pubDate null.
        item.setPubDate(date(node.text("pubDate", "published", "updated", "date")));
        Node author = node.child("author", "creator");
        if (author != null) {
            // An Atom author holds a name child; RSS and Dublin Core give the name as the
            // element's own text.
            item.setAuthor(author.child("name") != null ? author.text("name") : author.text.toString().trim());
        }
        for (Node child : node.children) {
            // url serves enclosure and media elements, and href serves Atom links; url wins when
            // an element has both.
            String url = child.attributes.containsKey("url") ? child.attributes.get("url") : child.attributes.get("href");
            String type = child.attributes.get("type");
            if (child.name.equals("link")) {
                // An RSS link carries its address as text, so it has neither attribute.
                if (url == null) {
                    item.setLink(child.text.toString().trim());
                } else if ("enclosure".equals(child.attributes.get("rel"))) {
                    setEnclosure(item, url, type, child.attributes.get("length"));
                } else if (item.getLink() == null) {
                    item.setLink(url);
                }
            } else if (child.name.equals("enclosure") && url != null) {
                setEnclosure(item, url, type, child.attributes.get("length"));
            } else if ((child.name.equals("thumbnail") || (child.name.equals("content") && type != null && type.startsWith("image/")))
                    && url != null && item.getThumbnailLink() == null) {
                item.setThumbnailLink(url);
            }
        }
        return item;
    }

    /**
     * An image enclosure only fills an empty thumbnail and never becomes the enclosure. Any other
     * enclosure overwrites all three enclosure fields, so the last one wins. A length of "1024" is
     * stored as 1024, and an empty or missing length as null.
     */
    public static void setEnclosure(FeedItem item, String url, String type, String length) {
        if (type != null && type.startsWith("image/")) {
            if (item.getThumbnailLink() == null) {
                item.setThumbnailLink(url);
            }
            return;
        }
        item.setEnclosureLink(url);
        item.setEnclosureType(type);
        item.setEnclosureLength(length == null || length.isEmpty() ? null : Long.valueOf(length.trim()));
    }

    /**
     * A fresh SimpleDateFormat per try means this static method shares no formatter state between
     * threads. Locale.US makes English day and month names parse under any device locale.
     */
    public static Date date(String text) {
        if (text == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (Exception ignored) {
                // try the next format
            }
        }
        return null;
    }
}
