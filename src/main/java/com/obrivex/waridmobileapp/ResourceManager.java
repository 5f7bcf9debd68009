/*
 * Turns CMS content published as XML into JSON strings kept in the private CMS_DATA preferences,
 * then rebuilds typed content items, handsets, bottom-bar buttons and image records from that
 * store; a second helper parses KML text into map coverage areas. XML is converted with
 * XML.toJSONObject, and each list under the Parent element is stored under its own key.
 * CMS_DATA_VER marks the store as filled: the writers set it, and the store readers return null or
 * empty results unless it is above zero. Content items are built by reflection from a class named
 * after each content id and cached in a static array, which clearCMSContent and createCMSContent
 * reset; later lookups filter that cache by class, id or package type. Image updates write a PNG
 * to app-private files before the image list is saved. Map parsing walks folders of ground
 * overlays and merges their lat/lon boxes into one bounding box per area.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.GroundOverlay;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LatLonBox;
import com.obrivex.json.JSONArray;
import com.obrivex.json.JSONObject;
import com.obrivex.json.JSONStringer;
import com.obrivex.json.JSONWriter;
import com.obrivex.json.XML;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static nested helpers and has no instance state of its own.
 */
public class ResourceManager {

    /**
     * LANGUAGE_URDU is the ISO 639-1 code for Urdu, so it can be compared with a Locale's language
     * code.
     */
    public static class AppLocale {
        public static Locale locale;
        public static final String LANGUAGE_URDU = "ur";
    }

    public static class CMSStoreHelper {
        /**
         * Cache of every compatible content item, built lazily by getAllUnitItems and shared by
         * all lookups; null means it must be rebuilt from the store on the next read.
         */
        private static IUnitItem[] _unitItems;
        /**
         * Content ids in build order: each id is both the JSON key of its items and, with "List"
         * appended, the preference key of its list, so "SMS" reads key "SMSList" and items under
         * "SMS". This order fixes the order of the cached array and so which match the id searches
         * find first; Device is not listed, so handsets never enter the cache.
         */
        private static String[] _contentIds = { "AppItem", "HTMLPage", "ActionItem", "LBC", "Data", "SMS", "Voice", "Service"};

        /**
         * Drops only the in-memory cache; the stored preferences stay, so the next lookup rebuilds
         * the same items from them. The context argument is not used.
         */
        public static void clearCMSContent(Context ctx) {
            _unitItems = null;
        }

        /**
         * Reads the bundled publish_service resource on every call but parses and stores it only
         * when the store has no version yet, so content that already set CMS_DATA_VER is never
         * overwritten by the bundled copy. The cache is left as it is.
         */
        public static void createCMSContentFromEmbeddedResource(Activity ctx) throws IOException {
            InputStream rawContent = ctx.getResources().openRawResource(R.raw.publish_service);
            BufferedReader reader = new BufferedReader(new InputStreamReader(rawContent));
            StringWriter stringWriter = new StringWriter();
            BufferedWriter writer = new BufferedWriter( stringWriter );

            // Lines are copied one at a time with a newline after each to rebuild the text for the
            // XML parser; the finally block closes both streams even if a read fails, and the
            // IOException still reaches the caller.
            try {
                String thisLine = reader.readLine();
                while( thisLine != null){
                    writer.write(thisLine);
                    writer.newLine();
                    thisLine = reader.readLine();
                }
            } finally {
            	reader.close();
                writer.close();
            }

            // stringWriter is read only after writer.close(), which flushes the BufferedWriter;
            // reading it earlier could miss text still held in the buffer.
            String cmsXML = stringWriter.toString();
            SharedPreferences cmsDataStore = ctx.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);
            // Only seed the store from the embedded resource when no CMS data has been stored yet
            if(cmsDataStore.getInt("CMS_DATA_VER", -1) < 0) {
                // Every list sits under the Parent root element of the converted XML.
                JSONObject jo = XML.toJSONObject(cmsXML);
                jo = jo.getJSONObject("Parent");
                SharedPreferences.Editor cmsDataEditor = cmsDataStore.edit();
                // Bundled content is recorded as version 1577, a positive value, which makes every
                // store reader treat the store as filled.
                cmsDataEditor.putInt("CMS_DATA_VER", 1577);

                writeCMSContentJSON(cmsDataEditor, jo,  "ServiceList");
                writeCMSContentJSON(cmsDataEditor, jo, "VoiceList");
                writeCMSContentJSON(cmsDataEditor, jo,"SMSList");
                writeCMSContentJSON(cmsDataEditor, jo,"DataList");
                writeCMSContentJSON(cmsDataEditor, jo,"LBCList");
                writeCMSContentJSON(cmsDataEditor, jo,"ActionItemList");
                writeCMSContentJSON(cmsDataEditor, jo, "HTMLPageList");
                writeCMSContentJSON(cmsDataEditor, jo, "DeviceList");
                writeCMSContentJSON(cmsDataEditor, jo, "AppItemList");
                // Only images go through the image writer, which marks each bundled image as
                // embedded; updateImageInCMS later sets that flag to false once a downloaded copy
                // is saved.
                writeCMSImageContentJSON(cmsDataEditor, jo, "ImageList");
                writeCMSContentJSON(cmsDataEditor,jo,"AppMenu");
                writeCMSContentJSON(cmsDataEditor,jo,"LandingPage");
                writeCMSContentJSON(cmsDataEditor,jo,"BottomBar");
                // commit writes all the staged keys synchronously and atomically, so readers see
                // either no version or the full set of lists.
                cmsDataEditor.commit();
            }
        }

        /**
         * Replaces the stored lists with those from downloaded XML, unconditionally, and saves
         * cmsVersion as the store version. ImageList is not written here, so the stored image
         * entries and their embedded flags carry over, and image changes go through
         * updateImageInCMS.
         */
        public static void createCMSContent(Activity ctx, String cmsXML, int cmsVersion) {
            SharedPreferences cmsDataStore = ctx.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);
            JSONObject jo = XML.toJSONObject(cmsXML);
            jo = jo.getJSONObject("Parent");
            SharedPreferences.Editor cmsDataEditor = cmsDataStore.edit();
            // This 1577 is overwritten by cmsVersion before the commit, so only cmsVersion is
            // saved; a cmsVersion of zero or less would make every store reader treat the store as
            // empty.
            cmsDataEditor.putInt("CMS_DATA_VER", 1577);

            writeCMSContentJSON(cmsDataEditor, jo,  "ServiceList");
            writeCMSContentJSON(cmsDataEditor, jo, "VoiceList");
            writeCMSContentJSON(cmsDataEditor, jo,"SMSList");
            writeCMSContentJSON(cmsDataEditor, jo,"DataList");
            writeCMSContentJSON(cmsDataEditor, jo,"LBCList");
            writeCMSContentJSON(cmsDataEditor, jo,"ActionItemList");
            writeCMSContentJSON(cmsDataEditor, jo, "HTMLPageList");
            writeCMSContentJSON(cmsDataEditor, jo, "DeviceList");
            writeCMSContentJSON(cmsDataEditor, jo, "AppItemList");
            writeCMSContentJSON(cmsDataEditor,jo,"AppMenu");
            writeCMSContentJSON(cmsDataEditor,jo,"LandingPage");
            writeCMSContentJSON(cmsDataEditor,jo,"BottomBar");
            cmsDataEditor.putInt("CMS_DATA_VER", cmsVersion);
            cmsDataEditor.commit();

            // Clearing the cache after the commit forces the next lookup to rebuild items from the
            // new lists.
            _unitItems = null;
        }

        /**
         * Stores the named child object of Parent, serialized as a JSON string, under a preference
         * key of the same name.
         */
        private static void writeCMSContentJSON(SharedPreferences.Editor cmsDataEditor, JSONObject jo, String contentListId) {
            JSONObject unitItemListObj = jo.getJSONObject(contentListId);
            cmsDataEditor.putString(contentListId, unitItemListObj.toString());
        }

        /**
         * Works like writeCMSContentJSON for the image list, but first sets isEmbedded to true on
         * each Image entry it reads, so the stored record shows the image came with the bundle.
         */
        private static void writeCMSImageContentJSON(SharedPreferences.Editor cmsDataEditor, JSONObject jo, String contentListId) {
            JSONObject imageItemListObj = jo.getJSONObject(contentListId);
            JSONArray sourceImageList = imageItemListObj.optJSONArray("Image");
            // A single entry is converted from XML as an object rather than an array
            if(sourceImageList == null) {
                sourceImageList = new JSONArray();
                JSONObject unitItemListSingle = imageItemListObj.optJSONObject("Image");
                sourceImageList.put(unitItemListSingle);
            }
            for(int idx=0, length=sourceImageList.length(); idx < length; idx++ ) {
                JSONObject item = sourceImageList.getJSONObject(idx);
                item.put("isEmbedded", true);
            }
            cmsDataEditor.putString(contentListId, imageItemListObj.toString());
        }

        /**
         * Builds a CompatHandset for each Device entry in the stored DeviceList, accepting either
         * an array or a single object, and returns null when the store has no positive version.
         * Unlike content items, handsets are neither filtered for compatibility nor cached.
         */
        public static ArrayList<CompatHandset> getHandsetListFromCMSStore(Context ctx) {
            ArrayList<CompatHandset> handsets = null;
            SharedPreferences cmsDataStore = ctx.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);

            if(cmsDataStore.getInt("CMS_DATA_VER", -1) > 0) {
                String handsetListStr = cmsDataStore.getString("DeviceList", null);
                JSONObject handsetListObj = new JSONObject(handsetListStr);
                JSONArray handsetListArr = handsetListObj.optJSONArray("Device");
                if(handsetListArr == null) {
                    handsetListArr = new JSONArray();
                    JSONObject unitItemListSingle = handsetListObj.optJSONObject("Device");
                    handsetListArr.put(unitItemListSingle);
                }

                int length = handsetListArr.length();
                handsets = new ArrayList<CompatHandset>();
                for(int idx =0; idx<length ; idx++) {
                    JSONObject item = handsetListArr.getJSONObject(idx);
                    CompatHandset handset = new CompatHandset(item);
                    handsets.add(handset);
                }
            }

            return handsets;
        }

        /**
         * Maps the id's prefix to a content id, takes that content's items from the cache and
         * returns the one with an equal id. For example, "VAS7" maps to "Service", so every
         * Service item is searched, including those built from LBC. An unknown prefix or any
         * failure, such as a list that could not be built, gives null.
         */
        public static IUnitItem getUnitItemWithID(Context ctx, String id) {
            IUnitItem item = null;

            try {
                String contentItemId = getCMSContentListId(id);
                if(contentItemId != null) {
                    ArrayList<IUnitItem> unitItems = getUnitItemListFromCMSStore(ctx, contentItemId);
                    item = findUnitItem(unitItems, id);
                }
            } catch (Exception e) {
                item = null;
            }

            return item;
        }

        /**
         * Returns the cached items whose ids appear in ids, in the order of ids rather than the
         * cache order. Ids with no match are skipped, so the result may be shorter than ids, and a
         * repeated id adds the same item again. The result is null only when the cache cannot be
         * built.
         */
        public static IUnitItem[] getUnitItems(Context ctx, String[] ids) {
            IUnitItem[] items = null;

            IUnitItem[] allIUnitItems = getAllUnitItems(ctx);
            if(allIUnitItems != null) {
                ArrayList<IUnitItem> unitItemsList = new ArrayList<IUnitItem>();
                for(int i = 0; i<ids.length; i++ ) {
                    for (int idx = 0; idx < allIUnitItems.length; idx++) {
                        IUnitItem item = allIUnitItems[idx];
                        if(item.get_id().equals(ids[i])) {
                            unitItemsList.add(item);
                            break;
                        }
                    }

                }

                items = new IUnitItem[unitItemsList.size()];
                unitItemsList.toArray(items);
            }

            return items;
        }

        /**
         * Builds the cache on first use, then on every call refreshes each Service's install flag
         * from the SERVICES_FILE preferences, so the flags stay current while the item list itself
         * stays cached.
         */
        public static IUnitItem[] getAllUnitItems(Context ctx) {
            IUnitItem[] items = null;

            if(_unitItems == null) {
                // If the store is unseeded, or any item fails to build,
                // createUnitItemListFromCMSStore returns null and addAll throws; the catch returns
                // null and leaves the cache null, so the next call tries again.
                try {
                    ArrayList<IUnitItem> allItems = new ArrayList<IUnitItem>();
                    for(int idx = 0, len = _contentIds.length; idx < len; idx++ ) {
                        ArrayList<IUnitItem> contentItems = createUnitItemListFromCMSStore(ctx, _contentIds[idx] + "List", _contentIds[idx]);
                        allItems.addAll(contentItems);
                    }
                    _unitItems = new IUnitItem[allItems.size()];
                    allItems.toArray(_unitItems);
                } catch (Exception e) {
                    return items;
                }
            }
            SharedPreferences prefs = ctx.getSharedPreferences("SERVICES_FILE", Context.MODE_PRIVATE);
            for(int idx = 0, length = _unitItems.length; idx < length; idx++ ) {
                IUnitItem item = _unitItems[idx];
                if(item instanceof Service) {
                    Service service = (Service) item;
                    // Flags are keyed by service title, not id, so services that share a title
                    // share one flag, and a title with no stored flag reads as false.
                    service.set_installFlag(prefs.getBoolean(item.get_title(), false));
                }
            }

            items = _unitItems;
            return items;
        }

        /**
         * Returns the cached items that are instances of the class named for contentItemId; LBC
         * and Service both resolve to the Service class, so both return every Service item. If the
         * cache cannot be built or the class lookup fails, the exception is caught and null is
         * returned.
         */
        public static ArrayList<IUnitItem> getUnitItemListFromCMSStore(Context ctx, String contentItemId) {
            if(_unitItems == null)
                getAllUnitItems(ctx);

            ArrayList<IUnitItem> list = null;

            try {
                list = new ArrayList<IUnitItem>();
                Class<?> clazz = Class.forName(ctx.getPackageName() + "." + getClassName(contentItemId));

                for(int idx = 0, length = _unitItems.length; idx < length; idx++ ) {
                    IUnitItem item = _unitItems[idx];
                    if(clazz.isInstance(item)) {
                        list.add(item);
                    }
                }
            } catch (Exception e) {
                list = null;
                return list;
            }
            return list;
        }

        /**
         * Parses one stored list and builds an item for each entry by calling the class's public
         * constructor that takes a JSONObject, leaving out entries whose isFullyCompat check
         * fails. Returns null when the store has no positive version, or when any single entry
         * fails to build, which discards the items already built.
         */
        private static ArrayList<IUnitItem> createUnitItemListFromCMSStore(Context ctx, String contentListId, String contentItemId) {
            ArrayList<IUnitItem> unitItems = null;
            SharedPreferences cmsDataStore = ctx.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);

            if(cmsDataStore.getInt("CMS_DATA_VER", -1) > 0) {
                String unitItemListStr = cmsDataStore.getString(contentListId, null);
                JSONObject unitItemListObj = new JSONObject(unitItemListStr);
                JSONArray unitItemListArr = unitItemListObj.optJSONArray(contentItemId);
                // Wrapping a lone entry in an array lets the loop below handle one entry and many
                // entries the same way.
                if(unitItemListArr == null) {
                    unitItemListArr = new JSONArray();
                    JSONObject unitItemListSingle = unitItemListObj.optJSONObject(contentItemId);
                    unitItemListArr.put(unitItemListSingle);
                }
                String classNameStr = ctx.getPackageName() + "." + getClassName(contentItemId);
                Class<?> clazz = null;
                Constructor<?> ctor = null;
                unitItems = new ArrayList<IUnitItem>();
                IUnitItem unitItem;
                for(int idx =0, length=unitItemListArr.length(); idx<length ; idx++) {
                    JSONObject item = unitItemListArr.getJSONObject(idx);
                    try {
                        // Item classes are resolved by name and built from their JSON representation
                        clazz = Class.forName(classNameStr);
                        ctor = clazz.getConstructor(JSONObject.class);
                        unitItem = (IUnitItem)ctor.newInstance(item);
                        if(unitItem.isFullyCompat(ctx))
                            unitItems.add(unitItem);
                    } catch (Exception e) {
                        unitItems = null;
                        return unitItems;
                    }
                }
            }

            return unitItems;
        }

        /**
         * Returns the cached Data items that accept pkgType, in cache order; a cache that cannot
         * be built gives an empty list, not null.
         */
        public static ArrayList<PackageBase> getDataPackageListFromCMSStore(Context ctx, int pkgType) {
            if(_unitItems == null)
                getAllUnitItems(ctx);

            ArrayList<PackageBase> packages = new ArrayList<PackageBase>();
            // Rebuilding can fail and leave the cache null, so it is checked again after the
            // attempt.
            if(_unitItems == null)
                return packages;

            for(int idx = 0, length = _unitItems.length; idx < length; idx++ ) {
                IUnitItem item = _unitItems[idx];
                if(item instanceof Data) {
                    Data pkg = (Data)item;
                    if(pkg.isCompatWithPkgType(pkgType)) {
                        packages.add(pkg);
                    }
                }
            }

            return packages;
        }

        /**
         * LBC entries have no class of their own and are built as Service; for every other content
         * id, the id is also the class's simple name.
         */
        private static String getClassName(String contentItemId) {
            if(contentItemId.equals("LBC"))
                return "Service";
            else
                return contentItemId;
        }

        /**
         * Linear search that returns the first item with an equal id, or null when none matches;
         * items must not be null, because the loop would throw on it.
         */
        public static IUnitItem findUnitItem(ArrayList<? extends IUnitItem> items, String id) {
            IUnitItem item = null;
            for(IUnitItem it: items) {
                if(it.get_id().equals(id)) {
                    item = it;
                    break;
                }
            }
            return item;
        }

        /**
         * contentId is a content id such as "Data", not a list key. Only items that are
         * PackageBase are kept, and id is matched against get_actId, not get_id. Returns null when
         * the list cannot be built or no package matches.
         */
        public static PackageBase getPackageWithID(Context ctx, String contentId, String id) {
            ArrayList<IUnitItem> iUnitItems = getUnitItemListFromCMSStore(ctx, contentId);
            if(iUnitItems == null)
                return null;
            int length = iUnitItems.size();
            ArrayList<PackageBase> packages = new ArrayList<PackageBase>();
            for(int idx = 0; idx < length; idx++) {
                if(iUnitItems.get(idx) instanceof PackageBase) {
                    packages.add((PackageBase)iUnitItems.get(idx));
                }
            }
            return findItemWithActId(packages, id);
        }

        /**
         * Returns the first package whose get_actId equals actId, or null.
         */
        public static PackageBase findItemWithActId(ArrayList<? extends PackageBase> items, String actId) {
            PackageBase item = null;
            for(PackageBase it: items) {
                if(it.get_actId().equals(actId)) {
                    item = it;
                    break;
                }
            }
            return item;
        }

        /**
         * Same search as findItemWithActId, but it compares get_id.
         */
        public static PackageBase findItemWithId(ArrayList<? extends PackageBase> items, String id) {
            PackageBase item = null;
            for(PackageBase it: items) {
                if(it.get_id().equals(id)) {
                    item = it;
                    break;
                }
            }
            return item;
        }

        /**
         * Maps an id to its content id by prefix, checked from the top. Some prefixes differ from
         * their content id: HTMLITEM maps to HTMLPage and VAS maps to Service. Matching is
         * case-sensitive, so "vas1" and any other unknown prefix give null.
         */
        public static String getCMSContentListId(String id) {
            String contentItemListId;
            if(id.startsWith("APPITEM")) {
                contentItemListId = "AppItem";
            } else if (id.startsWith("HTMLITEM")){
                contentItemListId = "HTMLPage";
            } else if (id.startsWith("ACTIONITEM")) {
                contentItemListId = "ActionItem";
            } else if (id.startsWith("LBC")) {
                contentItemListId = "LBC";
            } else if (id.startsWith("DATA")) {
                contentItemListId = "Data";
            } else if (id.startsWith("SMS")) {
                contentItemListId = "SMS";
            } else if (id.startsWith("VOICE")) {
                contentItemListId = "Voice";
            } else if (id.startsWith("VAS")) {
                contentItemListId = "Service";
            } else if (id.startsWith("DEVICE")) {
                contentItemListId = "Device";
            } else{
                contentItemListId = null;
            }

            return contentItemListId;
        }


        /**
         * id names a stored preference key, not an item id. The method reads the JSON object under
         * that key and splits its SubCodes string at commas, so "12,34" gives {"12","34"};
         * String.split drops trailing empty parts, so "12,34," gives the same two codes. Returns
         * null when the store is unseeded.
         */
        public static String[] getSubcodes(Context ctx, String id) {
            String[] subCodes = null;
            SharedPreferences cmsDataStore = ctx.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);
            if(cmsDataStore.getInt("CMS_DATA_VER", -1) > 0) {
                String objStr = cmsDataStore.getString(id, null);
                subCodes = new JSONObject(objStr).getString("SubCodes").split("\\,");
            }

            return subCodes;
        }

        /**
         * Builds buttons from the Button entries of the stored BottomBar and keeps only those
         * whose isFullyCompat check passes. Unlike the other readers, it does not wrap a single
         * entry: a BottomBar with one Button, which XML conversion yields as an object, or with
         * none returns null, as does an unseeded store.
         */
        public static ArrayList<BottomButton> getBottombarButtons(Context ctx) {
            ArrayList<BottomButton> buttons = null;
            SharedPreferences cmsDataStore = ctx.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);
            if(cmsDataStore.getInt("CMS_DATA_VER", -1) > 0) {
                String objStr = cmsDataStore.getString("BottomBar", null);
                JSONObject bottomBarJSON = new JSONObject(objStr);
                JSONArray bottomBtnListArr = bottomBarJSON.optJSONArray("Button");
                if(bottomBtnListArr == null)
                    return buttons;

                buttons = new ArrayList<BottomButton>();
                BottomButton btnItem = null;
                for(int idx =0, length=bottomBtnListArr.length(); idx<length ; idx++) {
                    JSONObject item = bottomBtnListArr.getJSONObject(idx);
                    btnItem = new BottomButton(item);
                    if(btnItem.isFullyCompat(ctx))
                        buttons.add(btnItem);
                }
            }
            return buttons;
        }

        /**
         * Builds an Image for each stored ImageList entry, in stored order; returns null when the
         * store has no positive version.
         */
        public static Image[] getImageList(Context ctx) {
            Image[] imageList = null;
            SharedPreferences cmsDataStore = ctx.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);
            if(cmsDataStore.getInt("CMS_DATA_VER", -1) > 0) {
                String imageItemListStr = cmsDataStore.getString("ImageList", null);
                JSONObject imageItemListObj = new JSONObject(imageItemListStr);
                JSONArray imageItemListArr = imageItemListObj.optJSONArray("Image");
                if(imageItemListArr == null) {
                    imageItemListArr = new JSONArray();
                    JSONObject unitItemListSingle = imageItemListObj.optJSONObject("Image");
                    imageItemListArr.put(unitItemListSingle);
                }

                imageList = new Image[imageItemListArr.length()];
                JSONObject item;
                for(int idx =0, length=imageItemListArr.length(); idx<length ; idx++) {
                    item = imageItemListArr.getJSONObject(idx);
                    imageList[idx] = new Image(item);
                }
            }

            return imageList;
        }

        /**
         * Returns the image entries of raw CMS XML without touching the store; the Activity
         * argument is not used.
         */
        public static Image[] getImageList(Activity ctx, String cmsXML) {
            Image[] imageList = null;
            JSONObject jo = XML.toJSONObject(cmsXML);
            jo = jo.getJSONObject("Parent");
            JSONObject imageItemListObj = jo.getJSONObject("ImageList");

            JSONArray imageItemListArr = imageItemListObj.optJSONArray("Image");
            if(imageItemListArr == null) {
                imageItemListArr = new JSONArray();
                JSONObject unitItemListSingle = imageItemListObj.optJSONObject("Image");
                imageItemListArr.put(unitItemListSingle);
            }
            imageList = new Image[imageItemListArr.length()];
            JSONObject item;
            for(int idx =0, length=imageItemListArr.length(); idx<length ; idx++) {
                item = imageItemListArr.getJSONObject(idx);
                imageList[idx] = new Image(item);
            }
            return imageList;
        }

        /**
         * Searches imageList linearly for tmpImg's id; an update is needed when the id is absent
         * or the listed version is lower. For example, a listed version of 3 and a tmpImg version
         * of 4 give true, while 4 and 4 give false. imageList must not be null.
         */
        public static boolean isUpdateNeeded(Image tmpImg, Image[] imageList) {
            boolean foundImage = false;
            int imageIndex = 0;
            for(Image img: imageList) {
                if(img.get_imageId() == tmpImg.get_imageId()) {
                    foundImage = true;
                    break;
                }
                // imageIndex counts the entries skipped, so after the break it holds the index of
                // the match.
                imageIndex++;
            }

            if(foundImage == true && imageList[imageIndex].get_imageVersion() >= tmpImg.get_imageVersion()) {
                return false;
            }

            return true;
        }

        /**
         * Records a downloaded image: saves the bitmap as "<id>.png" in app-private storage and
         * gives the stored ImageList entry for that id the new version and isEmbedded false,
         * adding an entry if none exists. Nothing happens when the store is unseeded.
         */
        public static void updateImageInCMS(Context ctx, Image img, Bitmap bitmap) {
            SharedPreferences cmsDataStore = ctx.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);

            if(cmsDataStore.getInt("CMS_DATA_VER", -1) > 0) {
                String imageItemListStr = cmsDataStore.getString("ImageList", null);
                JSONObject imageItemListObj = new JSONObject(imageItemListStr);
                JSONArray sourceImageList = imageItemListObj.optJSONArray("Image");
                if(sourceImageList == null) {
                    sourceImageList = new JSONArray();
                    JSONObject unitItemListSingle = imageItemListObj.optJSONObject("Image");
                    sourceImageList.put(unitItemListSingle);
                    // Storing the wrapping array back under Image keeps the saved list an array
                    // from now on, and makes an entry appended below part of imageItemListObj.
                    imageItemListObj.put("Image", sourceImageList);
                }
                JSONObject item;
                int length=sourceImageList.length();
                int imageId = 0;
                boolean isExists = false;
                for(int idx =0; idx<length ; idx++) {
                    item = sourceImageList.getJSONObject(idx);
                    // Only the first entry with a matching ID is updated; its version and embedded
                    // flag are changed in place.
                    imageId = item.getInt("ID");
                    if(imageId == img.get_imageId()) {
                        item.put("Version", img.get_imageVersion());
                        item.put("isEmbedded", false);
                        isExists = true;
                        break;
                    }
                }
                if(isExists == false) {
                    // A new entry holds only ID, Version and isEmbedded; it is built as JSON text
                    // and parsed back into an object for the array.
                    JSONWriter imgJSON = new JSONStringer()
                            .object()
                            .key("ID")
                            .value(img.get_imageId())
                            .key("Version")
                            .value(img.get_imageVersion())
                            .key("isEmbedded")
                            .value(false)
                            .endObject();
                    sourceImageList.put(new JSONObject(imgJSON.toString()));
                }
                // The string is staged before the file is written; if the write fails, the editor
                // is never committed and the stored list stays as it was.
                SharedPreferences.Editor editor = cmsDataStore.edit();
                editor.putString("ImageList", imageItemListObj.toString());
                // The image list is only saved once the bitmap has been written successfully
                if(writeBitmapToFile(ctx, img, bitmap) == true) {
                    editor.commit();
                }
            }
        }

        /**
         * Writes the bitmap as a PNG to "<imageId>.png" in app-private files, replacing any
         * earlier file of that name, and returns whether compress succeeded; any exception gives
         * false.
         */
        private static boolean writeBitmapToFile(Context ctx, Image img, Bitmap bitmap) {
            boolean compressedImage = true;
            String FILENAME = String.valueOf(img.get_imageId()) + ".png";
            try {
                FileOutputStream fos = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                compressedImage = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                compressedImage = false;
            }
            return compressedImage;
        }

        /**
         * Looks up one image in the stored list by id, re-reading the list from preferences on
         * each call; returns null if the store is unseeded or no entry has that id.
         */
        public static Image getImageWithID(Context ctx, int iconId) {
            Image[] images = getImageList(ctx);
            Image foundImage = null;

            if(images != null) {
                for(Image img: images) {
                    if(img.get_imageId() == iconId) {
                        foundImage = img;
                        break;
                    }
                }
            }

            return foundImage;
        }
    }

    /**
     * getMapLayer does the parsing and the Folder check, and the helpers below walk the folders
     * and merge their boxes.
     */
    static class MapResources {
        /**
         * Name given to the placeholder area that getCoverageAreas puts first.
         */
        public static final String DIABLED = "disabled";

        /**
         * Parses KML text whose root feature must be a Folder and returns its coverage areas, led
         * by the placeholder entry. Any parse error, a non-Folder root or a bad coordinate string
         * is logged under MAP_PARSER and gives null, and a root Folder with no feature list also
         * gives null. ctx is not used.
         */
        public static List<CoverageArea> getMapLayer(Context ctx, String content) {
            List<CoverageArea> ca = null;

            try {
                com.ekito.simpleKML.Serializer kmlSerializer = new Serializer();
                Kml kml = kmlSerializer.read(content);
                Feature ft = kml.getFeature();
                if(ft == null || !(ft instanceof Folder))
                    throw new Exception("No valid root feature of type 'Folder' was found in the resource file");
                Folder rootFolder = (Folder)ft;
                List<Feature> features = rootFolder.getFeatureList();
                if(features == null)
                    return ca;
                ca = getCoverageAreas(features);
            } catch (Exception ex) {
                String parseError = ex.getMessage();
                Log.d("MAP_PARSER", "get\tMapLayer " + parseError);
            }
            return ca;
        }

        /**
         * The first entry is always the placeholder area with null overlays and box. It is
         * followed by one area for each child Folder that yields any ground overlay; root-level
         * features that are not folders are ignored.
         */
        private static List<CoverageArea> getCoverageAreas(List<Feature> activeFeatures) {
            List<CoverageArea> coverageAreaList = new ArrayList<CoverageArea>();
            coverageAreaList.add(new CoverageArea(DIABLED, null, null));
            for (Feature f : activeFeatures) {
                if( f instanceof Folder ) {
                    CoverageArea ca = getCoverageAreaFromFolder((Folder)f);
                    if(ca != null)
                        coverageAreaList.add(ca);
                }
            }

            return coverageAreaList;
        }

        /**
         * With one child, a nested folder is followed down, so the innermost folder's name labels
         * the area. With several children, only direct GroundOverlays are collected and nested
         * folders are skipped. Returns null when the folder has no feature list or no overlay.
         */
        private static CoverageArea getCoverageAreaFromFolder(Folder f) {
            CoverageArea ca = null;
            List<Feature> features = f.getFeatureList();
            if (features != null) {
                if(features.size() == 1) {
                    // A folder with a single entry may wrap another folder
                    Feature ft = features.get(0);
                    if (ft instanceof Folder) {
                        ca = getCoverageAreaFromFolder((Folder)ft);
                    } else {
                        GroundOverlay go = getGroundOverlayFromFeature(ft);
                        if (go != null) {
                            ArrayList<GroundOverlay> areas = new ArrayList<GroundOverlay>();
                            areas.add(go);
                            ca = new CoverageArea(f.getName(), areas, getAreaBoundingBox(areas));
                        }
                    }
                } else {
                    ArrayList<GroundOverlay> areas = new ArrayList<GroundOverlay>();
                    for(Feature ft: features) {
                        GroundOverlay go = getGroundOverlayFromFeature(ft);
                        if (go != null) {
                            areas.add(go);
                        }
                    }
                    if(!areas.isEmpty())
                        ca = new CoverageArea(f.getName(), areas, getAreaBoundingBox(areas));
                }
            }
            return ca;
        }

        /**
         * Merges the overlays' boxes into one by taking the lowest south and west and the highest
         * north and east of the parsed float values. For example, boxes S1 W2 N3 E4 and S0 W3 N5
         * E4 give S0 W2 N5 E4. The list must hold at least one overlay, which both call sites
         * ensure, and the edges are written back as strings with Float.toString.
         */
        private static LatLonBox getAreaBoundingBox(ArrayList<GroundOverlay> areaList) {
            GroundOverlay go = areaList.get(0);
            LatLonBox ltLonBox;
            ltLonBox = go.getLatLonBox();
            float areaSouth = Float.parseFloat(ltLonBox.getSouth());
            float areaWest = Float.parseFloat(ltLonBox.getWest());
            float areaNorth = Float.parseFloat(ltLonBox.getNorth());
            float areaEast = Float.parseFloat(ltLonBox.getEast());
            float tmpSourth;
            float tmpWest;
            float tmpNorth;
            float tmpEast;
            // The loop starts at 1 because the first box has already seeded the four edges.
            for(int idx = 1; idx < areaList.size(); idx++) {
                go = areaList.get(idx);
                ltLonBox = go.getLatLonBox();
                tmpSourth = Float.parseFloat(ltLonBox.getSouth());
                tmpWest = Float.parseFloat(ltLonBox.getWest());
                tmpNorth = Float.parseFloat(ltLonBox.getNorth());
                tmpEast = Float.parseFloat(ltLonBox.getEast());
                if(tmpSourth < areaSouth)
                    areaSouth = tmpSourth;
                if(tmpWest < areaWest)
                    areaWest = tmpWest;
                if(tmpNorth > areaNorth)
                    areaNorth = tmpNorth;
                if(tmpEast > areaEast)
                    areaEast = tmpEast;
            }
            LatLonBox boundingLatLonBox = new LatLonBox();
            boundingLatLonBox.setSouth(Float.toString(areaSouth));
            boundingLatLonBox.setWest(Float.toString(areaWest));
            boundingLatLonBox.setNorth(Float.toString(areaNorth));
            boundingLatLonBox.setEast(Float.toString(areaEast));
            return boundingLatLonBox;
        }

        /**
         * Returns the feature as a GroundOverlay, or null for any other feature type.
         */
        private static GroundOverlay getGroundOverlayFromFeature(Feature ft) {
            GroundOverlay go = null;
            if(ft instanceof GroundOverlay) {
                go = (GroundOverlay)ft;
            }
            return go;
        }
    }
}
