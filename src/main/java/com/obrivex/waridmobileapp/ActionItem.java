/*
 * Builds a quick-action menu entry from a JSON record or a Parcel. Its main job is to produce a
 * QuickActionDialogFragment that carries the localized title and detail and the SMS command.
 * Titles pick the Urdu or English text from the app locale, search tokens are computed once when
 * the item is built, and compatibility compares the item's SubType with the stored subscriber
 * type. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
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

import com.obrivex.json.JSONObject;

public class ActionItem implements IUnitItem
{
    /**
     * Image IDs in the CMS image store for the two icon colours that getDrawable chooses between.
     */
    private static final int ACTIONITEM_ICON_RED = 12;
    private static final int ACTIONITEM_ICON_BLUE = 13;
    private String _code;
    private int _iconId;
    private String _compatId;
    private String _urTitle;
    private String _title;
    private String _urDescription;
    private String _description;
    private String _mode;
    private SMSCommand _smsCommand;
    private String _searchTokens[];

    /**
     * Code, SubType, Title, Description, Mode and Command are read with getString; the Urdu texts
     * and SearchTags use optString, so those keys may be missing.
     */
    public ActionItem(JSONObject item)
    {
        this(item.getString("Code"),
                item.getString("SubType"),
                item.optString("UR_Title"),
                item.getString("Title"),
                item.optString("UR_Description"),
                item.getString("Description"),
                item.getString("Mode"),
                item.getString("Command"),
                item.optString("SearchTags"));
    }

    private ActionItem(String code, String compaId, String urTitle, String title, String urDescription, String description, String mode, String smsCommand, String searchTags)
    {
        _code = code;
        // Items built from JSON always have icon ID 0; only the Parcel constructor restores
        // another value, and getDrawable ignores this field anyway.
        _iconId = 0;
        _compatId = compaId;
        _urTitle = urTitle;
        _title = title;
        _urDescription = urDescription;
        _description = description;
        _mode = mode;
        // Only the command text is kept from the record; writeToParcel saves just get_cmd() and
        // the Parcel constructor rebuilds the command with the same -1 argument.
        _smsCommand = new SMSCommand(smsCommand, -1);

        // With no usable tags (null, the text "null", "N/A" or empty), tokens come from the titles
        // split on whitespace, e.g. title "Call Block" gives ["Call","Block"] followed by the Urdu
        // title's words. Otherwise tags are split on semicolons, e.g. "sms;bundle" gives
        // ["sms","bundle"].
        if( searchTags == null || searchTags.equals("null") || searchTags.equals("N/A") || searchTags.equals("") ) {
            String[] engTokens = _title.split("\\s+");

            if( _urTitle != null ) {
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
        return null;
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
        // Picks the Urdu or English title by the current app locale's language, and
        // Html.fromHtml(...).toString() strips any markup so plain text is returned.
        return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? Html.fromHtml(_urTitle, null, null).toString() : Html.fromHtml(_title, null, null).toString();
    }

    public String get_detail()
    {
        return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? _urDescription : _description;
    }

    public int getSubTypeCompatId()
    {
        // Maps SubType to a compatibility code: "Both" gives 2, "Prepaid" gives 0, and any other
        // value gives 1.
        return _compatId.equals("Both") ? 2 : _compatId.equals("Prepaid") ? 0 : 1;
    }

    public Bitmap getDrawable(Context context, int colorMode)
    {
        // Colour mode 0 chooses the blue icon and any other mode chooses the red one; a missing
        // image in the store gives a null bitmap.
        int drawableID = colorMode == 0 ? ACTIONITEM_ICON_BLUE : ACTIONITEM_ICON_RED;
        Image img = ResourceManager.CMSStoreHelper.getImageWithID(context, drawableID);
        return img != null ? img.getDrawable(context) : null;
    }


    public static final Parcelable.Creator<ActionItem> CREATOR = new Parcelable.Creator<ActionItem>()
    {
        public ActionItem createFromParcel(Parcel source)
        {
            return new ActionItem(source);
        }

        public ActionItem[] newArray(int size)
        {
            return new ActionItem[size];
        }
    };

    /**
     * Rebuilds an item that writeToParcel wrote, reading fields in the same order; the search
     * tokens come back from their own Bundle.
     */
    public ActionItem(Parcel parcel)
    {
        _code = parcel.readString();
        _iconId = parcel.readInt();
        _compatId = parcel.readString();
        _urTitle = parcel.readString();
        _title = parcel.readString();
        _urDescription = parcel.readString();
        _description = parcel.readString();
        _mode = parcel.readString();
        _smsCommand = new SMSCommand(parcel.readString(), -1);

        Bundle b = parcel.readBundle();
        _searchTokens = b.getStringArray(SEARCH_TOKENS);
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(_code);
        parcel.writeInt(_iconId);
        parcel.writeString(_compatId);
        parcel.writeString(_urTitle);
        parcel.writeString(_title);
        parcel.writeString(_urDescription);
        parcel.writeString(_description);
        parcel.writeString(_mode);
        parcel.writeString(_smsCommand.get_cmd());

        Bundle b = new Bundle();
        b.putStringArray(SEARCH_TOKENS, _searchTokens);
        parcel.writeBundle(b);
    }

    public Intent getIntent(Context context)
    {
        // Always null, so this item supplies no Intent; its UI comes from getScreen.
        return null;
    }

    public String get_mode()
    {
        return _mode;
    }

    public SMSCommand get_smsCommand()
    {
        return _smsCommand;
    }

    @Override
    public String[] getSearchTokens() {
        return _searchTokens;
    }

    @Override
    public Fragment getScreen(Context context)
    {
        QuickActionDialogFragment dg = new QuickActionDialogFragment();

        // The dialog gets the localized title and detail, the SMS command and the fixed tag
        // "ACTION_TAG".
        dg.setArguments(get_title(), get_detail(), get_smsCommand(), "ACTION_TAG");
        return dg;
    }

    @Override
    public boolean isFullyCompat(Context context)
    {
        // A stored subtype of "PREP" gives 0 and anything else gives 1; the item fits when the
        // codes match or the item is "Both" (2). For example, a postpaid user (1) with a "Prepaid"
        // item (0) gives false.
        int subtypeId = PersistentData.getDataField(context, "subtype").equals("PREP") ? 0 : 1;
        int compatType = getSubTypeCompatId();
        return subtypeId == compatType || compatType == 2;
    }
}
