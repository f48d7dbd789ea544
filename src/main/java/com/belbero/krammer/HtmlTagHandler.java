package com.belbero.krammer;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags that Html.fromHtml leaves to a tag handler: every li becomes a line of
 * its own, starting with "• " in a ul and "1. ", "2. ", ... in an ol, indented by nesting depth.
 * From API 24 Html draws ul/li itself (as bullets) and passes only ol on, so items of an ol are
 * bulleted there too. Other unknown tags are ignored. The parser closes every open list at the
 * end, so the adapters can reuse one instance for all their rows.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /**
     * Open lists, innermost first: 0 for a ul, otherwise the number of the next ol item.
     */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(tag.equalsIgnoreCase("ol") ? 1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            startLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            startLine(output);
            if (opening) {
                for (int i = 1; i < lists.size(); i++) {
                    output.append("    ");
                }
                Integer number = lists.peek();
                if (number == null || number == 0) {
                    output.append("\u2022 ");
                } else {
                    output.append(String.valueOf(number)).append(". ");
                    lists.pop();
                    lists.push(number + 1);
                }
            }
        }
    }

    /**
     * Ends the current line unless the text is empty or already ends with one.
     */
    private void startLine(Editable output) {
        int length = output.length();
        if (length > 0 && output.charAt(length - 1) != '\n') {
            output.append("\n");
        }
    }
}
