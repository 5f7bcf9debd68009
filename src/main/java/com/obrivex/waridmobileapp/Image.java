/*
 * Describes one CMS image by its id, its version and whether it is an embedded drawable or a PNG
 * file in app-private storage. getDrawable loads the bitmap from whichever of those two sources
 * applies, and compareTo compares the id against a bare integer.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrivex.json.JSONObject;

import java.io.FileInputStream;

public class Image implements Comparable<Integer>
{	
	private int _imageId;
	private boolean _isEmbedded;
	private int _imageVersion;
	
	public Image(JSONObject item)
	{
		_imageId = item.getInt("ID");
		_imageVersion = item.getInt("Version");
		_isEmbedded = item.optBoolean("isEmbedded");
	}
	
	/**
	 * @return the imageId
	 */
	public int get_imageId()
	{
		return _imageId;
	}
	/**
	 * @return the imageVersion
	 */
	public int get_imageVersion()
	{
		return _imageVersion;
	}

	/**
	 * @return
	 */
	public boolean is_isEmbedded()
	{
		return _isEmbedded;
	}
	
	/**
	 * @param _isEmbedded
	 *            the _isEmbedded to set
	 */
	public void set_isEmbedded(boolean _isEmbedded)
	{
		this._isEmbedded = _isEmbedded;
	}
	
	public Bitmap getDrawable(Context context)
	{
		Bitmap bitmap = null;
		if (_isEmbedded)
		{
			try
			{
			// Embedded images are drawable resources named with an underscore before the id, so id
			// 12 resolves the drawable named _12.
			int id = context.getResources().getIdentifier("_" + _imageId, "drawable", context.getPackageName());
			bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				String FILENAME = this._imageId + ".png";
				FileInputStream fis = context.openFileInput(FILENAME);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			}
			catch (Exception e) 
			{
				// A missing or unreadable file gives a null bitmap instead of an exception, so
				// callers must handle null.
				bitmap = null;
			}
		}
		
		return bitmap;
	}

	@Override
	public int compareTo(Integer another) 
	{
		// Compares by id alone and ignores the version: an image with id 5 against 7 returns -1.
		return (_imageId < another) ? -1 : ((_imageId > another) ? 1 : 0);
	}
}
