package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.SelectUserMed;
import com.belrinex.BioRes.model.Group;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List of Groups in the {@link SelectUserMed}
 */
@SuppressWarnings("JavaDoc")
public class GroupListAdapter  extends BaseExpandableListAdapter {
    private final SelectUserMed parent;
    /**
     * Index i holds the users of group i. Index 0 instead collects every user who is in none of
     * groups 1 and up, whatever group 0's own members are.
     */
    private ArrayList<ArrayList<User>> rel;

    public GroupListAdapter(SelectUserMed parent) {
        this.parent = parent;
        createRelations();
    }

    @Override
    public void notifyDataSetChanged() {
        // Relations are rebuilt before notifying so the child counts match the current groups and
        // users.
        createRelations();
        super.notifyDataSetChanged();
    }

    /**
     * Creates the groups to users relation and processes "no group" users as well as
     * possibly not yet existing groups
     */
    private void createRelations() {
        // Runs from the constructor, so the parent's groups and user adapter must already be
        // available.
        DebugUtility.log("groups", getGroupCount()+"");
        DebugUtility.log("users", parent.getUserAdapter().getCount()+"");

        rel = new ArrayList<>(getGroupCount());
        //group 0 is a specific group holding all users that are not in other groups
        rel.add(new ArrayList<User>());

        //maps users not assigned to groups yet
        boolean[] otherUsers = new boolean[parent.getUserAdapter().getCount()];
        //set true as default
        Arrays.fill(otherUsers, true);

        // Starts at 1 because group 0 is filled from the leftovers below. A user in several groups
        // appears under each of them.
        for(int i = 1; i < getGroupCount(); i++) {
            rel.add(new ArrayList<User>());

            //add all users assigned to the current group to the relation
            for(int j = 0; j < parent.getUserAdapter().getCount(); j++) {
                final User user = parent.getUserAdapter().getItem(j);
                if(getGroup(i).isMember(user.getID())) {
                    rel.get(i).add(user);
                    otherUsers[j] = false;
                }
            }
        }
        //add all users that have not yet been assigned to one of the (other) groups
        for(int i = 0; i < parent.getUserAdapter().getCount(); i++)
            if(otherUsers[i])
                rel.get(0).add(parent.getUserAdapter().getItem(i));
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {
        return parent.getGroups().length;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return rel.get(groupPosition).size();
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    @Override
    public Group getGroup(final int groupPosition) {
        return parent.getGroups()[groupPosition];
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    @Override
    public User getChild(int groupPosition, final int childPosition) {
        return rel.get(groupPosition).get(childPosition);
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(final int groupPosition) {
        return getGroup(groupPosition).getID();
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return getChild(groupPosition, childPosition).getID();
    }

    /**
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, View, ViewGroup)
     */
    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        //check for reuse, create new view if necessary
        boolean createdView = false;
        if(convertView == null) {
            convertView = LayoutInflater.from(this.parent).inflate(android.R.layout.simple_expandable_list_item_1, null);
            createdView = true;
        }

        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);

        // Styling happens only on newly inflated views; recycled ones already have it, so the
        // padding does not grow by 10 px on every reuse.
        if(createdView) {
            tv.setTextColor(DataUtility.getColor(R.color.blue_dark, this.parent));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.parent.getResources().getDimension(R.dimen.listitem));
            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop() + 10, tv.getPaddingRight(), tv.getPaddingBottom() + 10); //space between entries
        }

        //set group count and name
        if(rel.get(groupPosition).size() > 0)
            tv.setText(getGroup(groupPosition).getName() + " (" + rel.get(groupPosition).size() + ")");
        else
            tv.setText(getGroup(groupPosition).getName() + " (" + this.parent.getString(R.string.empty) + ")");

        return convertView;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, View, ViewGroup)
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows use the same layout as UserListAdapter.
        return UserListAdapter.inflateUser(convertView, getChild(groupPosition, childPosition), this.parent);
    }

    /**
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
