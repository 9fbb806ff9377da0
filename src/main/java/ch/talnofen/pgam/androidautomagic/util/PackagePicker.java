/*
 * Entry point of the package picker. setupPackagePicker wires a button so each click loads the
 * installed apps and shows the selection dialog for the given text field. The caller's list serves
 * as a reusable cache of PackageEntry objects. The class also provides the activity fallback that
 * decides whether an app without a launch intent is listed, and the logger used by the loader.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackagePicker
{
    @NonNls static final Logger logger = Logger.getLogger(PackagePicker.class.getName());

    private PackagePicker()
    {
    }

    public static void setupPackagePicker(@NotNull Activity activity, @NotNull ArrayList packages, @NotNull EditText text, @NotNull Button button)
    {
        button.setOnClickListener(new PickerClickListener(activity, packages, text));
    }

    /**
     * Returns the alphabetically first exported and enabled activity of the application, or null.
     */
    @Nullable
    static String findExportedActivity(@NotNull PackageManager packageManager, @NotNull ApplicationInfo appInfo)
            throws PackageManager.NameNotFoundException
    {
        String defaultActivity = null;
        // Disabled applications yield null without their activities being queried. getPackageInfo
        // may throw NameNotFoundException, which passes to the caller.
        if (appInfo.enabled)
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities != null)
            {
                // The case-insensitive set makes first() the alphabetically smallest name
                // regardless of case, so "com.x.Main" and "com.x.about" give "com.x.about". Names
                // that differ only in case collapse into one.
                TreeSet activities = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                for (ActivityInfo activity : packageInfo.activities)
                {
                    if (activity.exported && activity.enabled)
                    {
                        activities.add(activity.name);
                    }
                }
                if (!activities.isEmpty())
                {
                    defaultActivity = (String) activities.first();
                }
            }
        }
        return defaultActivity;
    }

}
