/*
 * Subclasses AppCompatEditText with only the constructor that takes a context and attributes, so
 * layouts can inflate it while code cannot build it from a context alone.
 */
package renz.javacodez.openvpn.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The password field. */
public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
