/*
 * Holds one article as the parsers fill it and the database stores it. That covers its text,
 * links, enclosure, the reader's read, star and delete marks, and a flag that a sync sets. Plain
 * getters and setters carry every stored field. A few public fields beside them hold download and
 * playback state, and compare and applyChange never touch those. compare and applyChange cover the
 * same five fields, so one copy can be checked against another and then brought into line with it.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article of a feed, with its enclosure and the reader's marks. */
public class FeedItem {

    /** None for an item as stored; New for one that a sync has just added. */
    public enum FlagEnum {None, New}

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    private Date pubDate;
    private String thumbnailLink;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Boxed, so an unknown length, duration or position stays null rather than 0; compare treats
     * two nulls as equal.
     */
    private Long enclosureLength;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Every new instance starts as None; SyncManager.prepareFeedItems sets New on each parsed item
     * before it is inserted.
     */
    private FlagEnum flag = FlagEnum.None;

    /** The download's state as last shown (a Download.STATE_*), -1 for none, -2 before the first check. */
    public int DownloadState = -2;
    /**
     * Public and outside the getters; compare and applyChange leave these alone, so copying marks
     * between two copies never moves them.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Long getEnclosureLength() {
        return enclosureLength;
    }

    public void setEnclosureLength(Long enclosureLength) {
        this.enclosureLength = enclosureLength;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public FlagEnum getFlag() {
        return flag;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** The enclosure, of any type, which the downloads take. */
    public String getMediaUrl() {
        // Null when the item has no enclosure. DownloadTracker keys downloads by this string
        // parsed as a Uri, so changing it loses the link to an existing download.
        return enclosureLink;
    }

    /** True when the reader's marks of the other copy of this item are the same as these. */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // Only the five fields that applyChange copies are compared; title, link, text and dates
        // are ignored. Example: both read and unstarred, positions 120 and 120, durations null and
        // null, gives true.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, other.enclosureDuration);
    }

    /** Takes the reader's marks from a fresher copy of this item. */
    public void applyChange(FeedItem other) {
        // Copies exactly the fields compare checks, so compare against the same other returns true
        // afterwards; the boxed values are shared, which is harmless since Integer is immutable.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        enclosureDuration = other.enclosureDuration;
    }
}
