/*
 * Plain holder for one topic's display fields, status flags and per-user permissions, filled from
 * a server struct by ForumClient.toTopics. Fields that toTopics does not set keep Java defaults
 * (false, 0 or null): the can* permissions, isApproved, and the author's display and user names.
 */
package app.base.data.forum;

import java.util.Date;

public class TopicInfo {
    public String id;
    public String forumId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean hasNewPost;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean isApproved;
}
