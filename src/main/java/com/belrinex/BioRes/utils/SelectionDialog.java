package com.belrinex.BioRes.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * a dialog to select elements from a given array
 */

public abstract class SelectionDialog<T> extends AlertDialog.Builder implements DialogInterface.OnClickListener
{
    /**
     * Holds only the items that passed filterItem, in display order, so a click index maps
     * directly onto it.
     */
    private final ArrayList<T> itemBuffer;

    public SelectionDialog(Context ctx,
                           int titleID,
                           T[] items)
    {
        super(ctx);
        itemBuffer = new ArrayList<>();
        // filterItem runs during construction, before subclass fields are initialized. Overrides
        // must not rely on them.
        setItems(items).setTitle(titleID);
    }

    private SelectionDialog<T> setItems(T[] items)
    {
        ArrayList<String> list = new ArrayList<>(items.length);
        for(T item: items)
            if(filterItem(item))
            {
                // Labels come from toString.
                list.add(item.toString());
                itemBuffer.add(item);
            }

        itemBuffer.trimToSize();
        setItems(list.toArray(new String[list.size()]), this);
        return this;
    }


    //
    // to be overridden
    //


    /**
     * decides which items to show
     * @param item the current item to examine
     * @return true if item should be shown
     */
    public abstract boolean filterItem(T item);
    /**
     *
     * @return the list of displayable items
     */
    public ArrayList<T> getItems()
    {
        return itemBuffer;
    }

    /**
     * which is the position in the filtered list, as passed to onClick.
     */
    public T getItem(int which)
    {
        return itemBuffer.get(which);
    }
}
