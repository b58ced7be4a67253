/*
 * Holds the enums that choose which topics a list shows and which screen type is meant.
 */
package app.base.config;

public class Constants {
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum ScreenType {
        FeedArticleView
    }
}
