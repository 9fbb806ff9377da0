/*
 * Supplies defaults shared by conditions: the stored name with its use-default flag, no help, no
 * variable names, a default-name-only editor and empty hooks for UI and service events. Subclasses
 * provide getDefaultName, execution and XML, and override the view methods when they have
 * settings.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseCondition implements Condition {

    /**
     * Empty until set; this is the display text, which subclasses also fill in readXml.
     */
    @NotNull
    protected String name = "";

    /**
     * Starts true; subclasses load it from XML with Boolean.parseBoolean.
     */
    protected boolean useDefaultName = true;

    protected BaseCondition() {
    }

    @Override
    @Nullable
    public Disclaimer getHelpContext(@NotNull Context context) {
        return null;
    }

    @Override
    @NotNull
    public String getDisplayText() {
        return name;
    }

    @Override
    public void setDisplayText(@NotNull String displayText) {
        name = displayText;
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
    public void initView(@NotNull ConditionActivity activity, @NotNull ViewGroup conditionConfigurationLayout, Condition initialData) {
        // Fallback for conditions without settings: it shows only the default name.
        // AskUserCondition replaces it without calling this version.
        activity.setConditionName(getDefaultName(activity));
    }

    @Override
    public void readView(@NotNull ViewGroup conditionConfigurationLayout) {
    	
    }

    @Override
    public void initLayout(@NotNull ConditionActivity context, @NotNull LinearLayout layout) {
    	
    }

    @Override
    public void onActivityResult(@NotNull ConditionActivity context, @NotNull ViewGroup layout, int requestCode, int resultCode, @Nullable Intent data) {
    	
    }

    @Override
    public void onServiceAttached(@NotNull ActionManagerService service) {
    	
    }

    @Override
    public Set getNames() {
        // A new empty set on every call, so callers may change it without affecting the condition.
        return new LinkedHashSet();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
