package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;

/**
 *
 * Adapter custumized for language selection array in the Settings
 *
 */
public class LanguageAdapter extends BaseAdapter {

    /**
     * The String array containing the language names
     */
    private static final String[] languages = {null, "deutsch", "english", "русский", "magyar", "español" };

    /**
     * The String array containing the locale codes positioned equally to the languages above
     */
    public static final String[] locales = {null, "de", "en", "ru", "hu", "es" };

    private final Context context;

    public LanguageAdapter(Context ctx) {
        context = ctx;
        // languages is static, so each construction overwrites the shared first entry with the
        // device-language label in this context's current language.
        languages[0] = context.getString(R.string.device_language);
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The count comes from locales, so both arrays must keep the same length and order.
        return locales.length;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public String getItem(int position) {
        return languages[position];
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, null);

        // The tag carries the locale code; for the device-language entry it is null.
        convertView.setTag(locales[position]);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));

        return convertView;
    }
}
