// Stand-in for the outside rating library's call a(Activity), which can't be had here: it opens
// this app's page in the app store.
package org.a.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class a_2 {
    public static void a(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
