// Stands in for the support library's android.support.v7.content.res.AppCompatResources: a small
// working stand-in; the framework (API 23+) loads colour-state-list files with theme attributes
// itself, so the call hands on to Context.getColorStateList.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
    /** The colour (state list) of a colour or selector resource; throws
     *  Resources.NotFoundException for an unknown id. */
    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
