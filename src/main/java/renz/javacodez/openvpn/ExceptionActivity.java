/*
 * Shows the string from the intent extra "error" in a scrollable text view. The layout is built in
 * code: a vertical LinearLayout holds a ScrollView, which holds the TextView.
 */
package renz.javacodez.openvpn;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ExceptionActivity extends AppCompatActivity {

    TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.CENTER;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearParams);
        setContentView(linearLayout);
        ScrollView scrollView = new ScrollView(this);
        error = new TextView(this);
        // A ScrollView takes only one child, so the TextView is its sole content, and long error
        // text can be scrolled.
        scrollView.addView(error);
        linearLayout.addView(scrollView);
        // If the extra is missing, getStringExtra returns null and the TextView shows empty text.
        error.setText(getIntent().getStringExtra("error"));
    }
}
