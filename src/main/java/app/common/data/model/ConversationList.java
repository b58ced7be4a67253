/*
 * Wraps a list of conversations as a single object.
 */
package app.common.data.model;

import java.util.List;

public class ConversationList {
    public List<ConversationItem> conversations;
}
