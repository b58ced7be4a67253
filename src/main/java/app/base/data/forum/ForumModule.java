/*
 * Holds what is known about one forum site, identified by its id; the public fields are filled
 * from outside. The three checks read config or session and return false while the matching map is
 * still null. They can therefore be called before loading or sign-in.
 */
package app.base.data.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One forum site: its address, its configuration and forum tree once loaded, and the session.
 */
public class ForumModule {
    public final long id;
    public final String url;
    public Map<String, Object> config;
    /**
     * The server's session answer: holds user_id and username once signed in.
     */
    public Map<String, Object> session;
    public List<ForumInfo> forums = new ArrayList<ForumInfo>();
    public List<ForumInfo> subscribedForums = new ArrayList<ForumInfo>();
    public final List<TopicInfo> subscribedTopics = new ArrayList<TopicInfo>();

    public ForumModule(long id, String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * Example: before config is loaded, or when "read_status" maps to anything but Boolean.TRUE,
     * this returns false.
     */
    public boolean supportsReadStatus() {
        return config != null && Boolean.TRUE.equals(config.get("read_status"));
    }

    public boolean isLoggedIn() {
        return session != null && session.containsKey("user_id");
    }

    public boolean allowsGuestSearch() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }
}
