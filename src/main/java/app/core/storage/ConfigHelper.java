package app.core.storage;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

/** Applies the configured theme colour to an activity's action bar, at start and after a configuration change. */
public final class ConfigHelper {

    private ConfigHelper() {
    }

    public static void apply(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor)));
        }
    }
}
