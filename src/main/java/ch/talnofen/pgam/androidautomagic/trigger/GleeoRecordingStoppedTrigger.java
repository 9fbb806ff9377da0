package ch.talnofen.pgam.androidautomagic.trigger;

import ch.talnofen.pgam.androidautomagic.R;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Trigger that fires when the time recorder broadcasts a "stop" event whose project and task pass
 * the configured filters. Filters, editor, stored tags and the variables project_title, task_name
 * and start are those of TimeRecorderStartTrigger.
 */
public class GleeoRecordingStoppedTrigger extends TimeRecorderStartTrigger {

    /**
     * Only the event type and the two default names differ from TimeRecorderStartTrigger; filters
     * and variables are inherited unchanged.
     */
    @Override
    @NonNls
    @NotNull
    String getEventType() {
        // Must match the event name in the time recorder's broadcast, or this trigger never fires.
        return "stop";
    }

    @Override
    int getDefaultNameId() {
        return R.string.trigger_gleeo_recording_stopped_default_name;
    }

    @Override
    int getFilteredDefaultNameId() {
        return R.string.trigger_gleeo_recording_stopped_filtered_default_name;
    }
}
