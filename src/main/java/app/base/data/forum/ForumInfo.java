/*
 * Plain holder for one forum or category in a site's forum tree, filled by ForumClient.toForums.
 */
package app.base.data.forum;

public class ForumInfo {
    public String id;
    public String name;
    public boolean hasNewPost;
    public boolean isCategory;
    /**
     * "-1" for a top-level forum; never null.
     */
    public String parentId = "-1";
}
