/*
 * A plain holder for one feed row plus parse-time data. The id, module, guid, title, links and
 * HTTP validators mirror the Feed table's columns. feedType and feedItems exist only in memory and
 * are never written by DatabaseHelper.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

/** A feed of a module, with the HTTP validators of its last fetch and, after a parse, its items. */
public class Feed {

    /**
     * The syndication format a parse found; kept in memory only.
     */
    public enum FeedTypeEnum {RSS, ATOM, RDF}

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    /**
     * The ETag and Last-Modified values from the last response, stored through
     * updateFeedValidators.
     */
    private String eTag;
    private String lastModified;
    /**
     * Starts empty and has no setter; getFeedItems returns this same list, so callers add to it
     * directly.
     */
    private List<FeedItem> feedItems = new ArrayList<>();

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }
}
