/*
 * A single-line input box used as a service control. initControl places it below an anchor view in
 * a RelativeLayout and stores a regex and an error message. getValue returns the text checked
 * against that regex. When the text is empty or has no match, getValue shows the error as a toast
 * and returns null, which stops the request from being sent.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceEditText extends EditText implements IServiceControl {
    /**
     * Sizes are in dp and are converted to pixels with Globals.dptoPx.
     */
    private static final float TOP_MARGIN = 10; //dp
    private static final float TOP_PADDING = 10;
    private static final float LEFT_PADDING = 8;
    private static final float VIEW_HEIGHT = 40; //dp

    private String _pattern, _errMsg;

    public ServiceEditText(Context context) {
        this(context, null, 0);
    }

    public ServiceEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServiceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initControl(int anchorViewId, String... params) {
        // params must hold at least two entries: the regex pattern, then the error message.
        _pattern = params[0];
        _errMsg = params[1];

        RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Globals.dptoPx(this.getContext(), VIEW_HEIGHT));
        loParams.addRule(RelativeLayout.BELOW, anchorViewId);
        loParams.setMargins(0, Globals.dptoPx(this.getContext(), TOP_MARGIN), 0, 0);

        this.setLayoutParams(loParams);
        this.setSingleLine(true);
        // setTextSize with a plain number uses scaled pixels, so this is 14 sp.
        this.setTextSize(14);
        this.setBackgroundResource(R.drawable.input_box_bg);
        this.setPadding(Globals.dptoPx(this.getContext(), LEFT_PADDING), Globals.dptoPx(this.getContext(), TOP_PADDING), 0, 0);
        this.setFocusableInTouchMode(true);
    }

    @Override
    public String getValue() {
        String res = this.getText().toString();
        // An empty pattern or "N/A" means no validation, so the raw text is used.
        if (_pattern != null && !_pattern.equals("") && !_pattern.equals("N/A")) {
            Pattern p = Pattern.compile(_pattern);
            Matcher m = p.matcher(res);

            String validatedRes = null;
            // Keeps only the last match. For example, the pattern \d+ on "a12b345" gives "345";
            // with no match the result becomes null.
            while (m.find()) {  //this loop will execute as long as there is match
                validatedRes = m.group(0);
            }
            res = validatedRes;
        }

        // Empty text fails even when there is no pattern.
        if (res == null || res.equals("")) {
            Toast toast= Toast.makeText(this.getContext(), _errMsg, Toast.LENGTH_LONG);
            toast.show();
            res = null;
        }

        return res;
    }
}
