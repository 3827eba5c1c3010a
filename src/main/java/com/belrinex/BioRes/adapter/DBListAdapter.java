package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.ResultDetailsActivity;
import com.belrinex.BioRes.activity.SelectDBsActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * List Adapter for the database table
 */
@SuppressWarnings("JavaDoc")
public class DBListAdapter extends BaseAdapter {
    private BaseActivity parent;
    /**
     * Narrowed in place by applyFilter, so filters stack on each other; resetFilters restores the
     * full list from DataSingleton.
     */
    private DB[] filteredList = new DB[0];
    private ListView list;
    private Runnable onDBSelectionChanged;
    private DBFilter filter = new DBFilter();
    private short currentTab;

    public DBListAdapter(BaseActivity parent, ListView listView) {
        this.parent = parent;
        list = listView;
        initList();
    }

    Activity getParent() {
        return parent;
    }

    public void setFilteredList(DB[] list) {
        filteredList = list;
    }

    public void setOnDBSelectionChanged(Runnable onDBSelectionChanged) {
        this.onDBSelectionChanged = onDBSelectionChanged;
    }

    public short getCurrentTab() {
        return currentTab;
    }

    public void reloadCurrentTab() {
        loadTab(currentTab, false);
    }

    /**
     * loads all the Databases for the current service
     */
    private void initList() {
        loadTab((short) 0, true);
    }

    /**
     * Resets to the full list before filtering, because applyFilter can only narrow the current
     * list. Passing true also drops any selection kept from the previous tab.
     */
    public void loadTab(short bit, boolean clearSelection) {
        currentTab = bit;

        if (clearSelection) //if a new db tab is loaded and there was an existing selection from the old tab it should be cleared
            DataSingleton.get().clearDBSelection();

        resetFilters(false);
        applyFilters(bit);
    }

    /**
     * applies the necessary filters to hide irrelevant content
     * @param bit the bit representing the currently selected tab
     */
    private void applyFilters(short bit) {
        //filter: algorithm for current test
        short mainFilter = 0;
        // A null or unlisted test type keeps only sendable DBs. mainFilter then stays 0, and the
        // "test" filter with 0 keeps every entry, since (x & 0) == 0.
        if(parent.getTestType() == null)
            applyFilter("send", (short) 1);
        else switch (parent.getTestType()) {
            case OBJECT:
                mainFilter = 2;
                break;
            case SELF:
                mainFilter = 1;
                break;
            case MUSIC:
                mainFilter = 32;
                break;
            default:
                applyFilter("send", (short) 1);
                break;
        }

        // The tab bit only filters when the splitDBs module is active and Config splits DBs for
        // this test type.
        if (Modules.splitDBs.isActivated() && Config.splitDBs(parent.getTestType()))
            applyFilter("tab", bit);
        applyFilter("test", mainFilter);

        // Only DBs whose JSON file is in the cache stay listed; the value passed is not used by
        // this filter.
        if (Config.offline)
            applyFilter("offline", (short) 0);
    }

    /**
     * Applies a specific Filter to the table view by comparing the given {@code val} with the value
     * of the Database Filter specified by {@code prop}. Valid filter properties are
     * "send", "test", "tab" and "offline".
     *
     * @param prop the name of the filter (case sensitive)
     * @param val the value that the specified filter (e.g. status) of a table entry have to have
     */
    public void applyFilter(String prop, short val) {
        // Each call replaces filteredList with the entries that pass, so repeated calls keep the
        // intersection. An unknown prop only logs and leaves the list unchanged.
        ArrayList<DB> list = new ArrayList<>();

        switch (prop) {
            case "send":
                for(short i = 0; i < filteredList.length; i++)
                    if (filteredList[i].isSendable() && val == 1 || !filteredList[i].isSendable() && val == 0)
                        list.add(filteredList[i]);
                setFilteredList(list.toArray(new DB[list.size()]));
                break;

            case "test":
                for(short i = 0; i < filteredList.length; i++)
                    if ((filteredList[i].getStatus() & val) == val)
                        list.add(filteredList[i]);
                setFilteredList(list.toArray(new DB[list.size()]));
                break;

            case "tab":
                for(short i = 0; i < filteredList.length; i++)
                    if ((filteredList[i].getTabs() & val) == val)
                        list.add(filteredList[i]);
                setFilteredList(list.toArray(new DB[list.size()]));
                break;

            case "offline":
                for (short i = 0; i < filteredList.length; i++)
                    if (FS_Utility.fileExistsInCache("DB_" + filteredList[i].getID() + ".json", parent))
                        list.add(filteredList[i]);
                setFilteredList(list.toArray(new DB[list.size()]));
                break;

            default:
                DebugUtility.logError("unknown property passed to 'applyFilter': " + prop);
        }
    }

    public void resetFilters(boolean notify) {
        setFilteredList(DataSingleton.get().getDBs());
        if(notify)
            notifyDataSetChanged();
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return filteredList.length;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public DB getItem(int position) {
        return filteredList[position];
    }

    public DB[] getItems() {
        return filteredList;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The DB id is the row id, and hasStableIds below tells the list that an id always refers
        // to the same entry.
        return getItem(position).getID();
    }

    /**
     * From {@link BaseAdapter} for use of an ItemId list
     *
     * @see android.widget.Adapter#getItemId(int)
     * @see android.widget.BaseAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns a custom View used as a listitem for the table
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // This holder is thrown away when a recycled view already carries one in its tag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = LayoutInflater.from(this.parent).inflate(R.layout.listitem_dbs, null);

            holder.name = ((TextView) convertView.findViewById(R.id.tv_DBname));
            holder.credits = ((TextView) convertView.findViewById(R.id.tv_DBcredits));
            holder.packages = (TextView) convertView.findViewById(R.id.tv_packages);
            holder.button = ((ToggleButton) convertView.findViewById(R.id.tb_DB));

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final DB db = getItem(position);

        // Search matches go on a second line in braces below the title.
        if(db.getSearchResult().isEmpty()) //set title
            holder.name.setText(db.getTitle());
        else //add added search matches to title
            holder.name.setText(db.getTitle() + "\n{" + db.getSearchResult() + "}");

        //credits
        String credits = "";

        // Credits are hidden in SelectDBsActivity and whenever credits are not in use, so the view
        // is GONE.
        if (Modules.tests.useCredits() && !(this.parent instanceof SelectDBsActivity)) //check whether credits are needed
            credits += db.getCredits() + " " + this.parent.getString(R.string.credits);

        if (!credits.isEmpty()) {
            holder.credits.setText(credits);
            holder.credits.setVisibility(View.VISIBLE);
        } else
            holder.credits.setVisibility(View.GONE);

        //packages
        String packages = db.getPackages();

        if (packages.isEmpty())
            holder.packages.setVisibility(View.GONE); //do not print an empty packages text
        else {
            holder.packages.setText(packages);
            holder.packages.setVisibility(View.VISIBLE);
        }

        //add link to details in name textview
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getParent().getApplicationContext(), ResultDetailsActivity.class);
                // Reads the entry at this position when the click happens, not the db captured
                // when the row was bound.
                intent.putExtra(ResultDetailsActivity.EXTRA_DB_ID, filteredList[position].getID());
                getParent().startActivity(intent);
            }
        });

        //set title color
        if (!Modules.splitDBs.isActivated() && Config.splitDBs(this.parent.getTestType())) //regular test
            holder.name.setTextColor(DataUtility.getColor(R.color.blue_normal, this.parent));
        else //general layout
            holder.name.setTextColor(DataUtility.getColor(android.R.color.black, this.parent));

        //mark db as selected
        holder.button.setHint(Integer.toString(position));
        // The old listener is detached before restoring the checked state. Otherwise a recycled
        // row's previous listener would fire and change the selection of another DB.
        holder.button.setOnCheckedChangeListener(null);
        holder.button.setChecked(db.isSelected());
        holder.button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean selected) {
                // The row position travels in the button hint, so a recycled button reports the
                // row it currently shows. The short cast wraps above 32767.
                short pos = (short) Integer.parseInt((String) buttonView.getHint());

                //set selection
                db.setSelected(selected);

                // Selecting a "single" DB deselects every other listed entry. Selecting a normal
                // DB deselects the first selected single DB. Only entries in filteredList are
                // touched.
                if (getItem(pos).isSingle() && selected) { //a "single" db?
                    Toast.makeText(getParent(), R.string.single_db, Toast.LENGTH_LONG).show(); //show warning

                    //deselect other checked
                    for (short i = 0; i < getCount(); i++)
                        if (i != pos) {
                            getItem(i).setSelected(false);

                            // Unchecking a visible toggle fires its own listener, which runs
                            // onDBSelectionChanged again for that row.
                            uncheckChildIfVisible(i);
                        }
                } else if (selected) //does a single db exist, that is already checked?
                    for (short i = 0; i < getCount(); i++)
                        if (getItem(i).isSingle() && getItem(i).isSelected()) {

                            getItem(i).setSelected(false);

                            uncheckChildIfVisible(i);

                            break;
                        }

                if (onDBSelectionChanged != null)
                    onDBSelectionChanged.run();
            }
        });

        return convertView;
    }

    void uncheckChildIfVisible(final short pos) {
        // The child index is the adapter position minus the first visible position, corrected for
        // header rows.
        short firstVis = (short) (list.getFirstVisiblePosition() - list.getHeaderViewsCount());

        if (firstVis <= pos && list.getLastVisiblePosition() >= pos) { //update visible entries
            // Because the list can be scrolled, only access the visible ones

            ((ToggleButton) list.getChildAt(pos - firstVis).findViewById(R.id.tb_DB))
                    .setChecked(false);
        }
    }

    /**
     * Adds all Databases with a matching keyword in their result fields to the list,
     * sorts it by title and applies the filters of the current tab again
     */
    public void addDBsWithMatchingResults() {
        //try get entries with set search results
        ArrayList<DB> matches = new ArrayList<>(filteredList.length);
        // Search matches come from all DBs in DataSingleton, not only those currently listed;
        // contains() relies on DB equality to avoid duplicates.
        for (DB db : DataSingleton.get().getDBs()) //iterate all entries to find those with set search results
            if (!db.getSearchResult().isEmpty())
                matches.add(db);

        //add all not found
        for (DB db : filteredList)
            if (!matches.contains(db))
                matches.add(db);

        //sort for alphabetic display
        Collections.sort(matches, new Comparator<DB>() {
            @Override
            public int compare(DB lhs, DB rhs) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        //replace list
        filteredList = matches.toArray(new DB[matches.size()]);
        // Matches stay listed only if they also pass the current tab, test, send and offline
        // filters.
        applyFilters(currentTab);

        notifyDataSetChanged();
    }

    /**
     * Same as the initial load: tab 0 with the selection cleared.
     */
    public void swapLists() {
        loadTab((short) 0, true);
    }

    /**
     * Holds all the Views from one List entry in one place to increase performance
     */
    static class ViewHolder {
        ToggleButton button;
        TextView name;
        TextView packages;
        TextView credits;
    }

    public Filter getFilter() {
        return filter;
    }

    private class DBFilter extends Filter {
        private String lastQuery = "";

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // No result values means an empty list rather than keeping the old one.
            if (results.values == null)
                setFilteredList(new DB[0]);
            else
                setFilteredList((DB[]) results.values);
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint.toString().toLowerCase(Locale.getDefault());
            // A query that extends the last one (for example "ab" after "a") searches the already
            // narrowed list. Any other query reloads the tab first. Every string starts with "",
            // so the first query never reloads. This runs on a worker thread, so the reload is
            // done and announced on the UI thread, where the list reads filteredList.
            if (!query.startsWith(lastQuery)) { //query does not refine the last one => search all list entries again
                FutureTask<Void> reload = new FutureTask<>(new Runnable() {
                    @Override
                    public void run() {
                        reloadCurrentTab();
                        notifyDataSetChanged();
                    }
                }, null);
                parent.runOnUiThread(reload);
                try {
                    reload.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
            lastQuery = query;

            ArrayList<DB> matchList = new ArrayList<>();

            for (short i = 0; i < filteredList.length; i++) //filter list
                if (filteredList[i].getTitle().toLowerCase(Locale.getDefault()).contains(query))
                    matchList.add(filteredList[i]);

            FilterResults res = new FilterResults();
            res.count = matchList.size();
            res.values = matchList.toArray(new DB[res.count]);

            return res;
        }
    }
}
