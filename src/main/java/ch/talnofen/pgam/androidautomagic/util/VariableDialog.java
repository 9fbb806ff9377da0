/*
 * Shows a dialog of variable placeholders that can be copied to the clipboard, with a title check
 * box that switches between two placeholder sets. The variables passed to
 * Variables.getPlaceholders come from the current flow. Every node that leads, directly or through
 * other nodes, to the selected node contributes the names used by its triggers, condition or
 * action. With no open flow or no selected node, that set is empty.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import ch.talnofen.pgam.androidautomagic.FlowActivity;
import ch.talnofen.pgam.androidautomagic.FlowEditView;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.Variables;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.CompositeNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public class VariableDialog
{
    /**
     * Collects the variables of all nodes which lead to the selected node of the current flow.
     */
    @NotNull
    public static HashSet collectUsedVariables()
    {
        // A fresh empty set is returned when no flow is being edited or nothing is selected.
        FlowEditView flowView = FlowActivity.getCurrentEditView();
        if (flowView != null)
        {
            ArrayList nodes = flowView.getNodes();
            Node selectedNode = flowView.getSelectedNode();
            if (selectedNode != null)
            {
                HashSet usedVariables = new HashSet();
                HashSet dependentNodes = new HashSet();
                // collectDependents gathers upstream nodes only. The selected node itself is
                // included only when a cycle leads back to it.
                collectDependents(dependentNodes, selectedNode, nodes);
                for (Object dependentNode1 : dependentNodes)
                {
                    Node dependentNode = (Node) dependentNode1;
                    // A composite node contributes the names of all its triggers. A node of none
                    // of the three kinds adds nothing.
                    if (dependentNode instanceof CompositeNode)
                    {
                        List dependentTriggers = ((CompositeNode) dependentNode).getItems();
                        for (Object dependentTrigger1 : dependentTriggers)
                        {
                            Trigger dependentTrigger = (Trigger) dependentTrigger1;
                            usedVariables.addAll(dependentTrigger.getNames());
                        }
                    }
                    else if (dependentNode instanceof ConditionNode)
                    {
                        usedVariables.addAll(((ConditionNode) dependentNode).getCondition().getNames());
                    }
                    else if (dependentNode instanceof ActionNode)
                    {
                        usedVariables.addAll(((ActionNode) dependentNode).getAction().getNames());
                    }
                }
                return usedVariables;
            }
        }
        return new HashSet();
    }

    // recursively adds every node that links (directly or indirectly) to the given node
    private static void collectDependents(HashSet dependents, Node selectedNode, ArrayList nodes)
    {
        // Each call scans every node's links for one that targets the given node by identity. It
        // then recurses only into nodes not yet in the set, so cycles end. Example: with links
        // A→B→C and C selected, the first pass finds B, recursing on B finds A, and A finds
        // nothing new.
        HashSet newDependents = new HashSet();
        for (Object node : nodes)
        {
            ArrayList link = ((Node) node).getLinks();
            for (Connection connection : (ArrayList<Connection>) link)
            {
                if (connection.getTarget() == selectedNode)
                {
                    newDependents.add(node);
                    // One matching link is enough to mark the node, so its remaining links are
                    // skipped.
                    break;
                }
            }
        }
        for (Object newDependent : newDependents)
        {
            if (!dependents.contains(newDependent))
            {
                dependents.add(newDependent);
                collectDependents(dependents, (Node) newDependent, nodes);
            }
        }
    }

    public static void showVariableDialog(@NotNull Context context, boolean upperCase)
    {
        HashSet usedVariables = collectUsedVariables();

        // The two sets differ only in the last flag. The adapter starts with the first set, and
        // AvailabilityToggleListener swaps between the two.
        TreeSet variableNames = Variables.getPlaceholders(upperCase, usedVariables, true);
        TreeSet allVariableNames = Variables.getPlaceholders(upperCase, usedVariables, false);
        ArrayAdapter aa =
                new VariableAdapter
                (
                        context,
                        R.layout.variable_info_dialog_item,
                        android.R.id.text1,
                        new ArrayList(variableNames)
                );
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view =
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate
                        (
                                R.layout.variable_dialog_title,
                                null
                        );
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.only_available_variables_check_box);
        // The check box refills the same adapter in place, so the open dialog's list changes
        // without being rebuilt.
        checkBox.setOnCheckedChangeListener(new AvailabilityToggleListener(aa, variableNames, allVariableNames));
        builder.setCustomTitle(view);
        // Tapping an item copies it to the clipboard. The dialog has no buttons, and the
        // AlertDialog closes after an item is chosen.
        builder.setAdapter(aa, new CopyItemListener(context, aa));
        builder.create().show();
    }

}
