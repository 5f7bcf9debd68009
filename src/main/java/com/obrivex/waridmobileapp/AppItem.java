/*
 * Describes a menu unit item whose precode decides what happens when it is opened. getScreen maps
 * the precode to a Fragment or dialog, and getIntent returns a ContainerActivity Intent carrying
 * the item code, except for dialog-type precodes. Subcodes list child item IDs and are passed to
 * list-style screens as "ITEM_IDS", or used to look up an embedded item. Items can come from a
 * JSON record or a Parcel, and both paths must fill the same fields; the Parcel paths must also
 * keep their field order in step.
 */
package com.obrivex.waridmobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;

import com.obrivex.json.JSONObject;

public class AppItem implements IUnitItem
{
    /**
     * Bundle key under which the subcode array travels through a Parcel.
     */
    private static final String SUBCODE_ARR_ID = "SubcodeArrID";
    private String _code;
    private String _compatId;
    private String _urTitle;
    private String _title;
    private String _urDetail;
    private String _detail;
    private int _iconId;
    private String _precode;
    private String _subcodes[];
    private String _searchTokens[];

    /**
     * Code, SubType, Title, Description, PreCode and SubCodes are read with getString; the Urdu
     * texts, IconId and SearchTags are optional.
     */
    public AppItem(JSONObject item)
    {
        this(item.getString("Code"),
                item.getString("SubType"),
                item.optString("UR_Title"),
                item.getString("Title"),
                item.optString("UR_Description"),
                item.getString("Description"),
                item.optInt("IconId"),
                item.getString("PreCode"),
                item.getString("SubCodes"),
                item.optString("SearchTags"));
    }

    public AppItem(String code, String compat, String urTitle, String title, String urDetail, String detail, int drawableID, String precode, String subcodes, String searchTags)
    {
        _code = code;
        _compatId = compat;
        _urTitle = urTitle;
        _title = title;
        _urDetail = urDetail;
        _detail = detail;
        _iconId = drawableID;
        _precode = precode;
        // SubCodes is a comma-separated list, e.g. "A1,B2" becomes ["A1","B2"]; a null value
        // leaves _subcodes null, which matters to the screens that receive it and to
        // getEmbeddedItemScreen.
        if( subcodes != null ) {
            _subcodes = subcodes.split("\\,");
        }

        // With no usable tags (null, "null", "N/A" or empty), search tokens are the
        // whitespace-split English title words followed by the Urdu title words; otherwise the
        // tags are split on semicolons.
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
        // Chooses the Urdu or English title by the app locale, returning plain text with any HTML
        // markup stripped.
        return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? Html.fromHtml(_urTitle, null, null).toString() : Html.fromHtml(_title, null, null).toString();
    }

    public String get_detail()
    {
        return ResourceManager.AppLocale.locale.getLanguage().equals(ResourceManager.AppLocale.LANGUAGE_URDU) ? _urDetail : _detail;
    }

    public Bitmap getDrawable(Context context, int colorMode)
    {
        // Looks up the icon by the stored ID in the CMS image store; colorMode is not used, and a
        // missing image gives null.
        Image img = ResourceManager.CMSStoreHelper.getImageWithID(context, _iconId);
        return img != null ? img.getDrawable(context) : null;
    }


    public static final Parcelable.Creator<AppItem> CREATOR = new Parcelable.Creator<AppItem>()
    {
        public AppItem createFromParcel(Parcel source)
        {
            return new AppItem(source);
        }

        public AppItem[] newArray(int size)
        {
            return new AppItem[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes: eight scalar fields, then the subcode
     * Bundle, then the search-token Bundle.
     */
    public AppItem(Parcel parcel)
    {
        _code = parcel.readString();
        _compatId = parcel.readString();
        _urTitle = parcel.readString();
        _title = parcel.readString();
        _urDetail = parcel.readString();
        _detail = parcel.readString();
        _iconId = parcel.readInt();
        _precode = parcel.readString();
        Bundle b = parcel.readBundle();
        _subcodes = b.getStringArray(SUBCODE_ARR_ID);

        Bundle searchTokens = parcel.readBundle();
        _searchTokens = searchTokens.getStringArray(SEARCH_TOKENS);
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(_code);
        parcel.writeString(_compatId);
        parcel.writeString(_urTitle);
        parcel.writeString(_title);
        parcel.writeString(_urDetail);
        parcel.writeString(_detail);
        parcel.writeInt(_iconId);
        parcel.writeString(_precode);
        Bundle b = new Bundle();
        b.putStringArray(SUBCODE_ARR_ID, _subcodes);
        parcel.writeBundle(b);

        Bundle searchTokens = new Bundle();
        searchTokens.putStringArray(SEARCH_TOKENS, _searchTokens);
        parcel.writeBundle(searchTokens);
    }

    public Intent getIntent(Context context)
    {
        // Stays null for the dialog precodes and for PRE0012 on Froyo or older, where getScreen
        // gives the CoverageMapScreen dialog instead of a map screen; every other precode gets a
        // ContainerActivity Intent with the item code under "Subcode".
        Intent intent = null;

        // Dialog-type items open no activity
        if( !_precode.equals("PRE0015") &&
            !_precode.equals("PRE0023") &&
            !_precode.equals("PRE0024") &&
            !_precode.equals("PRE0020") &&
            !((_precode.equals("PRE0012")) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)) {
            intent = new Intent(context, ContainerActivity.class);
            intent.putExtra("Subcode", _code);
        }

        return intent;
    }


    public int getSubTypeCompatId()
    {
        // "Both" gives 2, "Prepaid" gives 0, and any other SubType gives 1, matching the 0/1
        // subscriber codes that isFullyCompat computes.
        return _compatId.equals("Both") ? 2 : _compatId.equals("Prepaid") ? 0 : 1;
    }

    public String get_precode()
    {
        return _precode;
    }

    public String[] get_subcodes()
    {
        return _subcodes;
    }

    @Override
    public String[] getSearchTokens() {
        return _searchTokens;
    }

    @Override
    public Fragment getScreen(Context context)
    {
        Fragment fragment = null;

        // PRE0001 opens a list of the child items, titled with the raw English title under
        // "ScreenName".
        if( _precode.equals("PRE0001") ) {
            fragment = new ListItemsFragment();
            Bundle b = new Bundle();
            b.putStringArray("ITEM_IDS", _subcodes);
            b.putString("ScreenName", _title);
            fragment.setArguments(b);
        }
        if( _precode.equals("PRE0002") ) {
            fragment = new WhatsNewFragment();
            Bundle b = new Bundle();
            b.putStringArray("ITEM_IDS", _subcodes);
            fragment.setArguments(b);
        } else if( _precode.equals("PRE0003") ) {
            fragment = new SelfCareAccountInfo();
        } else if( _precode.equals("PRE0004") ) {
            fragment = new ServicesPageFragment();
            Bundle b = new Bundle();
            b.putStringArray("ITEM_IDS", _subcodes);
            fragment.setArguments(b);
        } else if( _precode.equals("PRE0005") ) {
            fragment = new SelfCareFnf();
        } else if( _precode.equals("PRE0006") ) {
            fragment = new PackageVoiceFragment();
            Bundle b = new Bundle();
            b.putStringArray("ITEM_IDS", _subcodes);
            fragment.setArguments(b);
        } else if( _precode.equals("PRE0007") ) {
            // For SMS packages the fragment class depends on the stored subscriber type: "PREP"
            // users get the prepaid screen and all others get the postpaid one.
            if( PersistentData.getDataField(context, "subtype").equals("PREP") ) {
                fragment = new PackageSMSFragment();
            } else {
                fragment = new PackageSMSPostFragment();
            }
            Bundle b = new Bundle();
            b.putStringArray("ITEM_IDS", _subcodes);
            fragment.setArguments(b);
        } else if( _precode.equals("PRE0008") ) {
            fragment = new PackageDataFragment();
            Bundle b = new Bundle();
            // PRE0008, PRE0009 and PRE0010 pass the int "type" values 101, 100 and 102 to their
            // data fragments, together with the child IDs.
            b.putInt("type", 101);
            b.putStringArray("ITEM_IDS", _subcodes);
            fragment.setArguments(b);
        } else if( _precode.equals("PRE0009") ) {
            fragment = new PackageDataFragment();
            Bundle b = new Bundle();
            b.putInt("type", 100);
            b.putStringArray("ITEM_IDS", _subcodes);
            fragment.setArguments(b);
        } else if( _precode.equals("PRE0010") ) {
            fragment = new PackageSharedDataFragment();
            Bundle b = new Bundle();
            b.putInt("type", 102);
            b.putStringArray("ITEM_IDS", _subcodes);
            fragment.setArguments(b);
        } else if( _precode.equals("PRE0011") ) {
            fragment = new LTEDataCounterFragment();
        } else if( _precode.equals("PRE0012") ) {
            fragment = getCoverageMapScreen(context);
        } else if( _precode.equals("PRE0013") ) {
            fragment = new CompatHandsetListFragment();
        } else if( _precode.equals("PRE0014") ) {
            fragment = new SelfCareBillBalanceInfo();
        } else if( _precode.equals("PRE0015") ) {
            // PRE0015, PRE0023, PRE0024 and PRE0020 produce dialogs, matching the precodes for
            // which getIntent returns no Intent.
            fragment = new PukCodeInputDialog();
        } else if( _precode.equals("PRE0023") ) {
            fragment = new RegisterEmailAddressDialog();
        } else if( _precode.equals("PRE0024") ) {
            fragment = new ChangeLanguageDialog();
        } else if( _precode.equals("PRE0016") ) {
            // PRE0016 and PRE0018 show no screen of their own; they show the screen of the item
            // named by their first subcode.
            fragment = getEmbeddedItemScreen(context);
        } else if( _precode.equals("PRE0017") ) {
            fragment = new SelfCarePaymentHistory();
        } else if( _precode.equals("PRE0018") ) {
            fragment = getEmbeddedItemScreen(context);
        } else if( _precode.equals("PRE0019") ) {
            fragment = new ChangePinFragment();
        } else if( _precode.equals("PRE0020") ) {
            fragment = new ClearPINDialog();
        } else if( _precode.equals("PRE0021") ) {
            fragment = new AboutFragment();
        } else if( _precode.equals("PRE0022") ) {
            fragment = new ServicesPageFragment();
            Bundle b = new Bundle();
            b.putInt(ServicesPageFragment.SERVICE_FILTER, ServicesPageFragment.INSTALLED);
            b.putStringArray("ITEM_IDS", _subcodes);
            fragment.setArguments(b);
        }

        // A precode with no matching branch returns null.
        return fragment;
    }

    private Fragment getCoverageMapScreen(Context context)
    {
        Fragment fragment;
        // Froyo and older get a dialog saying the coverage map is not supported; newer versions
        // get the real map fragment.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            fragment = new CoverageMapScreen();
        }
        else
        {
            fragment = new CoverageMapFragment();
        }
        return fragment;
    }

    private Fragment getEmbeddedItemScreen(Context context)
    {
        Fragment screen;

        try {
            // If _subcodes is null or empty, or the lookup gives a null item, the exception is
            // caught below and null is returned, so the caller gets no screen instead of a crash.
            IUnitItem item = ResourceManager.CMSStoreHelper.getUnitItemWithID(context, _subcodes[0]);

            screen = item.getScreen(context);
        } catch(Exception e) {
            e.printStackTrace();
            screen = null;
        }

        return screen;
    }

    @Override
    public boolean isFullyCompat(Context context)
    {
        // The subscriber-type rule matches ActionItem's: the codes must be equal or the item must
        // be "Both".
        boolean result = true;
        int subtypeId = PersistentData.getDataField(context, "subtype").equals("PREP") ? 0 : 1;
        int compatType = getSubTypeCompatId();

        boolean subTypeCompat = subtypeId == compatType || compatType == 2;

        if( _precode.equals("PRE0008") ) {
            // PRE0008 is also shown only to users whose saved "dataNetworkType" is not "4GLTE"; a
            // missing setting defaults to "" and counts as non-LTE. For example, a prepaid user on
            // "4GLTE" with a "Both" item gets false.
            boolean isUser2G = !context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dataNetworkType", "").equals("4GLTE");

            result = isUser2G && subTypeCompat;
        } else {
            result = subTypeCompat;
        }

        return result;
    }


    /**
     * Error dialog for devices too old for the coverage map: it shows an error title, the
     * incompatibility message and an OK button whose listener does nothing beyond the dialog's
     * default dismissal.
     */
    public static class CoverageMapScreen extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.error_title);
            builder.setMessage(R.string.coverage_map_not_compatible_msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            return dialog;
        }
    }
}
