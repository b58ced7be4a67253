/*
 * Holds the last item the user picked; tapping a conversation stores its ConversationItem here.
 */
package com.wellaren.context;

/**
 * What the user picked last: a topic row or a conversation.
 */
public class ForumState {
    public Object selectedItem;
}
