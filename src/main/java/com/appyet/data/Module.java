/*
 * Holds one module as the app stores it: id, guid, name, type, layout and the type's own settings
 * as a JSON string, with plain getters and setters.
 */
package com.appyet.data;

/** A module of the app: a Feed, Media, FeedGroup, FeedQuery or Forum section. */
public class Module {
    /**
     * Boxed: FeedCache.queryFeedItems unboxes it to compare with a long, so a module needs an id
     * before it is queried.
     */
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    /**
     * Kept as raw text; nothing in this class parses it.
     */
    private String jsonData;
    private String layout;
    /**
     * A module is active from construction until setIsActive(false).
     */
    private boolean isActive = true;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
