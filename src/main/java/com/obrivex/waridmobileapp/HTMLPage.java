/*
 * Represents one CMS HTML page, built from a JSON item or restored from a Parcel, and gives list
 * screens its localized title, detail, content, icon and search tokens. English or Urdu text is
 * picked at each call from the language of ResourceManager.AppLocale.locale. getIntent opens
 * ContainerActivity with the page code. That activity looks the item up again and calls getScreen,
 * whose HTMLPageFragment renders the content as HTML with tappable links. isFullyCompat compares
 * the stored subscriber subtype with the page's SubType.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrivex.json.JSONObject;

/**
 * A CMS HTML page: Code, SubType, Title, Description, Content required; UR_Title, UR_Description, UR_Content, IconId, SearchTags optional.
 */
public class HTMLPage implements IUnitItem
{
    private String _code;
    private String _compatId;
    private String _urTitle;
    private String _title;
    private String _urDescription;
    private String _description;
    private String _urContent;
    private String _content;
    private int _iconId;
    private String _searchTokens[];

    /**
     * getString throws JSONException when a required key is missing. Optional texts default to ""
     * and IconId defaults to 0.
     */
    public HTMLPage(JSONObject item)
    {
        this(item.getString("Code"),
                item.getString("SubType"),
                item.optString("UR_Title"),
                item.getString("Title"),
                item.optString("UR_Description"),
                item.getString("Description"),
                item.optString("UR_Content"),
                item.getString("Content"),
                item.optInt("IconId"),
                item.optString("SearchTags"));
    }

    private HTMLPage(String code, String compatId, String urTitle, String title, String urDescription, String description, String urContent, String content, int iconId, String searchTags)
    {
        _code = code;
        _compatId = compatId;
        _urTitle = urTitle;
        _title = title;
        _urDescription = urDescription;
        _description = description;
        _urContent = urContent;
        _content = content;
        _iconId = iconId;

        // Same search-token rules as AppItem and ActionItem.
        if( searchTags == null || searchTags.equals("null") || searchTags.equals("N/A") || searchTags.equals("") ) {
            String[] engTokens = _title.split("\\s+");

            if( _urTitle != null ) {
                // From JSON the Urdu title is "" rather than null when absent, so this branch
                // still runs, and "" splits into one empty token.
                String[] urTokens = _urTitle.split("\\s+");
                _searchTokens = Globals.concat(engTokens, urTokens);
            } else {
                _searchTokens = engTokens;
            }
        } else {
            _searchTokens = searchTags.split(";");
        }
    }

    public Boolean isSingle()
    {
        return true;
    }

    public int describeContents()
    {
        return 0;
    }

    public String get_id()
    {
        return _code;
    }

    public String get_title()
    {
        // Html.fromHtml strips tags and decodes entities, so "Tom &amp; Jerry" gives "Tom &
        // Jerry".
        return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? Html.fromHtml(_urTitle, null, null).toString() : Html.fromHtml(_title, null, null).toString();
    }

    public String get_detail()
    {
        // Returns the Urdu field as it is, "" when the item had none.
        return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? _urDescription : _description;
    }

    public String get_content()
    {
        return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? _urContent : _content;
    }

    public Bitmap getDrawable(Context context, int colorMode)
    {
        Image img = ResourceManager.CMSStoreHelper.getImageWithID(context, _iconId);
        // Returns null when the CMS store has no image with this id.
        return img != null ? img.getDrawable(context) : null;
    }

    public static final Parcelable.Creator<HTMLPage> CREATOR = new Parcelable.Creator<HTMLPage>()
    {
        public HTMLPage createFromParcel(Parcel source)
        {
            return new HTMLPage(source);
        }

        public HTMLPage[] newArray(int size)
        {
            return new HTMLPage[size];
        }
    };

    /**
     * Field order must mirror writeToParcel.
     */
    public HTMLPage(Parcel parcel)
    {
        _code = parcel.readString();
        _compatId = parcel.readString();
        _urTitle = parcel.readString();
        _title = parcel.readString();
        _urDescription = parcel.readString();
        _description = parcel.readString();
        _urContent = parcel.readString();
        _content = parcel.readString();
        _iconId = parcel.readInt();
        Bundle b = parcel.readBundle();
        // Search tokens travel inside a Bundle under the SEARCH_TOKENS key, matching
        // writeToParcel.
        _searchTokens = b.getStringArray(SEARCH_TOKENS);
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        // Writes the fields in the same order the Parcel constructor reads them. Changing one side
        // alone shifts every later field.
        parcel.writeString(_code);
        parcel.writeString(_compatId);
        parcel.writeString(_urTitle);
        parcel.writeString(_title);
        parcel.writeString(_urDescription);
        parcel.writeString(_description);
        parcel.writeString(_urContent);
        parcel.writeString(_content);
        parcel.writeInt(_iconId);
        Bundle b = new Bundle();
        b.putStringArray(SEARCH_TOKENS, _searchTokens);
        parcel.writeBundle(b);
    }

    public Intent getIntent(Context context)
    {
        Intent intent = new Intent(context, ContainerActivity.class);
        // ContainerActivity reads this "Subcode" extra to find the item again.
        intent.putExtra("Subcode", _code);
        return intent;
    }

    public int getSubTypeCompatId()
    {
        // "Both" gives 2 and "Prepaid" gives 0. Any other text, for example "Postpaid", gives 1.
        return _compatId.equals("Both") ? 2 : _compatId.equals("Prepaid") ? 0 : 1;
    }

    @Override
    public String[] getSearchTokens() {
        return _searchTokens;
    }

    @Override
    public Fragment getScreen(Context context)
    {
        Fragment fragment = new HTMLPageFragment();
        Bundle b = new Bundle();
        // The content is chosen by the locale at the time the screen is created.
        b.putString(HTMLPageFragment.HTML_CONTENT, get_content());
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public boolean isFullyCompat(Context context)
    {
        // "PREP" maps to 0 and any other stored subtype to 1. A stored "PREP" matches a page whose
        // SubType is "Prepaid" or "Both", but not "Postpaid".
        int subtypeId = PersistentData.getDataField(context, "subtype").equals("PREP") ? 0 : 1;
        int compatType = getSubTypeCompatId();
        return subtypeId == compatType || compatType == 2;
    }

    /**
     * Shows the page's HTML in the about screen's layout, with tappable links.
     */
    public static class HTMLPageFragment extends Fragment
    {
        static final String HTML_CONTENT = "HTML_CONTENT";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Reuses the about screen's layout, whose about_textview holds the page text.
            return inflater.inflate(R.layout.about_screen_layout, container, false);
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState)
        {
            super.onViewCreated(v, savedInstanceState);
            TextView tv = (TextView) v.findViewById(R.id.about_textview);
            // Missing content falls back to "". HtmlTagHandler receives the tags that fromHtml
            // does not handle itself.
            tv.setText(Html.fromHtml(getArguments().getString(HTML_CONTENT, ""), null, new HtmlTagHandler()));
            // LinkMovementMethod makes the links in the rendered HTML respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
