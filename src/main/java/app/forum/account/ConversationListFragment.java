/*
 * Shows a forum module's conversations as a paged list, fetched in the background one page at a
 * time and appended as the user scrolls to the end. ConversationLoadTask requests page pageNumber
 * + 1 and, on success, advances pageNumber and fills ConversationAdapter; a page shorter than
 * pageSize clears hasMore and removes the loading footer. Refresh and a successful
 * new-conversation result clear the adapter, reset paging and start a fresh task. Tapping a row
 * stores the conversation in the shared forum state and passes its id to the host activity, which
 * must implement OnConversationSelectedListener.
 */
package app.forum.account;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.placement.papers.hub.R;

import app.core.api.ForumApi;
import app.core.common.BackgroundTask;
import app.core.common.DimenHelper;
import app.core.common.MenuIconTinter;
import app.core.data.model.ForumSessionState;
import app.core.util.ColorHelper;
import app.core.util.ErrorLogger;
import app.model.forum.Conversation;
import app.model.forum.ConversationList;
import app.util.DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationListFragment extends Fragment {
	public ApplicationContext appContext;
	public ConversationLoadTask loadTask;
	public ConversationAdapter adapter;
	public TextView emptyView;
	public ListView listView;
	public OnConversationSelectedListener listener;
	public View footerView;

	/**
	 * Index of the last page loaded; -1 means none yet, so the next task asks for page 0.
	 */
	public int pageNumber = -1;
	public int pageSize = 20;
	/**
	 * Turns false once a page comes back shorter than pageSize; while false, scrolling starts no
	 * loads and the footer stays removed.
	 */
	public boolean hasMore = true;
	public boolean loading = false;

	public long moduleId;
	public ForumSessionState moduleSession;

	/**
	 * Resolves actionBarSize from the activity's theme in pixels; returns -1 when the attribute
	 * has no dimension.
	 */
	public int getActionBarHeight() {
		final TypedValue tv = new TypedValue();
		final int[] attrs = new int[] {com.just.agentweb.R.attr.actionBarSize};
		final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
		final int actionBarHeight = ta.getDimensionPixelSize(0, -1);
		ta.recycle();
		return actionBarHeight;
	}

	/**
	 * Checks getView() because this can run from a task finishing after the view is gone;
	 * FadeOutListener hides the bar once the animation ends.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(progress));
				progress.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * List positions count the spacer header as 0, so the adapter index is one less: tapping the
	 * first conversation gives position 1 and item 0.
	 */
	public final void openConversation(int position) {
		Conversation item = adapter.getItem(position - 1);
		// Stored before the listener runs so whatever the listener opens can read the full
		// conversation, not just its id.
		appContext.forumState.currentConversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}

	/**
	 * Unlike fadeOutProgress there is no null-view check; a missing view throws and is only
	 * logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progress = getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// The module id picks the forum session, which later decides whether a new
			// conversation needs sign-in first.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			moduleSession = appContext.forumManager.getSessionState(moduleId);

			emptyView = rootView.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = rootView.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Spacer header so the list starts below the action bar
			View v = new View(getActivity());
			// The header is the action bar height plus 2dp tall so the first row is not hidden
			// under an overlaid action bar.
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					getActionBarHeight() + DimenHelper.dpToPx(appContext, 2.0f)));
			v.setMinimumHeight(getActionBarHeight());
			v.setClickable(true);
			listView.addHeaderView(v);

			// Attach listener
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				// Loads the next page when the last adapter position is visible, e.g. header + 20
				// rows + footer gives 22 items, and first 14 plus 8 visible reaches 22.
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
						if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
							// Only one load runs at a time: a new task starts only after the
							// previous one finished, and none before the first task exists.
							if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			// Load more content
			if (hasMore) {
				// Footer
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				// Added with isSelectable false so tapping the loading footer never reaches
				// openConversation.
				listView.addFooterView(footerView, null, false);
			}

			// When the view is rebuilt but this instance still holds a finished task, its adapter
			// is reattached instead of reloading; a task still running sets the adapter itself in
			// onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
						// With no adapter the load produced nothing, so the empty text is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Load conversations
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 8 matches the new-conversation request below. RESULT_FIRST_USER reloads from page 0
		// so the new conversation appears.
		if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
			// Reset data
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Back to -1 so the new task requests page 0; resetPaging restores the footer a short
			// page may have removed.
			pageNumber = -1;
			resetPaging();

			// Load conversations
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	/** After a refresh, paging goes on to the end again, with its footer. */
	public final void resetPaging() {
		hasMore = true;
		// The footer count check keeps repeated refreshes from stacking a second footer.
		if (listView.getFooterViewsCount() == 0) {
			footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
			listView.addFooterView(footerView, null, false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnConversationSelectedListener; any other activity fails
			// here with a ClassCastException.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		appContext = ((ApplicationContext) getActivity().getApplicationContext());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			// Setup icon color
			MenuItem miRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem miNewConversation = menu.findItem(R.id.menu_new_conversation);
			// Icons are tinted white when white contrasts with the action bar background,
			// otherwise grey, so they stay visible on either.
			if (ColorHelper.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				miRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, miRefresh, com.just.agentweb.R.color.white);
				miNewConversation.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, miNewConversation, com.just.agentweb.R.color.white);
			} else {
				miRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, miRefresh, R.color.grey600);
				miNewConversation.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, miNewConversation, R.color.grey600);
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
			// Refresh is ignored while a load is running, which keeps two tasks from appending
			// pages out of order.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				// Reset data
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();

					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageNumber = -1;
				resetPaging();

				// Load conversations
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		case R.id.menu_new_conversation:
			// Signed-out users go to sign-in with no result expected; signed-in users open the
			// composer through the activity with request code 8, which onActivityResult checks.
			if (!moduleSession.isSignedIn()) {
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
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-enables this fragment's options menu each time it comes back to the foreground.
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

	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * A view animation does not change the view's visibility, so without setting GONE at the end
	 * the bar would reappear after fading.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar = null;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	// Background Tasks
	public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationList>> {
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before the request, so the spinner shows and a stale empty
			// text is hidden during every load.
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public ForumApi.Result<ConversationList> doInBackground(Void... params) {
			// The request runs off the UI thread; any exception is logged and null is returned,
			// which onPostExecute treats as a failure.
			try {
				// Load data
				return appContext.forumManager.getConversations(moduleId, pageNumber + 1, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(ForumApi.Result<ConversationList> result) {
			// The fragment may have been detached while the request ran; its views and resources
			// must not be touched then.
			if (!isAdded())
				return;

			if (result != null && result.success && result.data != null && result.data.conversations != null
					&& result.data.conversations.size() >= 0) {
				// pageNumber advances only on success, so a failed page is requested again by the
				// next scroll or refresh.
				pageNumber++;

				// The first successful page builds the adapter with the card layout matching the
				// current theme; later pages are appended.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Covers a list view rebuilt after the adapter was created, which would
					// otherwise stay without data.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// With pageSize 20, a page of 20 keeps paging on, while a page of 7 marks the end.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				// Hide loadmore if no more items
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					// Empty
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// Scroll to zero
				if (pageNumber == 0)
					listView.setSelectionAfterHeaderView();

				// Set flag
				loading = false;

				fadeOutProgress();
			} else {
				// Empty, unless earlier pages are shown: those stay, and scrolling to the end tries again
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// A non-empty message from the server is shown in place of the generic error text.
				String message = getString(R.string.standard_error_message);
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			// Hide progress
			fadeOutProgress();
		}
	}

	/**
	 * Cached in each row's tag so recycled rows skip the findViewById lookups.
	 */
	public class ViewHolder {
		public TextView authorView;
		public TextView titleView;
		public TextView shortContentView;
		public TextView timeView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Rows are inflated from the item layout given to the constructor, chosen per theme by the
	 * load task.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public ApplicationContext appContext;
		public int layoutResId;
		public List<Conversation> conversations;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int listLayout, List<Conversation> items, int itemLayout) {
			super(context, listLayout, items);
			appContext = (ApplicationContext) context.getApplicationContext();
			conversations = items;
			layoutResId = itemLayout;
			inflater = (LayoutInflater) appContext.getSystemService(ApplicationContext.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder viewHolder;
				// A null convertView means a new row must be inflated; otherwise the recycled
				// row's holder is reused and every field is set again below.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);

					// Configure the view holder
					viewHolder = new ViewHolder();
					viewHolder.authorView = convertView.findViewById(R.id.conversationauthor);
					viewHolder.timeView = convertView.findViewById(R.id.conversationtime);
					viewHolder.titleView = convertView.findViewById(R.id.conversationtitle);
					viewHolder.shortContentView = convertView.findViewById(R.id.shortcontent);
					viewHolder.avatarView = convertView.findViewById(R.id.usericon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				Conversation conversation = conversations.get(position);

				String author = null;
				String authorIcon = null;

				if (conversation.users != null) {
					// users maps an author key to a map of details; the displayed name and avatar
					// come from the entry for this conversation's author.
					if (conversation.users.containsKey(conversation.author)) {
						@SuppressWarnings("rawtypes")
						HashMap userDetails = (HashMap) conversation.users.get(conversation.author);

						if (userDetails.containsKey("icon_url")) {
							authorIcon = (String) (userDetails.get("icon_url"));
						}

						if (userDetails.containsKey("username")) {
							// The username arrives as bytes and is decoded with the platform
							// default charset.
							author = new String((byte[]) (userDetails.get("username")));
						}
					}
				}

				if (authorIcon != null && authorIcon.length() > 0) {
					Uri uri = Uri.parse(authorIcon);
					// Passing the old controller lets Fresco reuse it for a recycled row instead
					// of building a new one.
					DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true)
							.setOldController(viewHolder.avatarView.getController()).build();
					viewHolder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Without a username in the details, the raw author value is shown.
				if (author == null) {
					author = conversation.author;
				}

				// Set Author
				viewHolder.authorView.setText(author);

				// Set time
				if (conversation.date != null) {
					viewHolder.timeView.setVisibility(View.VISIBLE);
					// Conversations from today show only a time; older ones show a date, both in
					// the device's time zone.
					if (DateHelper.isSameDay(conversation.date, new Date())) {
						viewHolder.timeView
								.setText(DateHelper.formatTime(appContext, conversation.date, TimeZone.getDefault()));
					} else {
						viewHolder.timeView
								.setText(DateHelper.formatDate(appContext, conversation.date, TimeZone.getDefault()));
					}
				} else {
					// Cleared rather than hidden so a recycled row does not keep the previous
					// conversation's time.
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText("");
				}

				// Set Color
				if (appContext.themeManager.isDarkTheme()) {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(
							R.color.theme_dark_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(
							R.color.theme_dark_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(
							R.color.theme_dark_footer));
					viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(
							R.color.theme_dark_footer));
				} else {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(
							R.color.theme_light_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(
							R.color.theme_light_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(
							R.color.theme_light_footer));
					viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(
							R.color.theme_light_footer));
				}

				// Set Title
				if (conversation.title != null && conversation.title.length() > 0) {
					viewHolder.titleView.setVisibility(View.VISIBLE);
					viewHolder.titleView.setText(conversation.title);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				// Any failure is logged and the row is returned as far as it was bound.
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}
}
