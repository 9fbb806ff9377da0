/*
 * Loads the launchable installed applications, then shows them as a multi-choice list. The checks
 * reflect the packages already typed into the text field. compute fills the PickerClickListener's
 * shared package cache only when it is empty, so later clicks reuse it. onComplete merges in typed
 * names that are not installed, sorts, builds the index-aligned checked array and opens the
 * dialog, whose OK button writes the selection back. The task reaches the activity, cache and text
 * field through its listener field.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvReader;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

class PackageLoadTask extends BackgroundTask
{
    final PickerClickListener listener;
    final PackageManager packageManager;
    final ProgressDialog progressDialog;

    PackageLoadTask(PickerClickListener listener, PackageManager packageManager, ProgressDialog progressDialog)
    {
        this.listener = listener;
        this.packageManager = packageManager;
        this.progressDialog = progressDialog;
    }

    @Override
    public Object compute()
            throws PackageManager.NameNotFoundException
    {
        // The result is unused; loadEntries fills listener.packages as a side effect and returns
        // null.
        return loadEntries();
    }

    public List loadEntries() throws PackageManager.NameNotFoundException
    {
        // The cache is filled once. While the list is non-empty it is taken as complete and
        // nothing is queried again.
        if (listener.packages.isEmpty())
        {
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            if
            (
                applications != null
            )
            {
                float dpiRatio = listener.activity.getResources().getDisplayMetrics().density;
                for
                (
                    ApplicationInfo appInfo : applications
                )
                {
                    // An app qualifies if it has a launch intent or, failing that, an exported and
                    // enabled activity. A NameNotFoundException from that lookup ends the whole
                    // load.
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
                    String defaultActivity = PackagePicker.findExportedActivity(packageManager, appInfo);

                    // only applications that can be launched are listed
                    if (launchIntent != null || defaultActivity != null)
                    {
                        CharSequence label = packageManager.getApplicationLabel(appInfo);
                        Drawable icon = appInfo.loadIcon(packageManager);
                        // The adapter's setCompoundDrawables needs these bounds. 48 dp at density
                        // 2.0 gives 96 by 96 pixels, truncated rather than rounded.
                        icon.setBounds
                        (
                                0,
                                0,
                                (int) (48f * dpiRatio),
                                (int) (48f * dpiRatio)
                        );

                        // The sort key is empty for apps with a launch intent and otherwise holds
                        // the fallback activity name.
                        PackageEntry app =
                                new PackageEntry
                                (
                                        icon,
                                        appInfo.packageName,
                                        label != null ? label.toString() : "",
                                        launchIntent != null ? "" : defaultActivity
                                );
                        listener.packages.add(app);
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onComplete()
    {
        // noinspection OverlyBroadCatchBlock
        try
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // A copy is made so the entries for uninstalled packages added below stay out of the
            // shared cache.
            ArrayList packageInfos = new ArrayList(listener.packages);
            ArrayList packageNames = CsvUtils.parseEscapedLine(listener.text.getText().toString());

            // packages entered in the text field which are not installed are still shown
            ArrayList unknownApplication = new ArrayList(packageNames);
            // Each installed entry removes one matching typed name. What remains are hand-typed
            // names with no installed app, listed with no icon or label.
            for (PackageEntry app : (ArrayList<PackageEntry>) packageInfos)
            {
                unknownApplication.remove(app.packageName);
            }
            for (String packageName : (ArrayList<String>) unknownApplication)
            {
                packageInfos.add(new PackageEntry(null, packageName, null, ""));
            }

            // Sorting uses PackageEntry.compareTo: the label first, or the package name when there
            // is no label, ignoring case.
            Collections.sort(packageInfos);

            float dpiRatio = listener.activity.getResources().getDisplayMetrics().density;

            // Built after sorting so that flag i belongs to entry i. The same array is shared by
            // the adapter, its row listeners and ConfirmListener.
            boolean[] checked = new boolean[packageInfos.size()];
            for (int i = 0; i < packageInfos.size(); i++)
            {
                PackageEntry app = (PackageEntry) packageInfos.get(i);
                checked[i] = packageNames.contains(app.packageName);
            }

            // The entry list is passed twice: once as the adapter's backing objects and once as
            // the entries it reads for rendering.
            ArrayAdapter applications = new PackageListAdapter
            (this,
             listener.activity,
             R.layout.app_multi_selection_list_row,
             R.id.name_text_view,
             packageInfos,
             checked,
             packageInfos,
             dpiRatio);
            AlertDialog.Builder builder = new AlertDialog.Builder(listener.activity);
            builder.setTitle(listener.activity.getResources().getString(R.string.select_package_title))
                    .setAdapter(applications, new ItemListener(this))
                    .setPositiveButton(R.string.ok, new ConfirmListener(this, checked, packageInfos))
                    .setNegativeButton(R.string.cancel, new CancelListener(this))
                    .setCancelable(true);

            AlertDialog dialog = builder.create();
            dialog.show();

            // scroll to the first package of the text field
            String packageName = listener.text.getText().toString();
            // Only the first typed name is looked for. The list scrolls to the first entry with
            // exactly that package name, and stays put if none matches.
            if (!"".equals(packageName))
            {
                ArrayList packageNamesEntries = CsvUtils.parseEscapedLine(packageName);
                if (!CsvReader.isEmptyRecord(packageNamesEntries))
                {
                    packageName = (String) packageNamesEntries.get(0);
                    int size = packageInfos.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (packageName.equals(((PackageEntry) packageInfos.get(i)).packageName))
                        {
                            dialog.getListView().setSelection(i);
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any Throwable raised while building or showing the dialog is logged at SEVERE and
            // swallowed, so no list appears.
            if (PackagePicker.logger.isLoggable(Level.SEVERE))
            {
                PackagePicker.logger.log(Level.SEVERE, "Could not load the installed appInfos", t);
            }
        }
    }

}
