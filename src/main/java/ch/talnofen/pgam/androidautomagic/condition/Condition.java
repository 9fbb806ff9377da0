/*
 * Declares what every flow condition provides. The extended interfaces supply execution,
 * variables, display text and naming. On top of these come a default name, an optional help
 * Disclaimer and the hooks a ConditionActivity calls to build, fill and read back its editor.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.execution.ActionExecutor;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.execution.VariableSource;
import ch.talnofen.pgam.androidautomagic.persistence.Nameable;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Condition extends ActionExecutor, VariableSource, DisplayableValue, Nameable {

	@NotNull
	public String getDefaultName(@NotNull Context context);

	public void setUseDefaultName(boolean useDefaultName);

    public boolean isUseDefaultName();

    @Nullable
    public Disclaimer getHelpContext(@NotNull Context context);

	public void readView(@NotNull ViewGroup layout);

	public void onActivityResult(@NotNull ConditionActivity context, @NotNull ViewGroup layout, int requestCode, int resultCode, @Nullable Intent data);

	/**
	 * initView fills the editor, optionally from an earlier condition of any type, which
	 * AskUserCondition copies from only when it is the same type; readView later copies the edited
	 * values back.
	 */
	public void initView(@NotNull ConditionActivity context, @NotNull ViewGroup layout, @Nullable Condition initialData);

	public void initLayout(@NotNull ConditionActivity context, @NotNull LinearLayout layout);

    public void onServiceAttached(@NotNull ActionManagerService actionManagerService);
}
