/*
 * List adapter that shows either the comment threads of one track or the messages of one opened
 * thread. set() filters the page's threads and stores the detail's messages; whenever messages is
 * non-null, count, item, id and view all read messages, and the thread rows are ignored. Thread
 * rows are clickable and clamp the first message to three lines. Message rows are disabled and
 * show their full text.
 */
package dorvano.activities;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dorvano.v2.TrackMatcher;
import dorvano.v2.dto.NotificationsPage;
import dorvano.v2.dto.TrackThreads;

import com.mitavio.scid.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class DiscussionRows extends BaseAdapter {
	private final Context context;
	private final List<TrackThreads.Item> threads = new ArrayList<>();
	private final DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Null means thread-list mode; a non-null list switches every row to message mode.
	 */
	private List<TrackThreads.Message> messages;

	DiscussionRows(Context context) {
		this.context = context;
	}

	void set(TrackThreads page, TrackThreads.Detail detail, long trackId) {
		threads.clear();
		messages = detail == null ? null : detail.messages;
		// Only non-null threads of this track with kind "comment" are kept; the list is still
		// filled in message mode but is not shown.
		if (page != null)
			for (TrackThreads.Item thread : page.threads)
				if (thread != null && thread.trackId == trackId && "comment".equals(thread.kind))
					threads.add(thread);
		notifyDataSetChanged();
	}

	@Override public int getCount() {
		return (messages == null ? threads : messages).size();
	}

	@Override public Object getItem(int position) {
		return (messages == null ? threads : messages).get(position);
	}

	@Override public long getItemId(int position) {
		return messages == null ? threads.get(position).id : messages.get(position).id;
	}

	/**
	 * Only thread rows react to clicks; message rows are display-only.
	 */
	@Override public boolean isEnabled(int position) {
		return messages == null;
	}

	/**
	 * Returning false makes the list ask isEnabled for each row.
	 */
	@Override public boolean areAllItemsEnabled() {
		return false;
	}

	@Override public View getView(int position, View row, ViewGroup parent) {
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.track_discussion_row, parent, false);
		TextView byline = row.findViewById(R.id.discussion_byline);
		TextView body = row.findViewById(R.id.discussion_body);
		// In message mode thread is null; in thread mode the text comes from the thread's first
		// message, which may be null.
		TrackThreads.Item thread = messages == null ? threads.get(position) : null;
		TrackThreads.Message message = thread == null ? messages.get(position) : thread.first;
		NotificationsPage.User author = thread == null ? message.author : thread.author;
		List<String> labels = new ArrayList<>();
		labels.add(name(author));
		// A missing message or a createdAt that does not parse leaves the time out of the byline.
		Long time = message == null ? null : TrackMatcher.parseIso(message.createdAt);
		if (time != null)
			labels.add(date.format(new Date(time)));
		if (thread != null) {
			labels.add(context.getString(R.string.discussions_count, thread.messages));
			if (thread.authorOnly)
				labels.add(context.getString(R.string.discussions_private));
		}
		byline.setText(TextUtils.join(" · ", labels));
		// Both the line limit and the ellipsis are set on every bind because a recycled row may
		// come from the other mode.
		body.setMaxLines(thread == null ? Integer.MAX_VALUE : 3);
		body.setEllipsize(thread == null ? null : TextUtils.TruncateAt.END);
		body.setText(messageText(message));
		return row;
	}

	private String name(NotificationsPage.User user) {
		if (user == null)
			return context.getString(R.string.notif_deleted_user);
		if (!TextUtils.isEmpty(user.name))
			return user.name;
		return TextUtils.isEmpty(user.username) ? context.getString(R.string.notif_someone) :
				"@" + user.username;
	}

	/**
	 * A null message gives the thread placeholder. A deleted marker wins over a status. A status
	 * message shows a label rather than text: "review" and "done" have their own strings, and any
	 * other value reads as open.
	 */
	private String messageText(TrackThreads.Message message) {
		if (message == null)
			return context.getString(R.string.discussions_thread);
		if (message.deleted != null)
			return context.getString(R.string.discussions_deleted);
		if (message.status != null)
			return context.getString("review".equals(message.status.status)
					? R.string.discussions_status_review
					: "done".equals(message.status.status) ? R.string.discussions_status_done
					: R.string.discussions_status_open);
		return message.text;
	}
}
