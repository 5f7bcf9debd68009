/*
 * Shows a tooltip about deleting entries: as a full fragment that sets the activity title on small
 * layouts, or as a titled dialog otherwise. On detach it clears that title and, if the checkbox is
 * ticked, stores showToolTip false in the settings preferences.
 */
package com.obrivex.waridmobileapp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

public class FnFDeleteToolTipDialog extends DialogFragment {
	private CheckBox _showOnce;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tooltip_layout, container, false);
		_showOnce = (CheckBox) v.findViewById(R.id.tooltip_show_checkbox);
		// The small_layout resource decides how the tooltip is shown and so how OK closes it: by
		// popping the back stack on small layouts, or by dismissing the dialog elsewhere.
		Boolean isSmallLayout = getResources().getBoolean(R.bool.small_layout);
		if (isSmallLayout) {
			((DefaultActivity) getActivity()).setTitleText(R.string.fnf_delete_tooltip_title);
		} 
		Button okBtn = (Button) v.findViewById(R.id.tooltip_dialog_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isSmallLayout)
				{
					getActivity().getSupportFragmentManager().popBackStack();
				}
				else
				{
					getDialog().dismiss();
				}
			}
		});
		return v;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.fnf_delete_tooltip_title);
	    return dialog;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Boolean isSmallLayout = getResources().getBoolean(R.bool.small_layout);
		if (isSmallLayout) {
			((DefaultActivity) getActivity()).setTitleText("");
		}
		// Only a ticked box writes the flag; an unticked one leaves any stored value as it was.
		if (_showOnce.isChecked()) {
			SharedPreferences sp = getActivity().getSharedPreferences(
					"settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("showToolTip", false);
			editor.commit();
		}

	}
}
