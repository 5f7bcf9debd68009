package com.obrivex.waridmobileapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

/**
 * Parcelable so items can travel in Bundles and Intents. For the colorMode passed to getDrawable,
 * the home list passes position % 2.
 */
interface IUnitItem extends Parcelable {
  /**
   * Gets the value of the id property.
   *
   * @return possible object is {@link String}
   */
  String get_id();

  /**
   * Gets the value of the title property.
   *
   * @return possible object is {@link String}
   */
  String get_title();

  /**
   * Gets the value of the detail property.
   *
   * @return possible object is {@link String}
   */
  String get_detail();

  /**
   * Gets the value of the singleinstance property.
   *
   * @return Boolean true if activity is single instance
   */
  Boolean isSingle();

  /**
   * Gets the icon image for the given colour mode.
   *
   */
  Bitmap getDrawable(Context context, int colorMode);

  /**
   * Gets the intent for the activity. Plain WSRequest activities will return the intent with arguments and content settings.
   *
   */
  Intent getIntent(Context context);

  /**
   * Gets the fully compatible status of the SubType member.
   */
  boolean isFullyCompat(Context context);

  /**
   * Gets the SubtypeCompat int ID.
   */
  int getSubTypeCompatId();

  /**
   * set of registered search tokens, if any, for this item. Provides additional search details beyond the basic info available
   * in this class, without extra fetching of the subcode.
   *
   * @return set of search tokens
   */
  String[] getSearchTokens();

  /**
   * the name of the requested category for search
   */
  String SEARCH_TOKENS = "SearchTokens";

  /**
   * Returns this item's screen as a Fragment.
   */
  Fragment getScreen(Context context);
}
