/*
 * Vibrates the device with one of eight fixed timing patterns when a flow runs the action, then
 * hands control straight back to the flow. The chosen pattern is kept as its string key, which is
 * at once the lookup key for the timings, the value saved as XML and the text translated for
 * display. The editor spinner lists patternNames in order, so positions and keys convert by index.
 * Choosing a new item previews it and refreshes the default name.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.LocalizedText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class VibrateAction extends BaseAction {
    
    /**
     * Maps each key of patternNames to its timing array; the raw map returns Object, hence the
     * cast on lookup.
     */
    @NotNull
    private static final HashMap vibratePatterns = new HashMap();

    static {
        // Each pattern alternates off and on durations in milliseconds.
        vibratePatterns.put("vibrate_pattern_1", new long[]{0, 500});
        // Example: {0, 1000, 200, 1000} starts at once, buzzes one second, pauses 200 ms, then
        // buzzes one more second.
        vibratePatterns.put("vibrate_pattern_2", new long[]{0, 1000, 200, 1000});
        vibratePatterns.put("vibrate_pattern_3", new long[]{0, 2000});
        vibratePatterns.put("vibrate_pattern_4", new long[]{0, 200});
        vibratePatterns.put("vibrate_pattern_5", new long[]{0, 200, 200, 200});
        vibratePatterns.put("vibrate_pattern_6", new long[]{0, 200, 200, 200, 200, 200});
        vibratePatterns.put("vibrate_pattern_7", new long[]{0, 200, 200, 200, 200, 200, 200, 200});
        vibratePatterns.put("vibrate_pattern_8", new long[]{0, 200, 200, 200, 200, 200, 200, 200, 200, 200});
    }

    /**
     * Spinner positions index this array both when showSummary fills the list and when
     * readFromView maps the selection back to a key, and each entry is also a key of
     * vibratePatterns.
     */
    @NotNull
    public static final String[] patternNames = new String[]{
            "vibrate_pattern_1",
            "vibrate_pattern_2",
            "vibrate_pattern_3",
            "vibrate_pattern_4",
            "vibrate_pattern_5",
            "vibrate_pattern_6",
            "vibrate_pattern_7",
            "vibrate_pattern_8"
    };

    /**
     * New actions start with the single 500 ms buzz.
     */
    @NotNull
    private String vibratePattern = patternNames[0];

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return buildDefaultName(context, vibratePattern);
    }

    @NotNull
    private String buildDefaultName(@NotNull Context context, String vibratePattern) {
        return context.getResources().getString(R.string.action_vibrate_default_name, LocalizedText.translate(vibratePattern));
    }

    @NotNull
    public String getVibratePattern() {
        return vibratePattern;
    }

    public void setVibratePattern(@NotNull String vibratePattern) {
        this.vibratePattern = vibratePattern;
    }

    final void vibrate2(@NotNull Context context, String vibratePattern) {
		// Takes the key as an argument rather than reading the field, so the editor can preview a
		// choice before it is stored.
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		long[] vibrationPattern = (long[])vibratePatterns.get(vibratePattern);
		// A repeat index of -1 plays the pattern once instead of looping.
		vibrator.vibrate(vibrationPattern, -1);
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {
    	// The service serves as the Context here. vibrate returns without waiting for the pattern,
    	// so onActionEnd runs at once and the flow goes on while the device still vibrates.
    	vibrate2(executionContext.getActionManagerService(), vibratePattern);
        flow.onActionEnd(flowExecutionContext, connection, (ActionNode)node, this, null, executionContext);
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
    	serializer.startTag("", "vibratePattern").text(vibratePattern).endTag("", "vibratePattern");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xpp, @NotNull ImportState importState)
            throws IOException, XmlPullParserException {
        // Holds the tag whose text is being read; clearing it on every end tag keeps the
        // whitespace between elements out of the last field.
        String currentTag = null;
        int eventType;
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentTag = xpp.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("vibratePattern".equals(currentTag)) {
                            vibratePattern = text;
                        }
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    // Stops at the end of the enclosing action element, leaving the parser just
                    // past it.
                    if ("action".equals(xpp.getName())) {
                    	return;
                    }
                    currentTag = null;
                    break;
                }
            }
        }
    }

    
    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull ViewGroup root, @Nullable Action initialData) {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_vibrate, root);
        
        final Spinner vibratePatternSpinner = (Spinner)root.findViewById(R.id.vibrate_pattern_spinner);
        
        ArrayList<String> displayList = new ArrayList<String>();
        for (String patternName : patternNames) {
        	displayList.add(LocalizedText.translate(patternName));
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, displayList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vibratePatternSpinner.setAdapter(adapter);


        // A one-element array lets the anonymous listener update the last position, since captured
        // locals must be effectively final. It stays 0, the spinner's own starting position, when
        // there is no earlier VibrateAction.
        final int[] lastSelected = new int[1];
        if (initialData instanceof VibrateAction) {
            VibrateAction vibrateAction = (VibrateAction) initialData;
            // Stays 0 if the stored key matches no entry; for example, a stored vibrate_pattern_3
            // gives 2, so the spinner opens on the third item.
            int selected = 0;
        	for (int i = 0; i < patternNames.length; i++) {
				if (patternNames[i].equals(vibrateAction.getVibratePattern())) {
					selected = i;
				}
			}
        	lastSelected[0] = selected;
            vibratePatternSpinner.setSelection(selected);
        }
        
        
        
        
        vibratePatternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view,
					int pos, long id) {
		        activity.setDefaultName(buildDefaultName(activity, patternNames[pos]));
		        // Only a change of position vibrates, so the callback for the initial selection
		        // stays silent; moving from position 2 to 4 sets lastSelected to 4 and previews
		        // vibrate_pattern_5.
		        if (lastSelected[0] != pos) {
		        	lastSelected[0] = pos;
		        	vibrate2(activity, patternNames[pos]);
		        }
			}
			@Override
			public void onNothingSelected(AdapterView parent) {
				// Do nothing.
			}
        	
		});
        
        // Sets the name now from the position chosen above instead of waiting for the first
        // listener callback.
        activity.setDefaultName(buildDefaultName(activity, patternNames[vibratePatternSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readFromView(@NotNull ViewGroup root) {
        // Maps the spinner position back to its key by the same index that filled the list.
        setVibratePattern(VibrateAction.patternNames[((Spinner)(root.findViewById(R.id.vibrate_pattern_spinner))).getSelectedItemPosition()]);
    }

}
