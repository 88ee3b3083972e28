/*
 * The SQLite layer behind the article lists, sync and clean-up. Three tables hold modules, their
 * feeds and their articles, and the first open fills the first two from metadata. listFeedItems is
 * the single path for lists: it joins items to feeds and active modules, drops deleted rows,
 * applies hide-read and sort settings, and pages with LIMIT and OFFSET. The other getters only
 * supply a WHERE fragment and its arguments. Cursors are turned into Feed, FeedItem and Module
 * objects, and every reader closes its cursor in a finally block. Writes are flag updates, so
 * deleting is reversible until cleanup removes rows for good.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.json.FeedGroupData;

/**
 * The app's SQLite store of modules, feeds and articles. Article lists leave out deleted items
 * and those of inactive modules, and follow the hide-read and sort settings.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Indexed by the sort-order setting: 0 is newest first, 1 oldest first. FeedItemId breaks ties
     * so paging stays stable when dates are equal; in SQLite NULL dates sort last in the first
     * order and first in the second.
     */
    public static final String[] SORT_ORDERS = {"i.PubDate DESC, i.FeedItemId DESC", "i.PubDate ASC, i.FeedItemId ASC"};

    public final ApplicationContext appContext;

    /**
     * The file app.db at version 1; onCreate runs only when that file does not yet exist.
     */
    public DatabaseHelper(ApplicationContext appContext) {
        super(appContext, "app.db", null, 1);
        this.appContext = appContext;
    }

    /**
     * Creates the schema on first open. Module and Feed keep the ids given by metadata. FeedItem
     * uses AUTOINCREMENT, so the id of a deleted row is never handed out again. The IsRead, IsStar
     * and IsDeleted flags default to 0, and IsActive defaults to 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, JsonData TEXT, Layout TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, ETag TEXT, LastModified TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER,"
                + " ThumbnailLink TEXT, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // At first start the modules and feeds of metadata.json become rows under their own ids.
        for (MetadataModule module : appContext.metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("JsonData", module.JsonData);
            db.insert("Module", null, values);
        }
        // Feeds are inserted after modules so each ModuleId refers to a row already written; the
        // schema declares no foreign keys to enforce this.
        for (MetadataModuleFeed feed : appContext.metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", feed.Id);
            values.put("ModuleId", feed.ModuleId);
            values.put("Guid", feed.Guid);
            values.put("Title", feed.Title);
            values.put("Link", feed.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Builds a comma-separated list of bind markers for an IN clause: 3 gives "?,?,?", and 0 gives
     * an empty string, so the clause becomes IN (), which SQLite accepts and which matches
     * nothing.
     */
    public static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Turns values into bind arguments in iteration order, for example [5, 9] becomes {"5", "9"};
     * a null element becomes the text "null".
     */
    public static String[] strings(Collection<?> values) {
        String[] args = new String[values.size()];
        int i = 0;
        for (Object value : values) {
            args[i++] = String.valueOf(value);
        }
        return args;
    }

    /** The articles that meet the condition, under the list rules, one page of them. */
    public List<FeedItem> listFeedItems(String where, String[] args, long limit, long offset) {
        // Settings must be loaded before isHideRead and getSortOrder are read below.
        appContext.settings.ensureLoaded();
        String sql = "SELECT i.* FROM FeedItem i JOIN Feed f ON f.FeedId = i.FeedId JOIN Module m ON m.ModuleId = f.ModuleId"
                + " WHERE i.IsDeleted = 0 AND m.IsActive = 1" + (appContext.settings.isHideRead() ? " AND i.IsRead = 0" : "")
                + " AND (" + where + ") ORDER BY " + SORT_ORDERS[appContext.settings.getSortOrder()] + " LIMIT ? OFFSET ?";
        // Arrays.asList is fixed-size, so the arguments are copied into an ArrayList before limit
        // and offset are added; a null args array starts from an empty list.
        List<String> all = new ArrayList<>(args == null ? new ArrayList<String>() : java.util.Arrays.asList(args));
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        return readFeedItems(getReadableDatabase().rawQuery(sql, all.toArray(new String[0])));
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        return listFeedItems("f.ModuleId = ?", new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped as %term%, so "java" matches any title or description that contains
        // it; SQLite's LIKE ignores case for ASCII letters.
        String like = "%" + term + "%";
        return listFeedItems("i.Title LIKE ? OR i.Description LIKE ?", new String[]{like, like}, limit, offset);
    }

    /** The given condition, among the given item ids only. */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        // The id list supplies the only bind arguments, so where must not contain ? markers of its
        // own. ids {4, 8} turn it into "(where) AND i.FeedItemId IN (?,?)".
        return listFeedItems("(" + where + ") AND i.FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids), limit, offset);
    }

    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroupData feedGroup, long limit, long offset) {
        return listFeedItems("i.FeedId IN (" + placeholders(feedGroup.feedIds.size()) + ")", strings(feedGroup.feedIds), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // An always-true condition, so only the list rules and paging apply.
        return listFeedItems("1 = 1", null, limit, offset);
    }

    /** The articles a FeedQuery's SQL selects, under the list rules. */
    public List<FeedItem> queryFeedItems(String query, long limit, long offset) {
        // query must select a column named FeedItemId and take no bind arguments, since null is
        // passed. Wrapping it as a subquery lets it select other columns too.
        return listFeedItems("i.FeedItemId IN (SELECT FeedItemId FROM (" + query + "))", null, limit, offset);
    }

    /**
     * All feeds are loaded into a map once, so each row gets its Feed without one query per row;
     * an item whose feed is missing gets a null feed. The finally block closes the cursor even if
     * reading fails.
     */
    public List<FeedItem> readFeedItems(Cursor cursor) {
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(cursor.getLong(cursor.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(cursor.getLong(cursor.getColumnIndexOrThrow("FeedId"))));
                item.setGuid(string(cursor, "Guid"));
                item.setTitle(string(cursor, "Title"));
                item.setLink(string(cursor, "Link"));
                item.setDescription(string(cursor, "Description"));
                item.setAuthor(string(cursor, "Author"));
                Long pubDate = number(cursor, "PubDate");
                // PubDate is stored as epoch milliseconds, as insertFeedItem writes it with
                // getTime().
                item.setPubDate(pubDate == null ? null : new Date(pubDate));
                item.setThumbnailLink(string(cursor, "ThumbnailLink"));
                item.setEnclosureLink(string(cursor, "EnclosureLink"));
                item.setEnclosureType(string(cursor, "EnclosureType"));
                item.setEnclosureLength(number(cursor, "EnclosureLength"));
                Long duration = number(cursor, "EnclosureDuration");
                item.setEnclosureDuration(duration == null ? null : duration.intValue());
                Long position = number(cursor, "EnclosureCurrentPosition");
                item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
                // The flag columns are NOT NULL with default 0, so the unboxed comparison always
                // has a value.
                item.setIsRead(number(cursor, "IsRead") == 1);
                item.setIsStar(number(cursor, "IsStar") == 1);
                item.setIsDeleted(number(cursor, "IsDeleted") == 1);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public static String string(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the result has no such column.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static Long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Checks isNull first, because getLong would turn a SQL NULL into 0.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /** Fresh copies of the given items, deleted ones too; header and placeholder rows (null) are passed over. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Negative ids are left out as well as nulls, so only stored rows are looked up.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(item.getFeedItemId());
            }
        }
        // This bypasses listFeedItems, so deleted, read and inactive-module rows come back too.
        // With no ORDER BY, the order of the result is not tied to the order of the input list.
        return readFeedItems(getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids)));
    }

    /**
     * Stores the boolean as 1 or 0; with a null where, SQLiteDatabase.update changes every row.
     */
    public void setItemFlag(String column, boolean value, String where, String[] args) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        getWritableDatabase().update("FeedItem", values, where, args);
    }

    /** Marks read what the module lists: its own feeds' items, and for a FeedGroup its group's feeds'. */
    public void markModuleRead(Long moduleId) {
        // The module's own feeds are marked first. A FeedGroup owns no feeds of its own, so the
        // second update covers the feeds listed in its JSON.
        setItemFlag("IsRead", true, "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)});
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            FeedGroupData group = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            setItemFlag("IsRead", true, "FeedId IN (" + placeholders(group.feedIds.size()) + ")", strings(group.feedIds));
        }
    }

    public void markReadByQuery(String query) {
        // Same contract as queryFeedItems: the query must select FeedItemId and take no arguments.
        setItemFlag("IsRead", true, "FeedItemId IN (SELECT FeedItemId FROM (" + query + "))", null);
    }

    public void markRead(List<FeedItem> items) {
        // Issues one update per item, without a shared transaction; null rows and rows without an
        // id are skipped.
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) {
                updateRead(item, true);
            }
        }
    }

    public void updateRead(FeedItem item, boolean isRead) {
        setItemFlag("IsRead", isRead, "FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())});
    }

    public void updateStar(Long feedItemId, boolean isStar) {
        setItemFlag("IsStar", isStar, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        ContentValues values = new ContentValues();
        // A null position writes SQL NULL and clears the saved position.
        values.put("EnclosureCurrentPosition", position);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /** Sets the deleted flag: true deletes, false restores (the undo). */
    public int deleteFeedItem(FeedItem item, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put("IsDeleted", deleted ? 1 : 0);
        // Returns the number of rows changed: 1 when the id exists, otherwise 0.
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())});
    }

    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int count = 0;
        // getWritableDatabase returns the same connection inside deleteFeedItem, so every update
        // joins this transaction: either all flags change or none do, and count is the rows
        // actually changed.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                count += deleteFeedItem(item, deleted);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * An inactive module's items disappear from the lists and from sync, and cleanup later removes
     * them.
     */
    public void setModuleActive(Long moduleId, boolean isActive) {
        ContentValues values = new ContentValues();
        values.put("IsActive", isActive ? 1 : 0);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Removes for good the deleted items and those of inactive modules. */
    public void cleanup() {
        // Hard delete: flagged items can no longer be restored with deleteFeedItem(item, false)
        // after this runs.
        getWritableDatabase().delete("FeedItem", "IsDeleted = 1 OR FeedId IN (SELECT FeedId FROM Feed JOIN Module ON Module.ModuleId = Feed.ModuleId WHERE Module.IsActive = 0)", null);
    }

    public List<Module> getModules() {
        return readModules(getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null));
    }

    public Module getModule(Long moduleId) {
        // null when no row has that id.
        List<Module> modules = readModules(getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)}));
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Module> readModules(Cursor cursor) {
        List<Module> modules = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Module module = new Module();
                module.setModuleId(number(cursor, "ModuleId"));
                module.setGuid(string(cursor, "Guid"));
                module.setName(string(cursor, "Name"));
                module.setType(string(cursor, "Type"));
                module.setJsonData(string(cursor, "JsonData"));
                module.setLayout(string(cursor, "Layout"));
                module.setIsActive(number(cursor, "IsActive") == 1);
                modules.add(module);
            }
        } finally {
            cursor.close();
        }
        return modules;
    }

    public List<Feed> getFeeds() {
        // All feeds, whatever their module's state; readFeedItems and getSyncFeeds filter as they
        // need.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null);
        List<Feed> feeds = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(number(cursor, "FeedId"));
                feed.setModuleId(number(cursor, "ModuleId"));
                feed.setGuid(string(cursor, "Guid"));
                feed.setTitle(string(cursor, "Title"));
                feed.setLink(string(cursor, "Link"));
                feed.setImageLink(string(cursor, "ImageLink"));
                feed.setETag(string(cursor, "ETag"));
                feed.setLastModified(string(cursor, "LastModified"));
                feeds.add(feed);
            }
        } finally {
            cursor.close();
        }
        return feeds;
    }

    /** The feeds that a sync of all (moduleId null) or of one module fetches: those of active modules. */
    public List<Feed> getSyncFeeds(Long moduleId) {
        List<Feed> feeds = new ArrayList<>();
        for (Feed feed : getFeeds()) {
            // One module lookup per feed. A feed whose module row is missing is skipped. For
            // moduleId 3, only feeds of module 3 are kept, and only while it is active.
            Module module = getModule(feed.getModuleId());
            if (module != null && module.getIsActive() && (moduleId == null || moduleId.equals(feed.getModuleId()))) {
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * Saves the ETag and Last-Modified values from the last fetch, so the next request can ask the
     * server whether the feed changed.
     */
    public void updateFeedValidators(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("ETag", feed.getETag());
        values.put("LastModified", feed.getLastModified());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /** Stores the item unless its feed holds one with the same guid (or link, without a guid); true when stored. */
    public boolean insertFeedItem(FeedItem item) {
        // Duplicates are detected by guid when the item has one, otherwise by link, within the
        // same feed only. The same guid in two feeds is stored twice.
        String key = item.getGuid() != null ? "Guid" : "Link";
        String value = item.getGuid() != null ? item.getGuid() : item.getLink();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT 1 FROM FeedItem WHERE FeedId = ? AND " + key + " = ?", new String[]{String.valueOf(item.getFeed().getFeedId()), value});
        try {
            if (cursor.moveToNext()) {
                return false;
            }
        } finally {
            cursor.close();
        }
        // IsRead, IsStar, IsDeleted and EnclosureCurrentPosition are not written, so a new row
        // takes the column defaults.
        ContentValues values = new ContentValues();
        values.put("FeedId", item.getFeed().getFeedId());
        values.put("Guid", item.getGuid());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Description", item.getDescription());
        values.put("Author", item.getAuthor());
        values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        values.put("ThumbnailLink", item.getThumbnailLink());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        values.put("EnclosureLength", item.getEnclosureLength());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        // The new row id is written back into the item; SQLiteDatabase.insert returns -1 on
        // failure, and that value is stored as the id.
        item.setFeedItemId(db.insert("FeedItem", null, values));
        return true;
    }
}
