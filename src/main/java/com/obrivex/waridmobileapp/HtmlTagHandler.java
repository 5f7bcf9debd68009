package com.obrivex.waridmobileapp;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Handles the list tags older Html.fromHtml leaves out: each <li> starts a new "• " line. Other
 * unknown tags are ignored.
 */
public class HtmlTagHandler implements Html.TagHandler
{
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
    {
        if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                startLine(output);
                output.append("\u2022 ");
            }
        } else if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            startLine(output);
        }
    }

    private void startLine(Editable output)
    {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append("\n");
    }
}
