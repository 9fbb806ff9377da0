/*
 * Feeds an expandable list of flows grouped by their group name. setData filters flows by display
 * text, builds the sorted, case-insensitively deduplicated list of groups and a map from each
 * group to its flows sorted by name, then tells the list to refresh. Group and child positions
 * index into these two structures, which the view methods and the indexOf lookups read; only
 * setData rebuilds them. Rows show enabled state, last execution time and summaries of triggers,
 * conditions and actions.
 */
package ch.talnofen.pgam.androidautomagic;

import android.graphics.Color;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowListAdapter extends BaseExpandableListAdapter {

    /**
     * Fixed ARGB colours for group headers, header text, and rows of enabled, disabled and
     * just-executed flows.
     */
    private static final int groupColor = Color.argb(120, 60, 197, 243);
    private static final int enabledTextColor = Color.rgb(0, 255, 0);
    private static final int errorColor = Color.argb(80, 243, 60, 60);
    private static final int enabledRowColor = Color.argb(80, 60, 197, 243);
    private static final int disabledRowColor = Color.argb(80, 255, 255, 255);

    @NotNull
    private FlowListActivity activity;

    /**
     * Group names in display order; the null group, if any, sorts last because the comparator
     * places null after every string.
     */
    private ArrayList groups;
    /**
     * Maps each group name to the list of its flows, using the same case-insensitive comparator as
     * the group set so lookups by any spelling variant hit the same list.
     */
    private TreeMap childrenByGroup;

    @NotNull
    private String disabledSuffix;
    @NotNull
    private String noGroupText;

    public FlowListAdapter(@NotNull FlowListActivity flowListActivity, @NotNull Collection flows) {
        // Starts with an empty filter, so every flow is listed.
        setData(flowListActivity, flows, "");
    }

    public void setData(@NotNull FlowListActivity flowListActivity, @NotNull Collection flows, @NotNull String filterText) {
        this.activity = flowListActivity;

        ArrayList filteredFlows = filterFlows(flows, filterText);

        // The leading space separates the suffix from the flow name it is appended to.
        disabledSuffix = ' ' + activity.getString(R.string.flow_disabled_suffix);
        noGroupText = activity.getString(R.string.no_group_text);

        // Names that differ only in case collapse to the first spelling seen: groups "Home" then
        // "home" leave one entry, "Home".
        TreeSet groupNames = new TreeSet(new CaseInsensitiveComparator());
        for (Iterator it = filteredFlows.iterator(); it.hasNext(); ) {
            Flow flow = (Flow) it.next();

            groupNames.add(flow.getGroup());
        }

        // 10 is only the initial capacity; the list grows to hold all names.
        groups = new ArrayList(10);
        groups.addAll(groupNames);

        childrenByGroup = new TreeMap(new CaseInsensitiveComparator());
        for (Iterator it = groups.iterator(); it.hasNext(); ) {
            String group = (String) it.next();

            // Keys compare like the deduplicated set, so a flow whose group differs only in case
            // from a kept name is listed under that name.
            childrenByGroup.put(group, new ArrayList());
        }

        for (Iterator it = filteredFlows.iterator(); it.hasNext(); ) {
            Flow flow = (Flow) it.next();

            String flowGroup = flow.getGroup();

            // The comparator accepts a null key, so flows without a group are collected under
            // null.
            ArrayList groupChildren = (ArrayList) childrenByGroup.get(flowGroup);
            groupChildren.add(flow);
        }

        // Each list is sorted by display text ignoring case; Collections.sort is stable, so flows
        // with equal names keep their filtered order.
        for (Iterator iterator = childrenByGroup.values().iterator(); iterator.hasNext(); ) {
            ArrayList flowList = (ArrayList) iterator.next();

            Collections.sort(flowList, new Comparator() {
                public int compare(Object flow1, Object flow2) {
                    return compareByName((Flow) flow1, (Flow) flow2);
                }

                public int compareByName(@NotNull Flow flow1, @NotNull Flow flow2) {
                    return flow1.getDisplayText().compareToIgnoreCase(flow2.getDisplayText());
                }
            });
        }

        // Runs after both structures are rebuilt so the list reads the new positions.
        notifyDataSetChanged();
    }

    private ArrayList filterFlows(@NotNull Collection flows, @NotNull String filterText) {
        ArrayList filteredFlows;
        // An empty filter copies every flow; otherwise a flow is kept when its display text
        // contains the filter, both lowercased, so "mail" matches "Gmail Check".
        if ("".equals(filterText)) {
            filteredFlows = new ArrayList(flows);
        } else {
            filteredFlows = new ArrayList();

            String filterTextLc = filterText.toLowerCase();

            for (Iterator it = flows.iterator(); it.hasNext(); ) {
                Flow flow = (Flow) it.next();

                if (flow.getDisplayText().toLowerCase().contains(filterTextLc)) {
                    filteredFlows.add(flow);
                }
            }
        }
        return filteredFlows;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getGroups() {
        return groups;
    }

    public int getGroupCount() {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition) {
        // Counts by looking up the group name at that position in the map.
        return ((ArrayList) childrenByGroup.get(groups.get(groupPosition))).size();
    }

    public Object getGroup(int groupPosition) {
        return getGroupName(groupPosition);
    }

    public String getGroupName(int groupPosition) {
        return (String) groups.get(groupPosition);
    }

    public Flow getChildFlow(int groupPosition, int childPosition) {
        return (Flow) ((ArrayList) childrenByGroup.get(groups.get(groupPosition))).get(childPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return getChildFlow(groupPosition, childPosition);
    }

    /**
     * Ids are plain positions and hasStableIds returns false, so an id does not follow a group or
     * flow once setData reorders them.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    @Nullable
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new one is inflated without a parent.
        if (convertView == null) {
            LayoutInflater infalInflater = activity.getLayoutInflater();
            convertView = infalInflater.inflate(R.layout.flow_group_list_row, null);
        }

        if (convertView != null) {
            String group = getGroupName(groupPosition);

            LinearLayout layoutRoot = (LinearLayout) convertView.findViewById(R.id.layout_root);
            GroupIndicatorView groupIndicatorView = (GroupIndicatorView) convertView.findViewById(R.id.group_indicator_group_indicator_view);
            TextView groupNameTextView = (TextView) convertView.findViewById(R.id.group_name_text_view);
            TextView groupDetailsTextView = (TextView) convertView.findViewById(R.id.group_details_text_view);
            TextView lastExecutionTextView = (TextView) convertView.findViewById(R.id.last_execution_text_view);

            layoutRoot.setBackgroundColor(groupColor);
            // Clears the will-not-draw flag so the layout's own onDraw runs.
            layoutRoot.setWillNotDraw(false);

            groupIndicatorView.setExpanded(isExpanded);

            // The null group is labelled with the localized no-group text.
            groupNameTextView.setText(group == null ? noGroupText : group);
            groupNameTextView.setTextColor(enabledTextColor);

            ArrayList flowsOfGroup = (ArrayList) childrenByGroup.get(group);
            int flowCount = flowsOfGroup.size();
            // The count is passed both to pick the plural form and as the format argument.
            groupDetailsTextView.setText(convertView.getContext().getResources().getQuantityString(R.plurals.group_flow_count, flowCount, flowCount));
            groupDetailsTextView.setTextColor(enabledTextColor);

            // Starts at -1 and keeps the latest start time among the group's flows; the time is
            // shown only if it falls today, so a group with no flow started today shows nothing.
            long lastExecutionTime = -1;
            for (Iterator it = flowsOfGroup.iterator(); it.hasNext(); ) {
                Flow flow = (Flow) it.next();

                lastExecutionTime = Math.max(lastExecutionTime, flow.getLastExecutionStartTime());
            }

            if (DateUtils.isToday(lastExecutionTime)) {
                lastExecutionTextView.setText(DateUtils.formatDateTime(activity, lastExecutionTime, DateUtils.FORMAT_SHOW_TIME));
            } else {
                lastExecutionTextView.setText("");
            }
        }

        return convertView;
    }

    @Nullable
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = activity.getLayoutInflater();
            convertView = infalInflater.inflate(R.layout.flow_list_row, null);
        }

        if (convertView != null) {
            Flow flow = getChildFlow(groupPosition, childPosition);

            final TextView name = (TextView) convertView.findViewById(R.id.name);
            
            // Disabled flows get the suffix before highlighting, so the suffix is passed to
            // highlight together with the name.
            String displayText = flow.isEnabled() ? flow.getDisplayText() : flow.getDisplayText() + disabledSuffix;
            name.setText(Html.fromHtml(FormatUtils.highlight(displayText, flow.isEnabled())));

            TextView lastExecutionTextView = (TextView) convertView.findViewById(R.id.last_execution_text_view);
            // A start time of zero or less leaves the field empty; a time from today shows only
            // the clock time, an older one shows date and time.
            if (flow.getLastExecutionStartTime() > 0) {
                if (DateUtils.isToday(flow.getLastExecutionStartTime())) {
                    lastExecutionTextView.setText(DateUtils.formatDateTime(activity, flow.getLastExecutionStartTime(), DateUtils.FORMAT_SHOW_TIME));
                } else {
                    lastExecutionTextView.setText(DateUtils.formatDateTime(activity, flow.getLastExecutionStartTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                }
            } else {
                lastExecutionTextView.setText("");
            }

            StringBuilder triggerNames = new StringBuilder(100);
            // Each summary is rendered with Html.fromHtml, so markup in the labels or names is
            // interpreted.
            triggerNames.append("Triggers: ").append(flow.getStartContainer().getLabel(activity));
            
            StringBuilder conditionNames = new StringBuilder(100);
            conditionNames.append("Conditions: ").append(flow.getConditionNames());

            StringBuilder actionNames = new StringBuilder(100);
            actionNames.append("Actions: ").append(flow.getActionNames());

            TextView triggerNamesTextView = (TextView) convertView.findViewById(R.id.trigger_names_text_view);
            triggerNamesTextView.setText(Html.fromHtml(triggerNames.toString()));
            
            TextView conditionNamesTextView = (TextView) convertView.findViewById(R.id.condition_names_text_view);
            conditionNamesTextView.setText(Html.fromHtml(conditionNames.toString()));
            
            TextView actionNamesTextView = (TextView) convertView.findViewById(R.id.action_names_text_view);
            actionNamesTextView.setText(Html.fromHtml(actionNames.toString()));

            // Enabled flows that isRecentlyExecuted(1000) reports as recent get errorColor, other
            // enabled ones enabledRowColor, and disabled ones disabledRowColor.
            if (flow.isEnabled()) {
                if (flow.isRecentlyExecuted(1000)) {
                    convertView.setBackgroundColor(errorColor);
                } else {
                    convertView.setBackgroundColor(enabledRowColor);
                }
            } else {
                convertView.setBackgroundColor(disabledRowColor);
            }
        }

        return convertView;
    }

    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    public int indexOfGroup(@Nullable String groupName) {
        int groupIndex = 0;
        for (Iterator iterator = groups.iterator(); iterator.hasNext(); groupIndex++) {
            String group = (String) iterator.next();

            // Null-aware equality, because the null group is a real entry; case is ignored as in
            // the group set. Returns -1 when the group is absent.
            if ((group == null && groupName == null) || (group != null && group.equalsIgnoreCase(groupName))) {
                return groupIndex;
            }
        }

        return -1;
    }

    public int indexOfFlowGroup(@NotNull Flow flow) {
        return indexOfGroup(flow.getGroup());
    }

    /**
     * Returns -1 when the flow's group has no list, for example when the filter removed every flow
     * of that group; indexOf relies on Flow's equals.
     */
    public int indexOfChild(@NotNull Flow flow) {
        ArrayList flowsOfGroup = (ArrayList) childrenByGroup.get(flow.getGroup());
        return flowsOfGroup == null ? -1 : flowsOfGroup.indexOf(flow);
    }

}
