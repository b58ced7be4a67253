package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the forum server, which is not part of this project: XML-RPC on a loopback port,
 * answering the calls that ForumManager makes from an in-memory store seeded from
 * forum-data.txt. Signed-in calls carry HTTP basic credentials.
 */
public class ForumServer implements XmlRpcHandlerMapping, XmlRpcHandler {
    public static class User {
        public String id, name, password;
        public final Set<String> subscribedTopics = new HashSet<>(), subscribedForums = new HashSet<>(), readTopics = new HashSet<>();
    }

    public static class Forum {
        public String id, parentId, name;
        public boolean category;
    }

    public static class Post {
        public String author, text;
        public Date time;
    }

    public static class Topic {
        public String id, forumId, kind, title;
        public boolean closed, deleted;
        public int views, likes;
        public final List<Post> posts = new ArrayList<>();

        Date lastTime() {
            return posts.get(posts.size() - 1).time;
        }
    }

    public static class Conversation {
        public String id, title, authorId, text;
        public List<String> participants;
        public Date time;
    }

    public final WebServer webServer;
    public final Map<String, Object> config = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Forum> forums = new LinkedHashMap<>();
    public final Map<String, Topic> topics = new LinkedHashMap<>();
    public final List<Conversation> conversations = new ArrayList<>();
    public int nextId = 1000;

    /**
     * Port 0 takes a free one; getPort tells which after start.
     */
    public ForumServer(int port) throws IOException {
        webServer = new WebServer(port, InetAddress.getLoopbackAddress());
        webServer.getXmlRpcServer().setHandlerMapping(this);
        long now = System.currentTimeMillis();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ForumServer.class.getResourceAsStream("forum-data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    load(line.split("\\|", -1), now);
                }
            }
        }
    }

    public void load(String[] f, long now) {
        switch (f[0]) {
            case "config":
                config.put(f[1], Boolean.valueOf(f[2]));
                break;
            case "user":
                User user = new User();
                user.id = f[1];
                user.name = f[2];
                user.password = f[3];
                users.put(user.name, user);
                break;
            case "forum":
                Forum forum = new Forum();
                forum.id = f[1];
                forum.parentId = f[2];
                forum.name = f[3];
                forum.category = f[4].equals("1");
                forums.put(forum.id, forum);
                break;
            case "topic":
                Topic topic = new Topic();
                topic.id = f[1];
                topic.forumId = f[2];
                topic.kind = f[3];
                topic.closed = f[4].contains("c");
                topic.deleted = f[4].contains("d");
                topic.views = Integer.parseInt(f[5]);
                topic.likes = Integer.parseInt(f[6]);
                topic.title = f[9];
                topic.posts.add(post(f[7], new Date(now - Long.parseLong(f[8]) * 60000), f[10]));
                topics.put(topic.id, topic);
                break;
            case "reply":
                topics.get(f[1]).posts.add(post(f[2], new Date(now - Long.parseLong(f[3]) * 60000), f[4]));
                break;
            case "subscribe":
                users.get(f[1]).subscribedTopics.add(f[2]);
                break;
            case "subscribe_forum":
                users.get(f[1]).subscribedForums.add(f[2]);
                break;
            case "read":
                users.get(f[1]).readTopics.add(f[2]);
                break;
            case "conversation":
                Conversation conversation = new Conversation();
                conversation.id = f[1];
                conversation.title = f[2];
                conversation.authorId = f[3];
                conversation.participants = Arrays.asList(f[4].split(","));
                conversation.time = new Date(now - Long.parseLong(f[5]) * 60000);
                conversation.text = f[6];
                conversations.add(conversation);
                break;
            default:
                throw new IllegalArgumentException("Unknown record: " + f[0]);
        }
    }

    static Post post(String author, Date time, String text) {
        Post post = new Post();
        post.author = author;
        post.time = time;
        post.text = text;
        return post;
    }

    public void start() throws IOException {
        webServer.start();
    }

    public int getPort() {
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public XmlRpcHandler getHandler(String handlerName) {
        return this;
    }

    @Override
    public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        XmlRpcHttpRequestConfig http = (XmlRpcHttpRequestConfig) request.getConfig();
        User user = users.get(http.getBasicUserName());
        if (user != null && !user.password.equals(http.getBasicPassword())) {
            user = null;
        }
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        String method = request.getMethodName();
        switch (method) {
            case "getConfig":
                return ok(new HashMap<>(config));
            case "getForums":
                return forumList(user, forums.values());
            case "login": {
                User found = users.get((String) p[0]);
                if (found == null || !found.password.equals(p[1])) {
                    return fail("Wrong user name or password.");
                }
                return session(found);
            }
            case "getSession":
                return user == null ? ok(new HashMap<>()) : session(user);
            case "getTopics": {
                String forumId = (String) p[0], mode = (String) p[3];
                String kind = mode.equals("TOP") ? "sticky" : mode.equals("ANN") ? "ann" : "";
                return topicList(user, t -> t.forumId.equals(forumId) && t.kind.equals(kind), p[1], p[2]);
            }
            case "getTimelineTopics":
                return topicList(user, t -> true, p[0], p[1]);
            case "searchTopics": {
                if (user == null && !Boolean.TRUE.equals(config.get("guest_search"))) {
                    return fail("Sign in to search.");
                }
                String query = ((String) p[2]).toLowerCase();
                return topicList(user, t -> t.title.toLowerCase().contains(query) || t.posts.stream().anyMatch(post -> post.text.toLowerCase().contains(query)), p[0], p[1]);
            }
            case "getParticipatedTopics":
            case "getTopicsStartedBy":
            case "getTopicsRepliedBy": {
                int n = method.equals("getParticipatedTopics") ? 2 : 0;
                User who = findUser((String) p[n], (String) p[n + 1], user);
                if (who == null) {
                    return fail("No such user.");
                }
                int from = method.equals("getTopicsRepliedBy") ? 1 : 0, to = method.equals("getTopicsStartedBy") ? 1 : Integer.MAX_VALUE;
                Predicate<Topic> wrote = t -> t.posts.subList(Math.min(from, t.posts.size()), Math.min(to, t.posts.size())).stream().anyMatch(post -> post.author.equals(who.name));
                return n == 2 ? topicList(user, wrote, p[0], p[1]) : topicList(user, wrote, 0, Integer.MAX_VALUE);
            }
        }
        if (user == null) {
            return fail("Please sign in first.");
        }
        final User me = user;
        switch (method) {
            case "getSubscribedTopics":
                return topicList(me, t -> me.subscribedTopics.contains(t.id), p[0], p[1]);
            case "getUnreadTopics":
                return topicList(me, t -> !me.readTopics.contains(t.id), p[0], p[1]);
            case "getSubscribedForums": {
                List<Forum> list = new ArrayList<>();
                for (Forum forum : forums.values()) {
                    if (me.subscribedForums.contains(forum.id)) {
                        list.add(forum);
                    }
                }
                return forumList(me, list);
            }
            case "subscribeTopic":
            case "unsubscribeTopic":
                if (!topics.containsKey((String) p[0])) {
                    return fail("No such topic.");
                }
                if (method.equals("subscribeTopic")) {
                    me.subscribedTopics.add((String) p[0]);
                } else {
                    me.subscribedTopics.remove((String) p[0]);
                }
                return ok(new HashMap<>());
            case "newTopic": {
                Forum forum = forums.get((String) p[0]);
                if (forum == null || forum.category) {
                    return fail("Topics can't be posted here.");
                }
                Topic topic = new Topic();
                topic.id = String.valueOf(nextId++);
                topic.forumId = forum.id;
                topic.kind = "";
                topic.title = (String) p[1];
                topic.posts.add(post(me.name, new Date(), (String) p[2]));
                topics.put(topic.id, topic);
                me.readTopics.add(topic.id);
                Map<String, Object> answer = new HashMap<>();
                answer.put("topic_id", topic.id);
                return ok(answer);
            }
            case "getConversations":
                return conversationList(me, (Integer) p[0], (Integer) p[1]);
            case "newConversation": {
                Conversation conversation = new Conversation();
                conversation.participants = new ArrayList<>();
                conversation.participants.add(me.id);
                for (String name : ((String) p[0]).split(",")) {
                    User recipient = users.get(name.trim());
                    if (recipient == null) {
                        return fail("Unknown user: " + name.trim());
                    }
                    conversation.participants.add(recipient.id);
                }
                conversation.id = String.valueOf(nextId++);
                conversation.title = (String) p[1];
                conversation.text = (String) p[2];
                conversation.authorId = me.id;
                conversation.time = new Date();
                conversations.add(conversation);
                Map<String, Object> answer = new HashMap<>();
                answer.put("conv_id", conversation.id);
                return ok(answer);
            }
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    User findUser(String name, String id, User signedIn) {
        for (User user : users.values()) {
            if (user.name.equals(name) || user.id.equals(id)) {
                return user;
            }
        }
        return name.isEmpty() && id.isEmpty() ? signedIn : null;
    }

    static Map<String, Object> ok(Map<String, Object> answer) {
        answer.put("result", true);
        return answer;
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", false);
        answer.put("result_text", message);
        return answer;
    }

    static Map<String, Object> session(User user) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("user_id", user.id);
        answer.put("username", user.name);
        return ok(answer);
    }

    Map<String, Object> forumList(User user, Iterable<Forum> list) {
        List<Object> result = new ArrayList<>();
        for (Forum forum : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("forum_id", forum.id);
            map.put("parent_id", forum.parentId);
            map.put("forum_name", forum.name);
            map.put("is_category", forum.category);
            map.put("new_post", user != null && topics.values().stream().anyMatch(t -> t.forumId.equals(forum.id) && !user.readTopics.contains(t.id)));
            result.add(map);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("forums", result.toArray());
        return ok(answer);
    }

    /**
     * The matching topics, the most recently active first, from start for at most size.
     */
    Map<String, Object> topicList(User user, Predicate<Topic> filter, Object start, Object size) {
        List<Topic> matching = new ArrayList<>();
        for (Topic topic : topics.values()) {
            if (filter.test(topic)) {
                matching.add(topic);
            }
        }
        matching.sort(Comparator.comparing(Topic::lastTime).reversed());
        List<Object> result = new ArrayList<>();
        for (Topic topic : page(matching, (Integer) start, (Integer) size)) {
            Post first = topic.posts.get(0);
            Map<String, Object> map = new HashMap<>();
            map.put("topic_id", topic.id);
            map.put("forum_id", topic.forumId);
            map.put("title", topic.title);
            map.put("author_name", first.author);
            map.put("short_content", first.text.length() > 100 ? first.text.substring(0, 100) : first.text);
            map.put("post_time", first.time);
            if (topic.posts.size() > 1) {
                map.put("last_reply_time", topic.lastTime());
            }
            map.put("reply_count", topic.posts.size() - 1);
            map.put("view_count", topic.views);
            map.put("like_count", topic.likes);
            map.put("is_sticky", topic.kind.equals("sticky"));
            map.put("is_announcement", topic.kind.equals("ann"));
            map.put("is_closed", topic.closed);
            map.put("is_deleted", topic.deleted);
            map.put("is_subscribed", user != null && user.subscribedTopics.contains(topic.id));
            map.put("new_post", user != null && !user.readTopics.contains(topic.id));
            result.add(map);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("topics", result.toArray());
        answer.put("total", matching.size());
        return ok(answer);
    }

    Map<String, Object> conversationList(User user, int start, int size) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.participants.contains(user.id)) {
                mine.add(conversation);
            }
        }
        mine.sort(Comparator.comparing((Conversation c) -> c.time).reversed());
        List<Object> result = new ArrayList<>();
        for (Conversation conversation : page(mine, start, size)) {
            Map<String, Object> participants = new HashMap<>();
            for (User participant : users.values()) {
                if (conversation.participants.contains(participant.id)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("username", participant.name.getBytes(StandardCharsets.UTF_8));
                    map.put("icon_url", "");
                    participants.put(participant.id, map);
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("conv_id", conversation.id);
            map.put("conv_title", conversation.title);
            map.put("author_id", conversation.authorId);
            map.put("last_time", conversation.time);
            map.put("participants", participants);
            result.add(map);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("conversations", result.toArray());
        return ok(answer);
    }

    static <T> List<T> page(List<T> list, int start, int size) {
        return list.subList(Math.min(start, list.size()), (int) Math.min((long) start + size, list.size()));
    }
}
