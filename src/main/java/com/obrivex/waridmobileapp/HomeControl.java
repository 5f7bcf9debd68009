package com.obrivex.waridmobileapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Compound list entry that inflates its children into itself. Set the colour mode before the item,
 * because the image is drawn when the item is set.
 */
public class HomeControl extends LinearLayout
{
	/**
	 * An inflater based list entry view control.
	 * 
	 * @param context
	 */
	public HomeControl(Context context)
	{
		this(context, null);
	}

	/**
	 * An inflater based list entry view control.
	 * 
	 * @param context
	 * @param attrs
	 */
	public HomeControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setClickable(true);

		// External view:
		setOrientation(VERTICAL);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the inflated children directly to this layout.
		View v = inflater.inflate(R.layout.home_listview_item_control1, this);

		_image = (ImageView) v.findViewById(R.id.home_listview_item_control1_image);
		_title = (TextView) v.findViewById(R.id.home_listview_item_control1_title);
		_description = (TextView) v.findViewById(R.id.home_listview_item_control1_description);

		_idMode = 0;
	}

	/**
	 * Text longer than 50 characters is cut to 50 and "..." is appended, so a 60-character text
	 * becomes 53 characters. A null argument throws.
	 */
	public String trimToLength(String initialText)
	{
		if (initialText.length() > 50)
		{
			initialText = initialText.substring(0, 50);
			initialText += "...";
		}

		return initialText;
	}

	/**
	 * Affects only images drawn by later calls to set_homeItemCompatible.
	 */
	public void set_imageColorMode(int idMode)
	{
		_idMode = idMode;
	}

	/**
	 * This substitutes the image property !
	 * 
	 * @return the _image
	 */
	public ImageView get_image()
	{
		return _image;
	}

	private IUnitItem _whatsNewItem;

	private TextView _title;
	private TextView _description;
	private ImageView _image;

	private int _idMode;

	/**
	 * This substitutes the homeItem property !
	 * 
	 * @return
	 */
	public IUnitItem get_homeItemCompatible()
	{
		return _whatsNewItem;
	}

	/**
	 * This substitutes the homeItem property !
	 * 
	 * @param whatsNewItem
	 *            the _whatsNewItem to set
	 */
	public void set_homeItemCompatible(IUnitItem whatsNewItem)
	{
		this._whatsNewItem = whatsNewItem;

		_title.setText(this._whatsNewItem.get_title());

		Context ctx = getContext();
		_image.setImageBitmap(this._whatsNewItem.getDrawable(ctx, _idMode));

		// The description view may be absent from the layout. Title and image are used without a
		// null check.
		if (_description != null)
		{
			_description.setText(trimToLength(this._whatsNewItem.get_detail()));
		}
	}
}
