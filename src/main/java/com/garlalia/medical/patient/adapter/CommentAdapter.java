/*
 * Shows a comment thread as chat rows, using one layout for the current user's comments and
 * another for everyone else's. Either setComments overload replaces the list, and addCommentToList
 * appends one comment. Rows are either served to a list view through the BaseAdapter methods or
 * built all at once into a plain container by fillList. For other people's comments, getView looks
 * the commenter up in the local friend store to get a name initial and an avatar.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.Comment;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.DateGapParser;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Comment> data = new ArrayList<Comment>();
	/**
	 * Read once at construction, and every side decision compares against this user's id, so a
	 * change of user needs a new adapter.
	 */
	private User user ;
	private final UserFriendDao friends;

	public CommentAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		user=MedicalApp.getInstance().getCurrentUser();
		friends=new UserFriendDao(context);
	}

	/**
	 * replace data
	 * @param json
	 * @throws ParseException
	 * @throws JSONException
	 */
	public void setComments(String json) throws ParseException,
			JSONException {
		// The list is cleared before parsing, so an exception partway through leaves only the
		// comments parsed before it. Nothing notifies observers here; call fillList or
		// notifyDataSetChanged afterwards.
		data.clear();
		if (!TextUtils.isEmpty(json)) {
			JSONArray comments = new JSONArray(json);
			for (int i = 0; i < comments.length(); i++) {
				Comment comment = new Comment(comments.getString(i));
				data.add(comment);
			}
		}
	}

	public void setComments(List<Map<String, Object>> comments)  {
		// Each map needs userId, commentId, createDate and content. An item whose content does not
		// parse as JSON is logged and skipped, and the remaining items are still added.
		data.clear();
		for (Map<String, Object> item : comments) {
			Comment comment;
			try {
				comment = new Comment();
				comment.setUserId(item.get("userId").toString());
				comment.setCommentId(item.get("commentId").toString());
				comment.setCreateDate(item.get("createDate").toString());
				// Drops a quote just before the first brace and every quote right after a closing
				// brace, so an object that arrived wrapped in quotes still parses: "{"chat":"hi"}"
				// with its outer quotes becomes {"chat":"hi"}, and its chat is hi.
				String content = item.get("content").toString().replaceFirst("\"\\{", "\\{")
						.replaceAll("\\}\"", "\\}");
				JSONObject obj = new JSONObject(content);
				// A content object without chat still adds a comment, with its chat left unset.
				if (obj.has("chat")) {
					comment.setChat(obj.getString("chat"));
				}
				data.add(comment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void fillList(ViewGroup layout) {
		// Builds a fresh row for every comment with no recycling, for containers that are not
		// adapter views. Earlier children are removed first so repeated calls do not stack rows.
		layout.removeAllViews();
		for (int i = 0; i < this.getCount(); i++) {
			layout.addView(getView(i, null, layout));
		}
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks the current user's own comments, and getView relies on it to pick the
		// right-hand layout.
		return TextUtils.equals(((Comment) getItem(position)).getUserId(), user.getUserId()) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment comment = (Comment) getItem(position);
		boolean mine = getItemViewType(position) == 1;
		Holder holder = null;
		// The side is chosen only when inflating; the view types above let a list recycle a row
		// only into a comment of the same side.
		if (convertView == null) {
			if (mine) {
				convertView = inflater.inflate(R.layout.comment_right, null);
			} else {
				convertView = inflater.inflate(R.layout.comment_left, null);
			}
			holder = new Holder();
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The placeholder is set before the avatar load so the head is not blank while the image
		// arrives: my own initial, a friend's, or none for a commenter not in the friend store.
		UserFriend f = mine ? null : friends.getUserFriendById(comment.getUserId());
		SysUtils.setImageByLastName(mine ? user.getRealName() : f != null ? f.getRealName() : null, holder.head);
		if (holder.head != null) {
			if (mine) {
				BitmapHelper.setAsyncBitmap(context, holder.head, user.getHead());
			} else if (f != null) {
				BitmapHelper.setAsyncBitmap(context, holder.head, f.getHead());
			}
		}
		holder.content.setText(comment.getChat());
		// A createDate that DateGapParser cannot parse shows an empty date instead of failing the
		// row.
		try {
			holder.createDate.setText(DateGapParser.getGap(
					comment.getCreateDate(), true));
		} catch (ParseException e) {
			holder.createDate.setText("");
		}
		return convertView;
	}

	/**
	 * appends a comment and adds its view to the container
	 * @param layout container
	 * @param comment comment;
	 */
	public void addCommentToList(ViewGroup layout, Comment comment) {
		data.add(comment);
		// The row is built for the last index, so the comment must be appended first. Unlike
		// fillList, existing children stay in place.
		layout.addView(this.getView(data.size()-1, null, layout));
	}
	

	/**
	 * ViewUtils.inject fills these fields from the annotated ids. getView null-checks head, but it
	 * uses the date and content views directly.
	 */
	private class Holder {
		@ViewInject(R.id.medical_record_comment_create_date)
		public TextView createDate;
		@ViewInject(R.id.medical_record_comment_content)
		public TextView content;
		@ViewInject(R.id.medical_record_comment_head)
		public ImageView head;
	}


}
