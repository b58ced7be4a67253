/*
 * Adds a row kind to the topic fields, so that a single list can mix forum rows and topic rows.
 */
package app.base.data.forum;

/**
 * One row of the topic list: a forum (forumId, forumName) or a topic (topicId and the topic's
 * fields).
 */
public class ForumListItem extends TopicInfo {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
    public String topicId;
}
