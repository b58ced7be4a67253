/*
 * Shows a paged list of forum conversations for one forum module and opens the one the user taps.
 * onActivityCreated reads the module id, hides the list and empty views, adds a header spacer and
 * a loading footer, and then either starts a ConversationLoadTask or reattaches the adapter kept
 * from an earlier load. Each task fetches page + 1 in the background. On success it creates or
 * extends the adapter and removes the footer once a page comes back short. Scrolling to the
 * bottom, the refresh menu item and a new-conversation result all start another task. Refresh and
 * that result first reset the paging state. The host activity must implement
 * OnConversationSelectedListener, which receives the chosen conversation.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.termmetro.social.plus.R;

import app.base.api.ForumClient;
import app.common.data.model.ConversationItem;
import app.common.data.model.ConversationList;
import app.base.data.forum.ForumModule;
import app.base.util.BackgroundTask;
import app.base.util.MenuTintHelper;
import app.base.util.ColorHelper;
import app.base.helper.DateHelper;
import app.base.helper.ErrorLogger;
import app.base.helper.DisplayHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	/**
	 * Assigned in onCreate from the activity's application context. Every later step reads the
	 * forum manager, theme manager and shared forum state through it.
	 */
	public ApplicationContext appContext;
	public ListView listView;
	public TextView emptyView;
	/**
	 * Null until the first load is requested. onActivityCreated uses that null to decide between
	 * starting a fetch and reusing the cached adapter, and the scroll listener only starts a new
	 * task once this one reports FINISHED.
	 */
	public ConversationLoadTask loadTask;
	public long moduleId;
	/**
	 * Set to false when a page returns fewer than pageSize items. Refresh and the new-conversation
	 * result set it back to true.
	 */
	public boolean hasMore = true;
	public View footerView;
	/**
	 * Index of the last page loaded successfully, or -1 before any. The task requests page + 1, so
	 * the first request asks for page 0.
	 */
	public int page = -1;
	/**
	 * Page size sent to the forum manager and also the threshold for "more pages exist". For
	 * example, 20 items keep paging on, but 7 items end it.
	 */
	public int pageSize = 20;
	public ConversationAdapter adapter;
	public OnConversationSelectedListener listener;
	public ForumModule module;
	public boolean loading = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		try {

			ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);

			// The module id comes from the fragment arguments under the same key this fragment
			// puts on the intents it starts. Any exception in this setup, such as missing
			// arguments, is caught and logged below.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			module = appContext.forumManager.getModule(moduleId);

			// Empty view gone
			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// List gone
			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Header spacer under the action bar
			View emptySpace = new View(getActivity());
			// Header height is the action bar height plus 2 dp, so the first conversation row sits
			// below the action bar. Because of this header, list positions are shifted by one
			// relative to adapter indexes.
			emptySpace.setLayoutParams(
					new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayHelper.dpToPx(appContext, 2.0f)));
			emptySpace.setMinimumHeight(getActionBarHeight());
			emptySpace.setClickable(true);
			listView.addHeaderView(emptySpace);

			// Item click
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onItemClicked(position);
				}
			});

			// On scroll
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last visible position reaches the total, which counts the
					// header and footer. For example, with 1 header, 20 rows and 1 footer (22
					// items), firstVisibleItem 12 plus 10 visible equals 22. It also requires an
					// existing, finished task, so only one fetch runs at a time and nothing starts
					// before the initial load.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
							&& !loading && loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
						loadTask = new ConversationLoadTask();
						loadTask.execute();
					}
				}
			});

			// Footer
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// Cache
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 is the one passed when the new-conversation screen is opened. Only result
		// code 1 triggers this full reload, which clears the rows and restarts from page 0 exactly
		// like refresh.
		if (requestCode == 8 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			hasMore = true;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host activity that does not implement the listener fails here with a
			// ClassCastException, rather than later at the first tap.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			// Menus
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);

			// Update ActionBar Menus with the exact color
			if (ColorHelper.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuTintHelper.tint(appContext, refreshItem, R.color.white);
				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuTintHelper.tint(appContext, newConversationItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuTintHelper.tint(appContext, refreshItem, R.color.grey600);
				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuTintHelper.tint(appContext, newConversationItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh is ignored while a load is still running. Otherwise it empties the adapter,
			// hides both views, resets page to -1 and hasMore to true, and fetches page 0 again.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		case R.id.menu_new_conversation:
			// A module that is not logged in sends the user to sign-in without waiting for a
			// result. Once logged in, the new-conversation screen is started with request code 8,
			// which onActivityResult checks.
			if (!module.isLoggedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);

				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);

				getActivity().startActivityForResult(intent, 8);
			}
			break;

		}

		// Returns the superclass result even for the two items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is enabled again each time the menu is prepared.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	// Public
	public interface OnConversationSelectedListener {
		public void openConversation(Long forumModuleId, String id);
	}

	public final void onItemClicked(int position) {
		// Offset by the list header
		ConversationItem item = adapter.getItem(position - 1);
		appContext.forumState.selectedItem = item;
		listener.openConversation(moduleId, item.id);
	}

	public final void showProgress() {
		try {
			// If the view is gone, the lookup throws. The exception is logged instead of crashing
			// the load task.
			final ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void hideProgress() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = getView().findViewById(R.id.progress);
				// The bar fades out, and HideProgressListener sets it to GONE only when the
				// animation ends.
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Resolves the actionBarSize theme attribute through the activity and returns it in pixels, or
	 * -1 when it does not resolve. The TypedArray is recycled before returning.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	// Adapter
	public class ConversationAdapter extends ArrayAdapter<ConversationItem> {
		public LayoutInflater inflater;
		public List<ConversationItem> items;
		public int layoutResId;
		public ApplicationContext appContext;

		public ConversationAdapter(Context context, int textViewResourceId, List<ConversationItem> items, int layoutResId) {
			super(context, textViewResourceId, items);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				ViewHolder viewHolder;
				// A fresh row gets a ViewHolder stored as its tag. A recycled row reuses its
				// holder, which avoids repeated findViewById calls.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);
					viewHolder = new ViewHolder();
					viewHolder.authorView = convertView.findViewById(R.id.conversationauthor);
					viewHolder.timeView = convertView.findViewById(R.id.conversationtime);
					viewHolder.titleView = convertView.findViewById(R.id.conversationtitle);
					viewHolder.contentView = convertView.findViewById(R.id.shortcontent);
					viewHolder.iconView = convertView.findViewById(R.id.usericon);

					// SetTag
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				ConversationItem item = items.get(position);

				// author
				String username = null;
				String iconUrl = null;
				// participants maps user ids to maps that may hold an "icon_url" string and a
				// "username" byte array. The name is decoded with the platform default charset.
				// The avatar is only updated inside this branch.
				if (item.participants != null) {
					//Author match
					if (item.participants.containsKey(item.authorId)) {
						HashMap<String, Object> author = (HashMap<String, Object>) item.participants.get(item.authorId);
						if (author.containsKey("icon_url")) {
							iconUrl = (String) author.get("icon_url");
						}
						if (author.containsKey("username")) {
							username = new String((byte[]) author.get("username"));
						}
					}

					//Show profile icon
					if (iconUrl != null && iconUrl.length() > 0) {
						Uri uri = Uri.parse(iconUrl);
						DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(viewHolder.iconView.getController()).build();
						viewHolder.iconView.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme())
							viewHolder.iconView.setImageResource(R.drawable.default_avatar_dark);
						else
							viewHolder.iconView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Without a decoded username, the raw author id is shown instead.
				if(username == null) {
					username = item.authorId;
				}
				viewHolder.authorView.setText(username);

				// date
				if (item.time != null) {
					viewHolder.timeView.setVisibility(View.VISIBLE);
					Date now = new Date();
					if (DateHelper.isSameDay(item.time, now))
						viewHolder.timeView.setText(DateHelper.formatTime(appContext, item.time, TimeZone.getDefault()));
					else
						viewHolder.timeView.setText(DateHelper.formatDate(appContext, item.time, TimeZone.getDefault()));
				} else {
					// An unknown time leaves the view visible with empty text, so the row layout
					// keeps its shape.
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}
				// A null or empty title hides the title view, so a recycled row never shows an
				// older title.
				if (item.title != null && item.title.length() > 0) {
					viewHolder.titleView.setVisibility(View.VISIBLE);
					viewHolder.titleView.setText(item.title);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return convertView;
		}
	}

	// View Holder
	public class ViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView iconView;
	}

	// Load Task
	public class ConversationLoadTask
			extends BackgroundTask<Void, Void, ForumClient.Result<ConversationList>> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public ForumClient.Result<ConversationList> doInBackground(Void... arg0) {
			try {
				// page is not advanced here. It only moves forward on success in onPostExecute, so
				// a failed fetch retries the same page. For example, page -1 requests page 0.
				int loadPage = page + 1;
				return appContext.forumManager.getConversations(moduleId, loadPage, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			// Any exception yields null, which onPostExecute handles as a failure.
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(ForumClient.Result<ConversationList> result) {

			// A fragment that is no longer attached skips all view work and the toast.
			if (!isAdded()) {
				return;
			}

			// Success needs a result with its success flag set, non-null data and a non-null
			// conversation list.
			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				page++;

				// Update ListView
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						// The first successful page creates the adapter directly over the returned
						// list. Later pages are appended to it.
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Covers a recreated view whose ListView has not yet been given the kept
					// adapter.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// Load More ?
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				// Remove Footer
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				// Show Empty Message
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// First load
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideProgress();
			} else {
				// On failure, rows already shown stay visible. The empty message appears only when
				// there is nothing to show, and the toast uses the server message or the standard
				// error text.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				String errMessage;
				if (result != null && result.message != null && result.message.length() > 0) {
					errMessage = result.message;
				} else {
					errMessage = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();
			}

			// The progress bar fades out on both the success and the failure path.
			hideProgress();
		}
	}

	/**
	 * View animations do not change visibility, so this listener sets the bar to GONE when the
	 * fade ends. Without it, the bar would reappear once the animation finished.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}
}
