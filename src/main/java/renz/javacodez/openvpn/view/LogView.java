/*
 * Registers itself with logger.Log when constructed, so lines logged earlier are not shown. Each
 * line is parsed as HTML and appended through post(), which lets logging threads call addLine.
 */
package renz.javacodez.openvpn.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import renz.javacodez.openvpn.logger.Log;

/**
 * Scrolling text of the lines given to logger.Log from this view's creation on. The lines hold
 * HTML.
 */
public class LogView extends ScrollView {

    private final TextView text;

    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        addView(text);
        Log.addView(this);
    }

    public void addLine(final String line) {
        // post runs the append on the UI thread and keeps lines in call order.
        post(new Runnable() {
            @Override
            public void run() {
                text.append(Html.fromHtml(line));
                text.append("\n");
            }
        });
    }

    /** Scrolls to the newest line. */
    public void onStart() {
        // Posted, so it runs after any appends already queued and reaches the text they added.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
