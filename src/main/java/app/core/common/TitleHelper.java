/*
 * Returns the string resource whose name equals the given name, else the name itself; a null name
 * stays null.
 */
package app.core.common;

import android.content.Context;

/** A name from metadata.json, translated when a string resource of that name exists. */
public final class TitleHelper {

    private TitleHelper() {
    }

    public static String getLocalizedName(Context context, String name) {
        int id = name == null ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}
