/*
 * Shows a dialog where the user picks one phone number from a rotary selector and hands it back to
 * a client. The caller registers the client with setArguments, which also makes it the target
 * fragment. It then supplies the numbers with setItems once onCreateDialog has inflated the
 * layout. The unpadded list is saved into the state bundle, so on recreation onCreateDialog
 * restores both the client and the cards.
 */
package com.obrivex.waridmobileapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactChooserDialog extends DialogFragment {
    interface ContactChooserDialogClient {
        void onContactChooserDialogClickedOK(String number);
    }

    /**
     * Receives the chosen number; it has to be a Fragment, because setArguments casts it and
     * recreation recovers it through getTargetFragment.
     */
    private ContactChooserDialogClient _client;
    private View _view;
    private ArrayList<String> _items;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container; setItems
        // looks up the selector in this view, so it depends on this line having run first.
        _view = inflater.inflate(R.layout.contactchooserdialoglayout, null);
        if (savedInstanceState != null) { // recreated: client and numbers come back from the saved state
            _client = (ContactChooserDialogClient) getTargetFragment();
            setItems(savedInstanceState.getStringArrayList("ITEMS"));
        }

        builder.setView(_view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each selector item is one of the maps built by setItems, so the number
                        // is read back from its "topText" key.
                        RotarySelector rs = (RotarySelector) _view.findViewById(R.id.contacts_rotary_selector);

                        @SuppressWarnings("unchecked")
                        String selectedNumber = ((Map<String, String>) rs.getSelectedItem()).get("topText");
                        _client.onContactChooserDialogClickedOK(selectedNumber);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; the client is not notified.
                        ContactChooserDialog.this.getDialog().cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }


    public void setArguments(ContactChooserDialogClient obj) {
        _client = obj;
        // The target link survives recreation of the dialog, which the plain field does not.
        setTargetFragment((Fragment) obj, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is stored before padding, so restoring it through setItems rebuilds the same
        // padding.
        outState.putStringArrayList("ITEMS", _items);
    }


    public void setItems(List<String> list) {
        _items = new ArrayList<>(list);
        // The adapter copies "topText", "bottomText" and "icon" into text_top, text_bottom and
        // card_icon, pairing keys and view ids by their position in the two arrays.
        List<HashMap<String, String>> fill_maps = new ArrayList<>();

        int size = list.size();
        for (int i = 0; i < size; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("topText", list.get(i));
            map.put("bottomText", "");
            map.put("icon", String.valueOf(R.drawable.card_voice));
            fill_maps.add(map);
        }

        // pad the list to at least four items by repeating the existing entries
        for (int idx = size; idx < 4; idx++) {
            HashMap<String, String> map = new HashMap<>();
            // idx % size cycles through the given numbers: with A and B, slots 2 and 3 become A
            // and B again, giving A, B, A, B; with five numbers nothing is added.
            map.put("topText", list.get(idx % size));
            map.put("bottomText", "");
            map.put("icon", String.valueOf(R.drawable.card_voice));
            fill_maps.add(map);
        }

        RotarySelector rs = (RotarySelector) _view.findViewById(R.id.contacts_rotary_selector);
        rs.setAdapter(new SelectionCardAdapter(getActivity(), fill_maps, R.layout.custom_selector_panel,
                new String[]{"topText", "bottomText", "icon"},
                new int[]{R.id.text_top, R.id.text_bottom, R.id.card_icon}));

    }


}
