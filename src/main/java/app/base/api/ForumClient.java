/*
 * Wraps an Apache XML-RPC client bound to one server address and turns its answers into the app's
 * models. A caller builds a ForumClient, may call setCredentials, and sends a request through
 * call. It then hands the returned struct to a static converter: toResult for yes/no actions, or
 * toTopics, toForums or toConversations for lists. The config object is the one given to client in
 * the constructor, so credentials set later apply to the calls that follow. buildTopicUrl needs no
 * client; it only joins a module's address with a topic's ids.
 */
package app.base.api;

import android.net.Uri;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.base.data.forum.ForumInfo;
import app.base.data.forum.ForumModule;
import app.base.data.forum.TopicInfo;
import app.common.data.model.ConversationItem;

/**
 * Speaks XML-RPC to a forum's URL. Every answer is a struct whose "result" tells success and whose
 * "result_text" carries the server's message; a signed-in user's calls carry HTTP basic
 * credentials.
 */
public class ForumClient {
    /**
     * Common shape of a converted answer. success starts false and message and data start null.
     * toResult fills only the first two, so data stays null unless the caller sets it.
     */
    public static class Result<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public static class TopicListResult extends Result<List<TopicInfo>> {
    }

    public static class ActionResult extends Result<Object> {
    }

    public final XmlRpcClient client = new XmlRpcClient();
    public final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

    /**
     * new URL throws MalformedURLException for text it cannot parse, so a bad address fails here
     * rather than on the first call.
     */
    public ForumClient(String url) throws MalformedURLException {
        config.setServerURL(new URL(url));
        client.setConfig(config);
    }

    /**
     * Every call made after this carries these two values as HTTP basic authentication, through
     * the shared config.
     */
    public void setCredentials(String userName, String password) {
        config.setBasicUserName(userName);
        config.setBasicPassword(password);
    }

    /**
     * XML-RPC has no null, so a missing argument is sent as an empty string.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws XmlRpcException {
        // The nulls are replaced inside the params array itself, so an array passed in directly
        // comes back with "" in those slots.
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                params[i] = "";
            }
        }
        // The answer is taken to be a struct. A server fault arrives as XmlRpcException, and any
        // other answer type fails this cast with ClassCastException.
        return (Map<String, Object>) client.execute(method, params);
    }

    /**
     * success is true only when "result" is Boolean.TRUE, so a missing key, null or a non-boolean
     * value counts as failure. The same object is returned, so a caller can write toResult(answer,
     * new ActionResult()) as one expression.
     */
    public static <T extends Result<?>> T toResult(Map<String, Object> answer, T result) {
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
    }

    /**
     * The answer's "topics", or null when the call failed.
     */
    public static List<TopicInfo> toTopics(Map<String, Object> answer) {
        // Only the "result" flag is checked; when it fails, nothing else in the answer is read.
        if (!Boolean.TRUE.equals(answer.get("result"))) {
            return null;
        }
        List<TopicInfo> topics = new ArrayList<TopicInfo>();
        // This library returns XML-RPC arrays as Object[], and each entry here is a struct with
        // the keys read below.
        for (Object entry : (Object[]) answer.get("topics")) {
            Map<?, ?> map = (Map<?, ?>) entry;
            TopicInfo topic = new TopicInfo();
            topic.id = (String) map.get("topic_id");
            topic.forumId = (String) map.get("forum_id");
            topic.title = (String) map.get("title");
            topic.authorName = (String) map.get("author_name");
            topic.shortContent = (String) map.get("short_content");
            topic.iconUrl = (String) map.get("icon_url");
            topic.postTime = (Date) map.get("post_time");
            topic.lastReplyTime = (Date) map.get("last_reply_time");
            topic.replyCount = (Integer) map.get("reply_count");
            topic.viewCount = (Integer) map.get("view_count");
            topic.likeCount = (Integer) map.get("like_count");
            // Flags use Boolean.TRUE.equals, so a flag the server leaves out reads as false
            // instead of failing.
            topic.isSticky = Boolean.TRUE.equals(map.get("is_sticky"));
            topic.isAnnouncement = Boolean.TRUE.equals(map.get("is_announcement"));
            topic.isClosed = Boolean.TRUE.equals(map.get("is_closed"));
            topic.isDeleted = Boolean.TRUE.equals(map.get("is_deleted"));
            topic.isSubscribed = Boolean.TRUE.equals(map.get("is_subscribed"));
            topic.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
            topics.add(topic);
        }
        return topics;
    }

    /**
     * Unlike toTopics, this does not check the "result" flag; the "forums" array is read directly.
     */
    public static List<ForumInfo> toForums(Map<String, Object> answer) {
        List<ForumInfo> forums = new ArrayList<ForumInfo>();
        for (Object entry : (Object[]) answer.get("forums")) {
            Map<?, ?> map = (Map<?, ?>) entry;
            ForumInfo forum = new ForumInfo();
            forum.id = (String) map.get("forum_id");
            forum.parentId = (String) map.get("parent_id");
            forum.name = (String) map.get("forum_name");
            forum.isCategory = Boolean.TRUE.equals(map.get("is_category"));
            forum.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    @SuppressWarnings("unchecked")
    public static List<ConversationItem> toConversations(Map<String, Object> answer) {
        List<ConversationItem> conversations = new ArrayList<ConversationItem>();
        for (Object entry : (Object[]) answer.get("conversations")) {
            Map<?, ?> map = (Map<?, ?>) entry;
            ConversationItem conversation = new ConversationItem();
            conversation.id = (String) map.get("conv_id");
            conversation.title = (String) map.get("conv_title");
            conversation.authorId = (String) map.get("author_id");
            conversation.time = (Date) map.get("last_time");
            // The participants struct is stored as it came, with no conversion of its entries.
            conversation.participants = (HashMap<String, Object>) map.get("participants");
            conversations.add(conversation);
        }
        return conversations;
    }

    /**
     * Example: topicId "42", forumId "7", title "Hi" and isAnnouncement false give the module's
     * address plus the path segments "topic" and "42" and the query forum=7&title=Hi. Uri.Builder
     * encodes each segment and parameter, so spaces or slashes in a title cannot change the path.
     */
    public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        return Uri.parse(module.url).buildUpon().appendPath(isAnnouncement ? "announcement" : "topic").appendPath(topicId)
                .appendQueryParameter("forum", forumId).appendQueryParameter("title", title).build().toString();
    }
}
