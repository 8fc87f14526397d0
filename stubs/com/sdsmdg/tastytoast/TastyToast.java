// Stand-in for the TastyToast library (not served): it hands the text on to android.widget.Toast.
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.widget.Toast;

public class TastyToast {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int SUCCESS = 1;

    public static Toast makeText(Context context, String msg, int length, int type) {
        // The type is ignored, so no success or error styling is shown.
        return Toast.makeText(context, msg, length);
    }
}
