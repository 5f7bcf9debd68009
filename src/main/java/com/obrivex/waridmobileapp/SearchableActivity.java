/*
 * Runs a live search over the unit items from the CMS store, shown in one list fragment kept under
 * a fixed tag. onCreate forces the keyboard open and turns the title bar into the search field.
 * The field's end icons act as back and clear buttons, and their sides swap for Urdu. onCreate
 * also adds the root fragment with a null ID list unless one already exists. After each text
 * change, handleIntent, doMySearch, getFilteredSet and isFilterFoundInItemTokens run in that
 * order, and the matching IDs go to the fragment.
 */
package com.obrivex.waridmobileapp;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressLint("ClickableViewAccessibility")
public class SearchableActivity extends DefaultActivity
{
    /**
     * The single list fragment is added and looked up under this tag, so a recreated activity
     * reuses the existing fragment instead of stacking a second one.
     */
    public static final String ROOT_FRAGMENT = "ROOT_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so typing can start at once; onPause hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        setTitleText("");

        getLogoButton().setVisibility(View.GONE);

        final NoMenuEditText et = (NoMenuEditText) findViewById(R.id.searchview);
        et.setVisibility(View.VISIBLE);

        et.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                String newText = et.getText().toString();

                // The query rides as an extra on the activity's own launch intent, so each change
                // overwrites the previous text before the search runs.
                Intent intent = getIntent();
                intent.putExtra(SearchManager.QUERY, newText);
                handleIntent(intent);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
            }
        });

        et.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean result = false;
                boolean isRTL = ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU);

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // A tap counts as hitting the end icon (drawable index 2) when its raw X lies
                    // within that icon's width of the field's right edge. There it clears the text
                    // in left-to-right layouts and closes the screen in Urdu.
                    if (event.getRawX() >= (et.getRight() - et.getCompoundDrawables()[2].getBounds().width()))
                    {
                        result = true;

                        if (isRTL)
                        {
                            finish();
                        }
                        else
                        {
                            et.setText(null);
                        }
                    }
                    else if (event.getRawX() <= (et.getLeft() + et.getCompoundDrawables()[0].getBounds().width()))
                    {
                        result = true;
                        if (isRTL)
                        {
                            et.setText(null);
                        }
                        else
                        {
                            finish();
                        }
                    }
                }
                // Returning true consumes the UP event on an icon. Any other touch is left to the
                // field's normal handling.
                return result;
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();

        ListItemsFragment rootFragment = (ListItemsFragment) fragmentManager.findFragmentByTag(ROOT_FRAGMENT);
        Bundle args = new Bundle();
        // The first fragment gets a null ID list, the same value showResults passes when a search
        // yields nothing.
        args.putStringArray("ITEM_IDS", null);

        // The fragment manager restores a tagged fragment after recreation, so a new one is
        // created only when none is found.
        if (rootFragment == null)
        {
            // create fragment at root
            rootFragment = new ListItemsFragment();
            rootFragment.setArguments(args);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.activity_content, rootFragment, ROOT_FRAGMENT);
            transaction.commit();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The search field's window token is used to hide the keyboard that onCreate forced open.
        imm.hideSoftInputFromWindow(findViewById(R.id.searchview).getWindowToken(), 0);
    }

    private void handleIntent(Intent intent)
    {

        // get the search query from the intent
        final String query = intent.getStringExtra(SearchManager.QUERY);

        // search using the query
        String[] subcodes = doMySearch(query);

        // show the matching items
        showResults(subcodes);
    }

    /**
     * Null subcodes means the query was empty or matched nothing; in that case nothing happens if
     * no fragment exists. Otherwise the IDs go into a newly created fragment, or into
     * updateItemsList on the existing one.
     */
    private void showResults(String[] subcodes)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        ListItemsFragment rootFragment = (ListItemsFragment) fragmentManager.findFragmentByTag(ROOT_FRAGMENT);

        if (subcodes != null)
        {
            Bundle args = new Bundle();
            args.putStringArray("ITEM_IDS", subcodes);

            if (rootFragment == null)
            {
                // create fragment at root
                rootFragment = new ListItemsFragment();
                rootFragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.activity_content, rootFragment, ROOT_FRAGMENT);
                transaction.commit();
            }
            else
            {
                rootFragment.updateItemsList(args);
            }
        }
        else if (rootFragment != null)
        {
            rootFragment.updateItemsList(null);
        }
    }

    /**
     * Returns the IDs of items that match every word of the query, or null for a null or empty
     * query or when nothing matches. Each word narrows the list left by the one before it.
     * Example: "sms we" keeps items with a token "sms" and a token starting with "we", while "sms
     * we " needs a token exactly "we". A query of only spaces becomes one empty word that matches
     * only an empty token.
     */
    private String[] doMySearch(String query)
    {
        String[] subcodes = null;
        if (query != null && !query.equals(""))
        {
            IUnitItem[] items = ResourceManager.CMSStoreHelper.getAllUnitItems(this);

            // a trailing space means the last word is complete and must match exactly
            boolean isPartialFilter = !query.endsWith(" ");

            String[] strs = query.trim().split("\\s+");

            // The fixed-size list from Arrays.asList is only read, because each filtering pass
            // builds a new list.
            List<IUnitItem> filteredSet = Arrays.asList(items);

            for (int idx = 0; idx < strs.length; idx++)
            {
                String filter = strs[idx];

                if (idx == (strs.length - 1))
                {
                    filteredSet = this.getFilteredSet(filter, filteredSet, isPartialFilter);
                }
                else
                {
                    filteredSet = this.getFilteredSet(filter, filteredSet, false);
                }
            }


            if (filteredSet.size() > 0)
            {
                subcodes = new String[filteredSet.size()];

                int idx = 0;
                for (IUnitItem item : filteredSet)
                {
                    subcodes[idx++] = item.get_id();
                }
            }
        }
        return subcodes;
    }

    /**
     * Items whose token array is null are dropped, so they never appear in any result.
     */
    private ArrayList<IUnitItem> getFilteredSet(String filter, List<IUnitItem> filteredSet, boolean isPartialFilter)
    {
        ArrayList<IUnitItem> resultSet = new ArrayList<IUnitItem>();
        for (IUnitItem item : filteredSet)
        {
            String[] tokens = item.getSearchTokens();
            if (tokens != null)
            {
                if (this.isFilterFoundInItemTokens(filter, tokens, isPartialFilter))
                {
                    resultSet.add(item);
                }
            }
        }

        return resultSet;
    }

    /**
     * Both sides are lowercased in the English locale, so matching ignores case the same way under
     * any device locale. Partial mode accepts a token that starts with the filter, and exact mode
     * needs equality; the first hit ends the loop.
     */
    private boolean isFilterFoundInItemTokens(String filter, String[] tokens, boolean isPartialFilter)
    {
        boolean tokenMatched = false;

        for (String token : tokens)
        {
            token = token.toLowerCase(Locale.ENGLISH);
            filter = filter.toLowerCase(Locale.ENGLISH);

            if (isPartialFilter)
            {
                if (token.startsWith(filter))
                {
                    tokenMatched = true;
                    break;
                }
            }
            else if (filter.equals(token))
            {
                tokenMatched = true;
                break;
            }
        }
        return tokenMatched;
    }
}
