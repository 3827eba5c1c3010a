/*
 * Shows the users of SelectUserActivity, narrowed by a text filter. getFilter builds a Filter that
 * reads the activity's full user array and matches the lowercased text against first name, last
 * name and email. publishResults stores the matches in filteredUsers and redraws. filteredUsers
 * starts null, so a filter must have published once before getCount or getItem is called. Row
 * views come from the static inflateUser, which takes a BaseActivity context and so is not tied to
 * this adapter.
 */
package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UserListAdapter extends BaseAdapter implements Filterable {

	private SelectUserActivity parent;
	private List<User> filteredUsers;

	public UserListAdapter(SelectUserActivity activity) {
		parent = activity;
	}

	/**
	 * Used by the anonymous Filter to read the current user array from the activity.
	 */
	SelectUserActivity getParent() {
		return parent;
	}

	private void setFilteredUsers(List<User> filteredUsers) {
		this.filteredUsers = filteredUsers;
	}

	@Override
	public int getCount() {
		return filteredUsers.size();
	}

	@Override
	public User getItem(int position) {
		return filteredUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getID();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return inflateUser(convertView, getItem(position), this.parent);
	}

	@SuppressLint("InflateParams")
	static View inflateUser(View convertView, User user, BaseActivity ctx) {
		// This holder is replaced by the tagged one when a view is recycled. A fresh one is filled
		// only for a new inflation.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.listitem_users, null);

			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.birthday = (TextView) convertView.findViewById(R.id.tv_birthday);
			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		holder.name.setText(new StringBuilder().append(user.getFirstname()).append(" ").append(user.getLastname()).toString());

		// A birthday of 0 means none is stored. The else branch sets the view VISIBLE again
		// because a recycled row may have been hidden earlier.
		if (user.getBirthday() == 0l)
			holder.birthday.setVisibility(View.GONE);
		else {
			holder.birthday.setText(DataUtility.getFormattedBirthday(user, ctx));
			holder.birthday.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name, birthday;
	}

	@Override
	public Filter getFilter() {
		final Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Android's Filter runs this on a worker thread, while publishResults runs
				// afterwards on the UI thread.
				DebugUtility.log("filtering users with: " + constraint);
				// The constraint and every user field are lowercased with the same default locale,
				// so matching ignores case.
				constraint = constraint.toString().toLowerCase(Locale.getDefault());
				final FilterResults results = new FilterResults();

				final ArrayList<User> users = new ArrayList<User>();

				// An empty constraint keeps every user in the activity's order.
				if (constraint.length() == 0)
					users.addAll(Arrays.asList(getParent().getUsers()));
				else {

					// The else-if chain adds each user at most once. For example, the constraint
					// "an" matching the first name stops the checks, so a matching last name or
					// email cannot add that user again.
					for (short i = 0; i < getParent().getUsers().length; i++) {
						final User u = getParent().getUsers()[i];
						// filter first name
						if (u.getFirstname().toLowerCase(Locale.getDefault()).contains(constraint.toString()))
							users.add(u);
						// filter last name
						else if (u.getLastname().toLowerCase(Locale.getDefault()).contains(constraint.toString()))
							users.add(u);
						// filter e-Mail
						else if (u.getEmail().toLowerCase(Locale.getDefault()).contains(constraint.toString()))
							users.add(u);
					}
				}
				results.count = users.size();
				results.values = users;

				return results;

			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the list reference with the new result list. notifyDataSetChanged then
				// makes getCount and getView use it.
				setFilteredUsers((List<User>) results.values);
				notifyDataSetChanged();
			}
		};
		return filter;
	}

}
