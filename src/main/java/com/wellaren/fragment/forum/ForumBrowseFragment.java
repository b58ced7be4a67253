/*
 * Shows one level of a module's forum tree. onCreateView starts LoadForumsTask, which off the main
 * thread makes the module active, loads its config and tree if they are missing, and opens a
 * session, first signing in with stored credentials when needed. onPostExecute then lists the
 * forums whose parentId equals this fragment's forumId. A tap goes to openForum, which puts either
 * another browser or a topic list into the parent fragment's child manager, on the back stack.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.termmetro.social.plus.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.base.config.Constants;
import app.base.data.forum.ForumInfo;
import app.base.data.forum.ForumModule;
import app.base.helper.ErrorLogger;
import app.base.util.BackgroundTask;

/**
 * Lists the sub-forums of one forum ("-1": the top level). A tap opens a forum's topics, or its
 * own sub-forums for a category or a forum that has some.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public ArrayAdapter<ForumInfo> adapter;

    /**
     * The keys "ForumId" and "ModuleId" must match the ones onCreateView reads back.
     */
    public static ForumBrowseFragment newInstance(long moduleId, String forumId) {
        ForumBrowseFragment fragment = new ForumBrowseFragment();
        Bundle args = new Bundle();
        args.putString("ForumId", forumId);
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        View view = inflater.inflate(R.layout.forum_browse, container, false);
        // The background colour is picked by the theme once, when the view is created.
        view.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));
        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after onPostExecute sets the adapter, so a tap always finds it
                // set.
                openForum(adapter.getItem(position));
            }
        });
        new LoadForumsTask().execute();
        return view;
    }

    public List<ForumInfo> getSubForums(String parentId) {
        // Filters the whole module tree by parentId with equals and keeps the tree's order: with a
        // under "-1" and b under a, "-1" gives [a] and "a" gives [b].
        List<ForumInfo> forums = new ArrayList<ForumInfo>();
        for (ForumInfo forum : appContext.forumManager.getModule(moduleId).forums) {
            if (forum.parentId.equals(parentId)) {
                forums.add(forum);
            }
        }
        return forums;
    }

    public void openForum(ForumInfo forum) {
        // Works in the parent's child manager, so both root frames must be in the parent's layout.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        // A category always opens as another list. A plain forum does too when some forum names it
        // as parent; otherwise its topics open.
        if (forum.isCategory || !getSubForums(forum.id).isEmpty()) {
            transaction.replace(R.id.forum_browse_root_frame, newInstance(moduleId, forum.id), "ForumBrowseFragment");
        } else {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forum.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
            fragment.setArguments(args);
            // The browser is drawn above the topics, so it steps aside while they show.
            transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").remove(this);
        }
        // Back undoes the whole transaction, which brings back the previous list, including a
        // browser removed above.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // Loads and signs in as ForumTopicFragment's first load does, so the forum
                // screens opened from here know the user.
                ForumModule module = appContext.forumManager.getModule(moduleId);
                // Set before isSignedIn, which reads the active module rather than moduleId.
                appContext.moduleManager.setActiveModule(moduleId);
                if (module.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                // A session already on the module skips both the sign-in and initSession.
                if (module.session == null) {
                    if (!appContext.forumManager.isSignedIn()) {
                        // With nothing stored, both values are null and signIn fails without a
                        // network call. Its result is not checked, so initSession still runs and a
                        // guest gets a session.
                        appContext.forumManager.signIn(appContext.credentialStore.getUserName(module), appContext.credentialStore.getPassword(module));
                    }
                    appContext.forumManager.initSession(moduleId);
                }
                return true;
            } catch (Exception ex) {
                // Any failure in the steps above ends as false and, after the load, a toast.
                ErrorLogger.log(ex);
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean loaded) {
            // The task can finish after the fragment has left its activity, and getView would then
            // be null.
            if (!isAdded()) {
                return;
            }
            // The progress view hides on both outcomes.
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            if (!loaded) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            final int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
            final int color = getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.theme_dark_title : R.color.theme_light_title);
            // Items are this forumId's children, taken once at load time.
            adapter = new ArrayAdapter<ForumInfo>(getActivity(), layout, getSubForums(forumId)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows are reused; the title text and colour are set on every bind,
                    // so a reused row never keeps an old forum.
                    View row = convertView != null ? convertView : getLayoutInflater().inflate(layout, parent, false);
                    TextView title = row.findViewById(R.id.title);
                    title.setText(getItem(position).name);
                    title.setTextColor(color);
                    return row;
                }
            };
            listView.setAdapter(adapter);
        }
    }
}
