/*
 * Gathers one forum module's state in public fields that callers fill from the server's answers;
 * the methods only read them. isSignedIn needs a non-empty user_id in userInfo. Each feature check
 * is true only when config maps its key to Boolean.TRUE, so a missing config, a missing key, or a
 * non-Boolean value such as "1" all read as off.
 */
package app.core.data.model;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import app.data.forum.ForumInfo;
import app.data.forum.TopicInfo;

/** What the app holds of one forum module: its address, the server session and what it has loaded. */
public class ForumSessionState {

    /** The signed-in user's account. */
    public static class Account {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public long moduleId;
    public String url;
    public String session;
    /** the forum's switches, as get_config answers */
    public Map<String, Object> config;
    /** who the session is: user_id ("" for a guest) and user_name */
    public Map<String, Object> userInfo;
    public List<ForumInfo> forums;
    public List<ForumInfo> subscribedForums;
    /** the first page of subscribed topics, kept until the subscription cache is cleared */
    public List<TopicInfo> subscribedTopics;
    public Account account;
    public String guestName;
    public String guestSignature;

    public boolean isSignedIn() {
        // A guest's empty user_id and a missing one both count as signed out.
        return userInfo != null && !TextUtils.isEmpty((String) userInfo.get("user_id"));
    }

    public boolean flag(String name) {
        // Boolean.TRUE.equals compares without unboxing, so a null value gives false rather than
        // an exception.
        return config != null && Boolean.TRUE.equals(config.get(name));
    }

    public boolean canGuestSearch() {
        return flag("guest_search");
    }

    public boolean supportsUnreadStatus() {
        return flag("unread_status");
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isMessageEnabled() {
        return flag("messages");
    }

    public boolean isConversationEnabled() {
        return flag("conversations");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics");
    }
}
