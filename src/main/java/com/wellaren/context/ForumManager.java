/*
 * Caches one ForumModule and one ForumClient per module id, both made on first use, and wraps each
 * remote call. A wrapper turns a page number into an offset, calls the client by method name and
 * converts the answer map with ForumClient's helpers. The module object is the shared state:
 * loadConfig fills its forum tree and config, signIn or initSession its session, and the
 * subscribed lists are kept on it too. isSignedIn and signIn read the active module rather than
 * take an id, so ModuleManager.setActiveModule has to come first.
 */
package com.wellaren.context;

import org.apache.xmlrpc.XmlRpcException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.base.api.ForumClient;
import app.base.data.forum.ForumInfo;
import app.base.data.forum.ForumModule;
import app.base.data.forum.TopicInfo;
import app.common.data.model.ConversationList;

/**
 * Holds each forum module and its client, and turns the forum server's answers into the app's
 * models. Calls go over the network, so they run in background tasks.
 */
public class ForumManager {
    public final ApplicationContext appContext;
    /**
     * Both maps are read and written only inside the synchronized getModule and getClient, under
     * this object's lock.
     */
    public final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    public final Map<Long, ForumClient> clients = new HashMap<Long, ForumClient>();

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * The module gets the forum URL the settings hold at that moment, so a later change to that
     * setting reaches neither an existing module nor its cached client.
     */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule(moduleId, appContext.settings.getForumUrl());
            modules.put(moduleId, module);
        }
        return module;
    }

    /**
     * The client is cached only after its constructor returns, so a MalformedURLException leaves
     * nothing cached and the next call tries again.
     */
    public synchronized ForumClient getClient(long moduleId) throws MalformedURLException {
        ForumClient client = clients.get(moduleId);
        if (client == null) {
            client = new ForumClient(getModule(moduleId).url);
            clients.put(moduleId, client);
        }
        return client;
    }

    /**
     * Scans the tree that loadConfig stored and matches ids with equals; returns null when no
     * forum has that id.
     */
    public ForumInfo getForum(long moduleId, String forumId) {
        for (ForumInfo forum : getModule(moduleId).forums) {
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    /**
     * Loads the module's configuration and its forum tree.
     */
    public void loadConfig(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        module.forums = ForumClient.toForums(getClient(moduleId).call("getForums"));
        // config is set after the tree, so a module with a config also has its forums. If either
        // call throws, config stays null and ForumBrowseFragment loads both again.
        module.config = getClient(moduleId).call("getConfig");
    }

    public boolean isSignedIn() {
        return getModule(appContext.moduleManager.activeModuleId).isLoggedIn();
    }

    /**
     * Signs in to the active module; from then on its calls carry these credentials. Without a
     * user name or password there is nothing to send, and the result is a failure.
     */
    public ForumClient.ActionResult signIn(String userName, String password) throws Exception {
        ForumClient.ActionResult result = new ForumClient.ActionResult();
        if (userName == null || password == null) {
            return result;
        }
        long moduleId = appContext.moduleManager.activeModuleId;
        Map<String, Object> answer = getClient(moduleId).call("login", userName, password);
        // The success flag comes from the login answer that toResult copied into result.
        ForumClient.toResult(answer, result);
        // Only a successful login gives the client its credentials for later calls and keeps the
        // answer as the module's session, which ForumBrowseFragment tests against null.
        if (result.success) {
            getClient(moduleId).setCredentials(userName, password);
            getModule(moduleId).session = answer;
        }
        return result;
    }

    public void initSession(long moduleId) throws Exception {
        // Replaces the session whether or not anyone signed in, so a guest gets one too.
        getModule(moduleId).session = getClient(moduleId).call("getSession");
    }

    /**
     * mode: "TOP" sticky topics, "ANN" announcements, "" the rest.
     */
    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // The page becomes an offset: page 2 with pageSize 20 asks for 20 topics starting at 40.
        return ForumClient.toTopics(getClient(moduleId).call("getTopics", forumId, page * pageSize, pageSize, mode));
    }

    /**
     * Subscribed topics are held as they are fetched, so a page already held is not asked again
     * until clearSubscribedTopics.
     */
    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        List<TopicInfo> held = getModule(moduleId).subscribedTopics;
        int start = page * pageSize;
        // The server is asked only when the held list does not reach this page's start. With
        // pageSize 20, page 0 with nothing held fetches offset 0, while page 1 with 40 held is
        // served from memory.
        if (held.size() <= start) {
            List<TopicInfo> topics = ForumClient.toTopics(getClient(moduleId).call("getSubscribedTopics", start, pageSize));
            // A null conversion returns null and leaves the held list as it was.
            if (topics == null) {
                return null;
            }
            held.addAll(topics);
        }
        // Both bounds are clamped to the held size, so a short last page yields a shorter copy:
        // with 25 held, page 1 of 20 gives items 20 to 24. Changes to the returned copy never
        // reach the held list.
        return new ArrayList<TopicInfo>(held.subList(Math.min(start, held.size()), Math.min(start + pageSize, held.size())));
    }

    public void clearSubscribedTopics(long moduleId) {
        getModule(moduleId).subscribedTopics.clear();
    }

    public void refreshSubscribedForums(long moduleId) throws Exception {
        // Only this call fetches; getSubscribedForums returns the list last stored here, without a
        // network call.
        getModule(moduleId).subscribedForums = ForumClient.toForums(getClient(moduleId).call("getSubscribedForums"));
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        return getModule(moduleId).subscribedForums;
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        return ForumClient.toTopics(getClient(moduleId).call("getParticipatedTopics", page * pageSize, pageSize, userName, userId));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return ForumClient.toTopics(getClient(moduleId).call("getUnreadTopics", page * pageSize, pageSize));
    }

    public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return ForumClient.toTopics(getClient(moduleId).call("getTimelineTopics", page * pageSize, pageSize));
    }

    public ForumClient.TopicListResult getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return topicListResult(getClient(moduleId).call("getTopicsStartedBy", userName, userId));
    }

    public ForumClient.TopicListResult getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return topicListResult(getClient(moduleId).call("getTopicsRepliedBy", userName, userId));
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return ForumClient.toTopics(getClient(moduleId).call("searchTopics", page * pageSize, pageSize, query));
    }

    public ForumClient.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        // No module state changes, so pages of subscribed topics that are already held keep the
        // old list until clearSubscribedTopics.
        return ForumClient.toResult(getClient(moduleId).call("subscribeTopic", topicId), new ForumClient.ActionResult());
    }

    public ForumClient.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return ForumClient.toResult(getClient(moduleId).call("unsubscribeTopic", topicId), new ForumClient.ActionResult());
    }

    public ForumClient.ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        return ForumClient.toResult(getClient(moduleId).call("newTopic", forumId, subject, text), new ForumClient.ActionResult());
    }

    public ForumClient.ActionResult newConversation(long moduleId, String recipients, String subject, String text) throws Exception {
        return ForumClient.toResult(getClient(moduleId).call("newConversation", recipients, subject, text), new ForumClient.ActionResult());
    }

    public ForumClient.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        Map<String, Object> answer = getClient(moduleId).call("getConversations", page * pageSize, pageSize);
        ForumClient.Result<ConversationList> result = ForumClient.toResult(answer, new ForumClient.Result<ConversationList>());
        // data is filled only on success; a failed result carries only what toResult set.
        if (result.success) {
            result.data = new ConversationList();
            result.data.conversations = ForumClient.toConversations(answer);
        }
        return result;
    }

    public ForumClient.TopicListResult topicListResult(Map<String, Object> answer) {
        ForumClient.TopicListResult result = ForumClient.toResult(answer, new ForumClient.TopicListResult());
        // Unlike getConversations, data is converted from the answer whether or not success is
        // set.
        result.data = ForumClient.toTopics(answer);
        return result;
    }
}
