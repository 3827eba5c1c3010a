package com.belrinex.BioRes.adapter;

import android.widget.BaseAdapter;

/**
 * Base for adapters whose entries can be checked and whose whole choice can be inverted.
 */
public abstract class InvertableAdapter extends BaseAdapter {
    /**
     * One flag per entry; getSelected returns this array itself.
     */
    boolean[] selected;

    /**
     *
     * @return a list of booleans storing the checked state of each entry
     */
    public boolean[] getSelected() {
        return  selected;
    }

    public abstract void invertChoice();
}
