/*
 * Stops the text action menus of an EditText by installing one callback from every constructor
 * that refuses to create any action mode.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * EditText that never shows the cut/copy/paste action menu.
 */
public class NoMenuEditText extends EditText
{
    public NoMenuEditText(Context context)
    {
        super(context);
        init();
    }

    public NoMenuEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public NoMenuEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        ActionMode.Callback noMenu = new ActionMode.Callback()
        {
            // Returning false here cancels the action mode, so no menu is built or shown.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        };
        setCustomSelectionActionModeCallback(noMenu);
        // The insertion callback, for the menu at the cursor, exists only from API 23, so older
        // devices block only the selection menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setCustomInsertionActionModeCallback(noMenu);
    }
}
