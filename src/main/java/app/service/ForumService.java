/*
 * Wraps an XML-RPC forum API for the app. Each call builds a ForumApi client for the module's URL,
 * and call(moduleId, ...) puts the module's session token in front of the parameters, opening a
 * guest session first when none exists. Per-module ForumSessionState objects cache the session,
 * user info, account, forum tree and first page of subscribed topics. Methods without a module id
 * use current, the module last passed to getSessionState. Replies are loose maps and arrays that
 * result, forums and topics turn into typed objects, with a false "result" marking a refusal.
 */
package app.service;

import android.content.Intent;
import android.net.Uri;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.XmlRpcException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.api.ForumApi;
import app.core.data.model.ForumSessionState;
import app.core.model.forum.ForumStatistics;
import app.data.forum.ForumInfo;
import app.data.forum.ForumItem;
import app.data.forum.TopicInfo;
import app.model.forum.Conversation;
import app.model.forum.ConversationList;
import app.core.util.ErrorLogger;

/**
 * The forum client: one session state per forum module, and the calls the screens make. The
 * calls without a module id act on the module last asked for.
 */
public class ForumService {

    /** The outcome of an action, with the server's message when it failed. */
    public static class ActionResult extends ForumApi.Result<Object> {
    }

    /** A list that comes whole, in data, or the server's message. */
    public static class ListResult extends ForumApi.Result<Object> {
    }

    public final ApplicationContext appContext;
    /**
     * One state per module id, created lazily by getSessionState and never removed, so
     * saveSessionState writes every module used since start.
     */
    public final Map<Long, ForumSessionState> sessionStates = new HashMap<>();
    /**
     * Set by every getSessionState call, so signIn, setGuestIdentity and hasSession act on
     * whichever module was looked up last; null until the first lookup.
     */
    public ForumSessionState current;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The module's state, made on first use with the forum URL from the module's JsonData. */
    public synchronized ForumSessionState getSessionState(long moduleId) {
        // Synchronized so that two threads asking for a new module share one state. The URL comes
        // from the "Url" key of the module's JsonData, and the saved session is null when none was
        // stored.
        ForumSessionState state = sessionStates.get(moduleId);
        if (state == null) {
            state = new ForumSessionState();
            state.moduleId = moduleId;
            state.url = JsonParser.parseString(appContext.metadata.getModule(moduleId).JsonData)
                    .getAsJsonObject().get("Url").getAsString();
            state.session = appContext.settings.prefs().getString("ForumSession" + moduleId, null);
            sessionStates.put(moduleId, state);
        }
        current = state;
        return state;
    }

    public Object call(ForumSessionState state, String method, Object... params) throws XmlRpcException, MalformedURLException {
        // A new client per call; the parameters go out as given, with no session added.
        return new ForumApi(state.url).call(method, params);
    }

    /** Calls in the module's session, opening one first when there is none. */
    public Object call(long moduleId, String method, Object... params) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        // createSession fills in state.session on this same object, so the token read below is the
        // new one.
        if (state.session == null) {
            createSession(moduleId);
        }
        // The session always leads: call(7, "get_topic", "12", 0, 19) sends [session, "12", 0,
        // 19].
        Object[] all = new Object[params.length + 1];
        all[0] = state.session;
        System.arraycopy(params, 0, all, 1, params.length);
        return call(state, method, all);
    }

    /** Opens a guest session on the server; the calls after it run in that session. */
    public void createSession(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        // Uses the session-free call, so opening a session never recurses into itself.
        state.session = (String) call(state, "new_session");
    }

    /** True while the current module's session is signed in (a guest's session doesn't count). */
    public boolean hasSession() {
        return current != null && current.isSignedIn();
    }

    public ForumApi.Result<ForumStatistics> getStatistics(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        // Passes the stored session as it is, without opening one when it is missing.
        Map<?, ?> reply = (Map<?, ?>) call(state, "get_board_stat", state.session);
        ForumApi.Result<ForumStatistics> result = result(new ForumApi.Result<ForumStatistics>(), reply);
        if (result.success) {
            result.data = new ForumStatistics();
            result.data.totalThreads = (Integer) reply.get("total_threads");
            result.data.totalPosts = (Integer) reply.get("total_posts");
            result.data.totalMembers = (Integer) reply.get("total_members");
            result.data.activeMembers = (Integer) reply.get("active_members");
            result.data.totalOnline = (Integer) reply.get("total_online");
            result.data.guestOnline = (Integer) reply.get("guest_online");
        }
        return result;
    }

    /** A reply struct fails when its "result" is false; "result_text" then says why. */
    public static <R extends ForumApi.Result<?>> R result(R result, Object reply) {
        // A reply that is not a struct counts as success with no message, and so does a struct
        // without a "result" key. Example: {result: false, result_text: "x"} gives success false
        // and message "x".
        Map<?, ?> map = reply instanceof Map ? (Map<?, ?>) reply : new HashMap<>();
        result.success = !Boolean.FALSE.equals(map.get("result"));
        result.message = (String) map.get("result_text");
        return result;
    }

    @SuppressWarnings("unchecked")
    public void loadConfig(long moduleId) throws XmlRpcException, MalformedURLException {
        // Goes through call(moduleId, ...), so a session is opened first if needed.
        getSessionState(moduleId).config = (Map<String, Object>) call(moduleId, "get_config");
    }

    public boolean hasGuestIdentity() {
        return current != null && current.guestName != null;
    }

    public void setGuestIdentity(String name, String signature) {
        // Requires current to have been set by an earlier getSessionState call.
        current.guestName = name;
        current.guestSignature = signature;
    }

    /** Who the session is; a guest goes by the guest name when one is set. */
    @SuppressWarnings("unchecked")
    public void loadUserInfo(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        Map<String, Object> userInfo = (Map<String, Object>) call(moduleId, "get_user_info");
        // An empty user_id marks a guest session; the guest name then replaces the server's
        // user_name.
        if ("".equals(userInfo.get("user_id")) && state.guestName != null) {
            userInfo.put("user_name", state.guestName);
        }
        state.userInfo = userInfo;
    }

    /** Signs the current module's session in; on success the session is that user's. */
    @SuppressWarnings("unchecked")
    public ActionResult signIn(String userName, String password) throws XmlRpcException, MalformedURLException {
        // Null credentials are sent as empty strings.
        Object reply = call(current.moduleId, "login", userName == null ? "" : userName, password == null ? "" : password);
        ActionResult result = result(new ActionResult(), reply);
        if (result.success) {
            // The reply's "user" struct becomes the user info, and the subscription caches of the
            // previous identity are dropped.
            current.userInfo = (Map<String, Object>) ((Map<?, ?>) reply).get("user");
            current.subscribedTopics = null;
            current.subscribedForums = null;
        }
        return result;
    }

    /** A new guest session in place of the old one. */
    public boolean refreshSession(long moduleId) {
        ForumSessionState state = getSessionState(moduleId);
        // Cleared first, so nothing from the old identity survives either outcome.
        state.account = null;
        state.subscribedTopics = null;
        state.subscribedForums = null;
        try {
            createSession(moduleId);
            loadUserInfo(moduleId);
            return true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // On failure, session and user info are both null, so the next call(moduleId, ...)
            // opens a fresh session.
            state.session = null;
            state.userInfo = null;
            return false;
        }
    }

    /** Keeps each module's session for the next start. */
    public synchronized void saveSessionState() {
        for (ForumSessionState state : sessionStates.values()) {
            // apply writes in the background; a null session removes the saved key.
            appContext.settings.prefs().edit().putString("ForumSession" + state.moduleId, state.session).apply();
        }
    }

    /** The signed-in user's account; a guest has none. */
    public void loadAccount(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        loadUserInfo(moduleId);
        // A guest keeps whatever account the state already held. Only a signed-in user gets a new
        // one, built from the user info just loaded.
        if (state.isSignedIn()) {
            ForumSessionState.Account account = new ForumSessionState.Account();
            account.userId = (String) state.userInfo.get("user_id");
            account.userName = (String) state.userInfo.get("user_name");
            account.avatarUrl = (String) state.userInfo.get("avatar_url");
            state.account = account;
        }
    }

    public ActionResult signUp(long moduleId, String userName, String password, String email) throws XmlRpcException, MalformedURLException {
        return result(new ActionResult(), call(moduleId, "sign_up", userName, password, email));
    }

    /** A page of the signed-in user's conversations, newest first. */
    @SuppressWarnings("rawtypes")
    public ForumApi.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException, MalformedURLException {
        // Paging is by inclusive index range: page 2 of size 20 asks for items 40 to 59.
        Object reply = call(moduleId, "get_conversations", page * pageSize, (page + 1) * pageSize - 1);
        ForumApi.Result<ConversationList> result = result(new ForumApi.Result<ConversationList>(), reply);
        if (result.success) {
            result.data = new ConversationList();
            result.data.conversations = new ArrayList<>();
            for (Object o : (Object[]) ((Map<?, ?>) reply).get("list")) {
                Map<?, ?> m = (Map<?, ?>) o;
                Conversation conversation = new Conversation();
                conversation.id = (String) m.get("conv_id");
                conversation.title = (String) m.get("conv_subject");
                conversation.author = (String) m.get("last_user_id");
                // Values are cast as they come: ids and titles as strings, the time as a Date.
                conversation.date = (Date) m.get("last_conv_time");
                conversation.users = (Map) m.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /** Starts a conversation with the users named, comma separated. */
    public ActionResult newConversation(long moduleId, String userNames, String subject, String body) throws XmlRpcException, MalformedURLException {
        return result(new ActionResult(), call(moduleId, "new_conversation", userNames, subject, body));
    }

    /** The lines of a list the server sends: the inbox ("get_inbox") or the members online ("get_online_users"). */
    public ForumApi.Result<List<String>> getLines(long moduleId, String method) throws XmlRpcException, MalformedURLException {
        Object reply = call(moduleId, method);
        ForumApi.Result<List<String>> result = result(new ForumApi.Result<List<String>>(), reply);
        if (result.success) {
            result.data = new ArrayList<>();
            // Every element of "list" must be a string.
            for (Object line : (Object[]) ((Map<?, ?>) reply).get("list")) {
                result.data.add((String) line);
            }
        }
        return result;
    }

    public String buildConversationUrl(long moduleId, String conversationId) {
        // The id is joined to the stored URL with no separator added beyond "conversation/".
        return getSessionState(moduleId).url + "conversation/" + conversationId;
    }

    public ForumInfo getForum(long moduleId, String forumId) throws XmlRpcException, MalformedURLException {
        // A linear scan of the cached tree; null when no forum has that id.
        for (ForumInfo forum : loadForums(moduleId)) {
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    /** The whole forum tree, loaded once per session state. */
    public List<ForumInfo> loadForums(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        // Cached after the first fetch for the life of the state. A refused reply leaves it null,
        // so the next call asks again.
        if (state.forums == null) {
            state.forums = forums(call(moduleId, "get_forum"));
        }
        return state.forums;
    }

    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException, MalformedURLException {
        // mode is passed to the server unchanged after the range.
        return topics(call(moduleId, "get_topic", forumId, page * pageSize, (page + 1) * pageSize - 1, mode));
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        // Only page 0 is cached. Callers get a copy, so changing the returned list never touches
        // the cache, and a refused first page (null) is not cached.
        if (page == 0 && state.subscribedTopics != null) {
            return new ArrayList<>(state.subscribedTopics);
        }
        List<TopicInfo> topics = topics(call(moduleId, "get_subscribed_topic", page * pageSize, (page + 1) * pageSize - 1));
        if (page == 0 && topics != null) {
            state.subscribedTopics = new ArrayList<>(topics);
        }
        return topics;
    }

    public void refreshSubscribedForums(long moduleId) throws XmlRpcException, MalformedURLException {
        // Stores a null list when the server refuses.
        getSessionState(moduleId).subscribedForums = forums(call(moduleId, "get_subscribed_forum"));
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        // Null until refreshSubscribedForums has run, and again after sign-in, a session refresh
        // or any subscription change.
        return getSessionState(moduleId).subscribedForums;
    }

    public void clearSubscriptionCache(long moduleId) {
        ForumSessionState state = getSessionState(moduleId);
        state.subscribedTopics = null;
        state.subscribedForums = null;
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException, MalformedURLException {
        // A null name or id is sent as an empty string.
        return topics(call(moduleId, "get_participated_topic", page * pageSize, (page + 1) * pageSize - 1, userName == null ? "" : userName, userId == null ? "" : userId));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException, MalformedURLException {
        return topics(call(moduleId, "get_unread_topic", page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<TopicInfo> getLatestTopics(long moduleId, int page, int pageSize) throws XmlRpcException, MalformedURLException {
        return topics(call(moduleId, "get_latest_topic", page * pageSize, (page + 1) * pageSize - 1));
    }

    public ListResult getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException, MalformedURLException {
        // Unlike the paged lists, these return the success flag and message together with the
        // topics.
        return listResult(call(moduleId, "get_user_topic", userName == null ? "" : userName, userId == null ? "" : userId));
    }

    public ListResult getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException, MalformedURLException {
        return listResult(call(moduleId, "get_user_reply_post", userName == null ? "" : userName, userId == null ? "" : userId));
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException, MalformedURLException {
        return topics(call(moduleId, "search_topic", query, page * pageSize, (page + 1) * pageSize - 1));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException, MalformedURLException {
        // The caches are dropped before the call, so they reload even when the server refuses.
        clearSubscriptionCache(moduleId);
        return result(new ActionResult(), call(moduleId, "subscribe_topic", topicId));
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException, MalformedURLException {
        clearSubscriptionCache(moduleId);
        return result(new ActionResult(), call(moduleId, "unsubscribe_topic", topicId));
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws XmlRpcException, MalformedURLException {
        return result(new ActionResult(), call(moduleId, "new_topic", forumId, subject, body));
    }

    /** The topic's page on the forum's site; announcements have pages of their own. */
    public static String buildTopicUrl(ForumSessionState state, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Example: the title "Hello, World!" becomes "hello, world!", then "hello-world-", and
        // finally "hello-world". Runs of other characters collapse to one dash, and dashes at
        // either end are trimmed.
        String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // Topic 42 of forum 3 with that title yields url + "topic/42/hello-world?f=3".
        return state.url + (isAnnouncement ? "announcement/" : "topic/") + topicId + "/" + slug + "?f=" + forumId;
    }

    /** Opens the page of the topic just picked (appContext.forumState.selectedItem) in the browser. */
    public Intent topicIntent(long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from the selected item, not from topicId, so the
        // selection must be that same topic and must not be null.
        ForumItem item = appContext.forumState.selectedItem;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(buildTopicUrl(getSessionState(moduleId), topicId, item.title, forumId, item.isAnnouncement)));
    }

    /** The forums of a list reply, or null when the server refused (a struct instead of a list). */
    public static List<ForumInfo> forums(Object reply) {
        if (reply instanceof Map) {
            return null;
        }
        List<ForumInfo> forums = new ArrayList<>();
        for (Object o : (Object[]) reply) {
            Map<?, ?> m = (Map<?, ?>) o;
            ForumInfo forum = new ForumInfo();
            forum.id = (String) m.get("forum_id");
            forum.parentId = (String) m.get("parent_id");
            forum.name = (String) m.get("forum_name");
            forum.description = (String) m.get("description");
            forum.url = (String) m.get("url");
            // Flags absent from a struct read as false.
            forum.isCategory = Boolean.TRUE.equals(m.get("is_category"));
            forum.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    /** The topics of a list reply, or null when the server refused. */
    public static List<TopicInfo> topics(Object reply) {
        Map<?, ?> map = (Map<?, ?>) reply;
        // Unlike forums, the reply here is always treated as a struct, and only an explicit false
        // result means refusal.
        if (Boolean.FALSE.equals(map.get("result"))) {
            return null;
        }
        List<TopicInfo> topics = new ArrayList<>();
        for (Object o : (Object[]) map.get("topics")) {
            Map<?, ?> m = (Map<?, ?>) o;
            TopicInfo topic = new TopicInfo();
            topic.forumId = (String) m.get("forum_id");
            topic.topicId = (String) m.get("topic_id");
            topic.title = (String) m.get("topic_title");
            topic.authorName = (String) m.get("topic_author_name");
            topic.shortContent = (String) m.get("short_content");
            // Counts are cast to Integer and times to Date.
            topic.replyCount = (Integer) m.get("reply_number");
            topic.viewCount = (Integer) m.get("view_number");
            topic.postTime = (Date) m.get("post_time");
            topic.lastReplyTime = (Date) m.get("last_reply_time");
            topic.isSubscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            topic.isClosed = Boolean.TRUE.equals(m.get("is_closed"));
            topic.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            topics.add(topic);
        }
        return topics;
    }

    public static ListResult listResult(Object reply) {
        ListResult result = result(new ListResult(), reply);
        // data holds the topics, or null when result is false, so success and data agree.
        result.data = topics(reply);
        return result;
    }
}
