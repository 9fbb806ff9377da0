/*
 * Builds the condition selection dialog for a flow's condition node, and the delete confirmation
 * for a condition. showConditionPicker sorts the service's conditions and precomputes labels with
 * usage counts. It then wires a ConditionListAdapter and the button listeners, which share one
 * selection slot and one dialog slot. applyCondition writes a choice to the node, falling back to
 * the service's special condition when the choice is gone. confirmDeleteCondition lists the flows
 * that use a condition before DeleteConfirmListener removes it.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ConditionPicker {

	public static void showConditionPicker(final FlowActivity flowActivity, final ActionManagerService service,
			final FlowEditView view, final @NotNull ConditionNode conditionNode) {

		// The service's conditions are copied into a name-sorted list. This same list backs the
		// adapter, is indexed by row clicks and is searched by the scroll-to-selection step.
		final ArrayList<Condition> list = new ArrayList<Condition>(service.getConditions().values());
		Collections.sort(list, new ConditionNameComparator());

		// one-element holder for the currently selected condition, shared with the listeners
		final Condition[] selection = {conditionNode.getCondition()};

		final HashMap<Condition, Spanned> labels = new HashMap<Condition, Spanned>();
		for (Condition condition : list) {
			// Usage is the sum of the node-set sizes over all flows. For example, two nodes in one
			// flow plus one node in another gives 3.
			int totalUsage = 0;
			for (Object actionNodes : service.getFlowsUsingCondition(condition).values()) {
				totalUsage += ((Set<?>) actionNodes).size();
			}

			String usedText = flowActivity.getString(R.string.used_n_times, totalUsage);

			// Used conditions are titled in green and unused ones in grey. The name is
			// HTML-encoded so characters such as < are shown literally.
			@SuppressWarnings({"deprecation"})
			final Spanned label = Html.fromHtml("<font color=\"" + (totalUsage > 0 ? "#00FF00" : "#888888") + "\"><b>"
					+ TextUtils.htmlEncode(condition.getDisplayText())
					+ "</b></font><br/><font style=\"font-size: 8pt;\" color=\"#888888\">[" + usedText + "]</font>");
			labels.put(condition, label);
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(flowActivity);

		// This holder lets the adapter's row listeners reach the dialog, which only exists after
		// create().
		final AlertDialog[] dialogs = new AlertDialog[1];
		alertBuilder.setTitle(R.string.select_existing_condition_title);

		final ArrayAdapter<? extends Object> listAdapter =
				new ConditionListAdapter(flowActivity, R.layout.condition_list_row, R.id.name_text_view, list,
						flowActivity, labels, selection, list, conditionNode, service, dialogs);
		// The adapter's own row listeners handle clicks, so the builder's item listener has
		// nothing to do.
		DialogInterface.OnClickListener onClickListener = new NoOpClickListener();

		alertBuilder.setAdapter(listAdapter, onClickListener);

		alertBuilder.setPositiveButton(R.string.ok, new ConditionConfirmSelectionListener(selection, conditionNode, service));
		alertBuilder.setNegativeButton(R.string.cancel, new CancelClickListener());
		alertBuilder.setNeutralButton(R.string.new_button, new NewConditionClickListener(flowActivity));

		dialogs[0] = alertBuilder.create();

		ListView listView = dialogs[0].getListView();

		// Scrolls to the current selection once the dialog is visible.
		dialogs[0].setOnShowListener(new ConditionScrollToSelectionListener(list, selection, listView));

		listView.setDivider(new ColorDrawable(Color.parseColor("#3CC5F3")));
		listView.setBackgroundColor(Color.BLACK);
		listView.setDividerHeight(2);
		listView.setPadding(0, 1, 0, 0);
		listView.setHeaderDividersEnabled(true);
		// The empty header and footer make the list draw dividers at its top and bottom. The
		// header shifts row positions by one, and the scroll listener allows for this.
		listView.addHeaderView(new View(flowActivity));
		listView.setFooterDividersEnabled(true);
		listView.addFooterView(new View(flowActivity));
		dialogs[0].show();
	}

	/**
	 * Falls back to the service's special condition when the choice is null or is no longer among
	 * the service's conditions, for example after it was deleted while the picker was open.
	 */
	static void applyCondition(Condition condition, ConditionNode target, ActionManagerService service) {
		if (condition == null || !service.getConditions().containsValue(condition)) {
			target.setCondition(service.getSpecialCondition());
		} else {
			target.setCondition(condition);
		}
	}

	/**
	 * Asks before deleting a condition. When flows use it, the message lists each flow with its
	 * node count, for example "A [2], B [1]".
	 */
	public static void confirmDeleteCondition(final ArrayAdapter adapter, final FlowActivity activity,
			final ActionManagerService service, final Condition condition) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(R.string.delete_condition);
		String message;
		Map<?, ?> actionUsage = service.getFlowsUsingCondition(condition);
		if (!actionUsage.isEmpty()) {
			StringBuilder flowList = new StringBuilder(200);
			for (Map.Entry<?, ?> flowSetEntry : actionUsage.entrySet()) {
				flowList.append(((Flow) flowSetEntry.getKey()).getDisplayText()).append(" [")
						.append(((Set<?>) flowSetEntry.getValue()).size()).append("], ");
			}
			// Strips the trailing ", " left by the last entry. The map is non-empty here, so at
			// least two characters exist.
			flowList.delete(flowList.length() - 2, flowList.length());

			message = activity.getString(R.string.delete_used_condition_confirmation_message,
					condition.getDisplayText(), flowList.toString());
		} else {
			message = activity.getString(R.string.delete_condition_confirmation_message, condition.getDisplayText());
		}
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(R.string.ok, new DeleteConfirmListener(service, condition, adapter));
		alertBuilder.setNegativeButton(R.string.cancel, new DismissClickListener());
		AlertDialog resetAllVersionCodesDialog = alertBuilder.create();
		resetAllVersionCodesDialog.show();
	}

}
