/*
 * Stand-in for the forum server, which can't be had here: an XML-RPC server (Apache xmlrpc-server's
 * WebServer) that keeps a forum in memory, seeded from forum.json beside this file, and answers each
 * call from it. Run alone: java forumserver.ForumServer [port] [data file].
 */
package forumserver;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Calls reach answer through a handler mapping that copies the request's parameters into a list
 * and runs each call while holding this server's lock, so the Data loaded once by Gson and the
 * session map change one call at a time. new_session binds a random id to a guest, login rebinds
 * that id to the matching user, and every call but new_session and get_board_stat takes its
 * session id from the first parameter. answerAsUser serves reads and sign-up to guests too, then
 * gives a failure map to any other call unless the session has a user. Topic lists come from
 * select, sorted by descending time string, and page cuts them to an inclusive range, so start 0
 * and end 9 give up to ten topics. Replies are maps with a boolean "result"; only an unknown
 * method throws XmlRpcException.
 */
public class ForumServer {

    public static class User {
        public String id, name, password;
        public boolean online;
        public List<String> subscribed_topics = new ArrayList<>(), subscribed_forums = new ArrayList<>(), read = new ArrayList<>();
    }

    public static class Forum {
        public String id, parent_id = "-1", name, description;
        public boolean is_category;
    }

    public static class Topic {
        public String id, forum_id, title, author_id, kind = "", time, body;
        public int replies, views;
        public boolean closed;
        public List<String> repliers = new ArrayList<>();
    }

    public static class Conversation {
        public String id, subject, last_user_id, time;
        public List<String> participants = new ArrayList<>();
    }

    public static class Message {
        public String to, from, subject, time;
    }

    public static class Data {
        public int guests_online;
        public Map<String, Object> config = new HashMap<>();
        public List<User> users = new ArrayList<>();
        public List<Forum> forums = new ArrayList<>();
        public List<Topic> topics = new ArrayList<>();
        public List<Conversation> conversations = new ArrayList<>();
        public List<Message> messages = new ArrayList<>();
    }

    public final Data data;
    /** session id to the signed-in user's id, or "" for a guest */
    public final Map<String, String> sessions = new HashMap<>();
    public final WebServer webServer;

    public ForumServer(int port, String dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        webServer = new WebServer(port);
        XmlRpcHandlerMapping mapping = name -> (XmlRpcRequest request) -> {
            List<Object> params = new ArrayList<>();
            for (int i = 0; i < request.getParameterCount(); i++) {
                params.add(request.getParameter(i));
            }
            synchronized (this) {
                return answer(request.getMethodName(), params);
            }
        };
        webServer.getXmlRpcServer().setHandlerMapping(mapping);
    }

    public ForumServer start() throws IOException {
        webServer.start();
        return this;
    }

    public void stop() {
        webServer.shutdown();
    }

    public Object answer(String method, List<Object> params) throws XmlRpcException {
        switch (method) {
            case "new_session": {
                String id = UUID.randomUUID().toString();
                sessions.put(id, "");
                return id;
            }
            case "get_board_stat": {
                Set<String> active = new HashSet<>();
                int posts = 0;
                for (Topic topic : data.topics) {
                    posts += 1 + topic.replies;
                    active.add(topic.author_id);
                    active.addAll(topic.repliers);
                }
                int online = 0;
                for (User user : data.users) {
                    if (user.online) {
                        online++;
                    }
                }
                Map<String, Object> stat = new HashMap<>();
                stat.put("total_threads", data.topics.size());
                stat.put("total_posts", posts);
                stat.put("total_members", data.users.size());
                stat.put("active_members", active.size());
                stat.put("total_online", online + data.guests_online);
                stat.put("guest_online", data.guests_online);
                return stat;
            }
            default:
                return answerAsUser(method, params, user(sessions.get(params.get(0))));
        }
    }

    /**
     * The calls made in a session: the session's user (null for a guest, as for a session this
     * server doesn't know) and the call's own parameters.
     */
    public Object answerAsUser(String method, List<Object> params, User user) throws XmlRpcException {
        switch (method) {
            case "get_config":
                return new HashMap<>(data.config);
            case "login": {
                for (User candidate : data.users) {
                    if (candidate.name.equals(params.get(1)) && candidate.password.equals(params.get(2))) {
                        sessions.put((String) params.get(0), candidate.id);
                        Map<String, Object> reply = new HashMap<>();
                        reply.put("result", true);
                        reply.put("user", userInfo(candidate));
                        return reply;
                    }
                }
                return failure("Wrong user name or password");
            }
            case "get_user_info":
                return userInfo(user);
            case "sign_up": {
                if (named((String) params.get(1), null) != null) {
                    return failure("That user name is taken");
                }
                User created = new User();
                created.id = String.valueOf(data.users.size() + 1);
                created.name = (String) params.get(1);
                created.password = (String) params.get(2);
                data.users.add(created);
                return success();
            }
            case "get_online_users": {
                List<Object> names = new ArrayList<>();
                for (User member : data.users) {
                    if (member.online) {
                        names.add(member.name);
                    }
                }
                Map<String, Object> reply = success();
                reply.put("list", names.toArray());
                return reply;
            }
            case "get_forum":
                return forums(data.forums, user);
            case "get_topic":
                return page(select(t -> t.forum_id.equals(params.get(1)) && t.kind.equals(params.get(4))), params, 2, user);
            case "get_latest_topic":
                return page(select(t -> true), params, 1, user);
            case "search_topic": {
                if (user == null && !Boolean.TRUE.equals(data.config.get("guest_search"))) {
                    return failure("Sign in to search");
                }
                String query = ((String) params.get(1)).toLowerCase();
                return page(select(t -> t.title.toLowerCase().contains(query)), params, 2, user);
            }
            case "get_user_topic":
            case "get_user_reply_post": {
                User of = named((String) params.get(1), (String) params.get(2));
                if (of == null) {
                    return failure("No such user");
                }
                boolean started = method.equals("get_user_topic");
                return page(select(t -> started ? t.author_id.equals(of.id) : t.repliers.contains(of.id)), null, 0, user);
            }
            default:
                break;
        }
        if (user == null) {
            return failure("Sign in first");
        }
        switch (method) {
            case "get_subscribed_forum": {
                List<Forum> forums = new ArrayList<>();
                for (Forum forum : data.forums) {
                    if (user.subscribed_forums.contains(forum.id)) {
                        forums.add(forum);
                    }
                }
                return forums(forums, user);
            }
            case "get_subscribed_topic":
                return page(select(t -> user.subscribed_topics.contains(t.id)), params, 1, user);
            case "get_unread_topic":
                return page(select(t -> !user.read.contains(t.id)), params, 1, user);
            case "get_participated_topic": {
                User of = named((String) params.get(3), (String) params.get(4));
                User who = of == null ? user : of;
                return page(select(t -> t.author_id.equals(who.id) || t.repliers.contains(who.id)), params, 1, user);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                user.subscribed_topics.remove((String) params.get(1));
                if (method.equals("subscribe_topic")) {
                    user.subscribed_topics.add((String) params.get(1));
                }
                return success();
            }
            case "get_conversations": {
                List<Conversation> mine = new ArrayList<>();
                for (Conversation conversation : data.conversations) {
                    if (conversation.participants.contains(user.id)) {
                        mine.add(conversation);
                    }
                }
                mine.sort((a, b) -> b.time.compareTo(a.time));
                int start = Math.min((Integer) params.get(1), mine.size());
                int end = Math.min((Integer) params.get(2) + 1, mine.size());
                List<Object> list = new ArrayList<>();
                for (Conversation conversation : mine.subList(start, end)) {
                    Map<String, Object> struct = new HashMap<>();
                    struct.put("conv_id", conversation.id);
                    struct.put("conv_subject", conversation.subject);
                    struct.put("last_user_id", conversation.last_user_id);
                    struct.put("last_conv_time", Date.from(Instant.parse(conversation.time)));
                    Map<String, Object> participants = new HashMap<>();
                    for (String id : conversation.participants) {
                        Map<String, Object> participant = new HashMap<>();
                        participant.put("username", user(id).name.getBytes(StandardCharsets.UTF_8));
                        participant.put("icon_url", "");
                        participants.put(id, participant);
                    }
                    struct.put("participants", participants);
                    list.add(struct);
                }
                Map<String, Object> reply = success();
                reply.put("total", mine.size());
                reply.put("list", list.toArray());
                return reply;
            }
            case "new_conversation": {
                Conversation conversation = new Conversation();
                conversation.id = String.valueOf(data.conversations.size() + 1);
                conversation.subject = (String) params.get(2);
                conversation.last_user_id = user.id;
                conversation.time = Instant.now().toString();
                conversation.participants.add(user.id);
                for (String name : ((String) params.get(1)).split(",")) {
                    User to = named(name.trim(), null);
                    if (to == null) {
                        return failure("No such user: " + name.trim());
                    }
                    conversation.participants.add(to.id);
                }
                data.conversations.add(conversation);
                return success();
            }
            case "get_inbox": {
                List<Object> lines = new ArrayList<>();
                for (Message message : data.messages) {
                    if (message.to.equals(user.id)) {
                        lines.add(user(message.from).name + ": " + message.subject);
                    }
                }
                Map<String, Object> reply = success();
                reply.put("list", lines.toArray());
                return reply;
            }
            case "new_topic": {
                Topic topic = new Topic();
                topic.id = String.valueOf(data.topics.size() + 1);
                topic.forum_id = (String) params.get(1);
                topic.title = (String) params.get(2);
                topic.body = (String) params.get(3);
                topic.author_id = user.id;
                topic.time = Instant.now().toString();
                data.topics.add(topic);
                Map<String, Object> reply = success();
                reply.put("topic_id", topic.id);
                return reply;
            }
            default:
                throw new XmlRpcException("Unknown method: " + method);
        }
    }

    public User user(String id) {
        for (User user : data.users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The user of the id, else of the name, else none. */
    public User named(String name, String id) {
        for (User user : data.users) {
            if (user.id.equals(id) || (id == null || id.isEmpty()) && user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    public static Map<String, Object> userInfo(User user) {
        Map<String, Object> info = new HashMap<>();
        info.put("user_id", user == null ? "" : user.id);
        info.put("user_name", user == null ? "Guest" : user.name);
        info.put("avatar_url", "");
        return info;
    }

    public List<Topic> select(java.util.function.Predicate<Topic> filter) {
        List<Topic> topics = new ArrayList<>();
        for (Topic topic : data.topics) {
            if (filter.test(topic)) {
                topics.add(topic);
            }
        }
        topics.sort((a, b) -> b.time.compareTo(a.time));
        return topics;
    }

    /** The topics from start to end (the parameters at first and first + 1; all without). */
    public Map<String, Object> page(List<Topic> topics, List<Object> params, int first, User user) {
        int start = params == null ? 0 : Math.min((Integer) params.get(first), topics.size());
        int end = params == null ? topics.size() : Math.min((Integer) params.get(first + 1) + 1, topics.size());
        List<Object> structs = new ArrayList<>();
        for (Topic topic : topics.subList(start, end)) {
            Map<String, Object> struct = new HashMap<>();
            struct.put("forum_id", topic.forum_id);
            struct.put("topic_id", topic.id);
            struct.put("topic_title", topic.title);
            struct.put("topic_author_name", user(topic.author_id).name);
            struct.put("short_content", topic.body == null ? "" : topic.body);
            struct.put("reply_number", topic.replies);
            struct.put("view_number", topic.views);
            struct.put("post_time", Date.from(Instant.parse(topic.time)));
            struct.put("last_reply_time", Date.from(Instant.parse(topic.time)));
            struct.put("is_closed", topic.closed);
            struct.put("is_subscribed", user != null && user.subscribed_topics.contains(topic.id));
            struct.put("new_post", user != null && !user.read.contains(topic.id));
            structs.add(struct);
        }
        Map<String, Object> reply = success();
        reply.put("total_topic_num", topics.size());
        reply.put("topics", structs.toArray());
        return reply;
    }

    public Object[] forums(List<Forum> forums, User user) {
        List<Object> structs = new ArrayList<>();
        for (Forum forum : forums) {
            Map<String, Object> struct = new HashMap<>();
            struct.put("forum_id", forum.id);
            struct.put("parent_id", forum.parent_id);
            struct.put("forum_name", forum.name);
            struct.put("description", forum.description);
            struct.put("is_category", forum.is_category);
            struct.put("new_post", user != null && !select(t -> t.forum_id.equals(forum.id) && !user.read.contains(t.id)).isEmpty());
            structs.add(struct);
        }
        return structs.toArray();
    }

    public static Map<String, Object> success() {
        Map<String, Object> reply = new HashMap<>();
        reply.put("result", true);
        return reply;
    }

    public static Map<String, Object> failure(String text) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("result", false);
        reply.put("result_text", text);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        new ForumServer(port, args.length > 1 ? args[1] : "stubs/forum-server/forum.json").start();
        System.out.println("forum server on port " + port);
    }
}
