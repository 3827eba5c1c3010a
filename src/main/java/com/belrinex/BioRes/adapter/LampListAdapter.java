package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.utils.DebugUtility;
import com.philips.lighting.model.PHLight;

import java.util.List;

/**
 * An adapter that produces a list of {@link PHLight} lamps.
 */
@SuppressWarnings("JavaDoc")
public class LampListAdapter extends BaseAdapter {
    public static final byte VIEW_PHILIPS_LIGHT = 0;
    public static final byte VIEW_DISPLAY = 1;

    private List<PHLight> lights;
    private BaseActivity ctx;

    /**
     * When true, one extra "Display" row follows all lights.
     */
    private boolean hasDisplayEntry = false;

    /**
     * Creates a LampListAdapter
     * @param lamps     list of the lights to show
     * @param ctx       the activity used
     * @param display   true to enable a following special "Display" view as last entry
     */
    public LampListAdapter(List<PHLight> lamps, BaseActivity ctx, boolean display) {
        lights = lamps;
        this.ctx = ctx;
        hasDisplayEntry = display;
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // With the display entry, 3 lights give 4 rows.
        if (hasDisplayEntry)
            return lights.size() + 1;
        else
            return lights.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public PHLight getItem(int position) {
        // The display row has no PHLight, so callers get null.
        if (getItemViewType(position) == VIEW_PHILIPS_LIGHT) //PHLight-view?
            return lights.get(position);
        else  //Display-view
            return null;
    }

    /**
     * @see android.widget.Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return hasDisplayEntry ? 2 : 1;
    }

    /**
     * @see android.widget.Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Only the position equal to lights.size() is the display row. With 3 lights, positions
        // 0–2 are lamps and 3 is Display. Without the display entry that position is never
        // requested.
        return (position == lights.size()) ? VIEW_DISPLAY : VIEW_PHILIPS_LIGHT;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Lamp ids are the hash of the luminaire unique id; the display row always gets id 0.
        return getItemViewType(position) == VIEW_PHILIPS_LIGHT ? getItem(position).getLuminaireUniqueId().hashCode() : 0;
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Both row types share listitem_lamp, so a holder can be reused across types.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.listitem_lamp, null);

            holder.text = (TextView) convertView.findViewById(R.id.tv_lamp);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        switch (getItemViewType(position)) {
            case VIEW_PHILIPS_LIGHT: {
                // The last known state may be unknown, shown as "?".
                Boolean isOn = getItem(position).getLastKnownLightState().isOn();
                String onOffState;

                if(isOn == null)
                    onOffState = "?";
                else if(isOn)
                    onOffState = ctx.getString(R.string.on);
                else
                    onOffState = ctx.getString(R.string.off);

                holder.text.setText(onOffState + ": " + getItem(position).getName() + " - "
                        + getItem(position).getManufacturerName());
                break;
            }
            case VIEW_DISPLAY:
                holder.text.setText(R.string.display);
                break;
            default:
                DebugUtility.log("Unbekannter View!");
        }
        return convertView;
    }

    public void setLights(List<PHLight> lamps, boolean notify) {
        lights = lamps;

        // With notify false, the caller must notify before the list shows the new lamps.
        if (notify)
            notifyDataSetChanged();
    }
    /**
     * Holds all the Views from one List entry in one place to increase performance
     */
    class ViewHolder {
        TextView text;
    }
}
