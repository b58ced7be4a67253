/*
 * Plain holder for one private conversation in a list, filled by ForumClient.toConversations.
 */
package app.common.data.model;

import java.util.Date;
import java.util.HashMap;

public class ConversationItem {
    public String id;
    public String title;
    public String authorId;
    public Date time;
    /**
     * By user id, each a map with "icon_url" (String) and "username" (byte[]).
     */
    public HashMap<String, Object> participants;
}
