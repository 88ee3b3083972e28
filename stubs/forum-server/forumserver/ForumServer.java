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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumServer {

    public static class User {
        public String id, name, password;
        public boolean online;
    }

    public static class Forum {
        public String id, parent_id, name, description;
        public boolean is_category;
    }

    public static class Topic {
        public String id, forum_id, title, author_id, kind = "";
        public int replies;
        public List<String> repliers = new ArrayList<>();
    }

    public static class Data {
        public int guests_online;
        public List<User> users = new ArrayList<>();
        public List<Forum> forums = new ArrayList<>();
        public List<Topic> topics = new ArrayList<>();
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
                if (!sessions.containsKey(params.get(0))) {
                    return failure("No session: open one first");
                }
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
                throw new XmlRpcException("Unknown method: " + method);
        }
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
