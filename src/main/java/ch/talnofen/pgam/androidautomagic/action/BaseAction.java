/*
 * Gives actions default behaviour so subclasses override only what they need. The defaults are no
 * disclaimer panel, an empty set of names, a display name that starts empty with the default-name
 * flag set, and editing hooks that do nothing. The only default hook with an effect is
 * showSummary, which pushes getDefaultName to the activity.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseAction implements Action {

    @Nullable
    @Override
    public Disclaimer createPanel(@NotNull Context context) {
        return null;
    }

    /**
     * Never null; starts as the empty string and is replaced by setDisplayText or by a subclass
     * reading persisted data.
     */
    @NotNull
    protected String name;

    protected boolean useDefaultName;

    /**
     * A new action starts with an empty name and uses its generated default name until told
     * otherwise.
     */
    protected BaseAction() {
        name = "";
        useDefaultName = true;
    }

    @Override
    public Set getNames() {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        return names;
    }

    @NotNull
    @Override
    public String getDisplayText() {
        return name;
    }

    @Override
    public void setDisplayText(@NotNull String name) {
        this.name = name;
    }

    @Override
    public boolean isUseDefaultName() {
        return useDefaultName;
    }

    @Override
    public void setUseDefaultName(boolean useDefaultName) {
        this.useDefaultName = useDefaultName;
    }

    @Override
    public void showSummary(@NotNull ActionActivity activity, @NotNull ViewGroup summaryLayout, Action oldAction) {
        // Calls the subclass's getDefaultName, so the activity's suggested name follows the
        // action's current settings.
        activity.setDefaultName(getDefaultName(activity));
    }

    @Override
    public void setupLayout(@NotNull ActionActivity activity, @NotNull LinearLayout innerLayout, @Nullable Action oldAction) {
        // do nothing
    }

    @Override
    public void readFromView(@NotNull ViewGroup rootView) {
        // do nothing
    }

    @Override
    public void onActivityResult(@NotNull ActionActivity activity, @NotNull ViewGroup actionEditPanel, int requestCode,
                                 int resultCode, Intent data) {
        // do nothing
    }

    @Override
    public void onServiceBound(@NotNull ActionManagerService actionManagerService) {
        // do nothing
    }

    @Override
    public boolean isEnabled() {
        // Actions report false unless a subclass overrides this.
        return false;
    }
}
