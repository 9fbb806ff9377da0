/*
 * Opens a modal color chooser for a given panel. The old panel shows the starting color, and a
 * preview panel tracks the picker through ColorChangeForwarder. Only the OK button writes the
 * preview color back to the given panel, via ApplyColorListener. Cancel, or backing out of the
 * cancelable dialog, leaves the panel unchanged.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.colorpicker.views.ColorPanelView;
import ch.talnofen.pgam.androidautomagic.colorpicker.views.ColorPickerView;

public class ColorPickerDialog
{


    public static void show(Activity activity, ColorPanelView initialColorPanel)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View body = inflater.inflate(R.layout.color_picker_dialog, null);

        ColorPickerView colorPicker = (ColorPickerView) body.findViewById(R.id.color_picker_view);
        ColorPanelView oldColorPanel = (ColorPanelView) body.findViewById(R.id.old_color_panel);
        ColorPanelView newColorPanel = (ColorPanelView) body.findViewById(R.id.new_color_panel);

        ((LinearLayout) oldColorPanel.getParent()).setPadding
                (
                        Math.round(colorPicker.getDrawingOffset()),
                        0,
                        Math.round(colorPicker.getDrawingOffset()),
                        0
                );

        colorPicker.setOnColorChangedListener(new ColorChangeForwarder(newColorPanel));
        // The starting color is read from the caller's panel as an int when the dialog opens, so
        // later changes to that panel do not reach the dialog.
        oldColorPanel.setColor(initialColorPanel.getColor());
        colorPicker.setColor(initialColorPanel.getColor(), true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // OK copies the preview color into the caller's panel and Cancel has a no-op handler. The
        // AlertDialog closes itself after either button.
        builder.setTitle(R.string.pick_a_color_title)
                .setView(body)
                .setPositiveButton(R.string.ok, new ApplyColorListener(initialColorPanel, newColorPanel))
                .setNegativeButton(R.string.cancel, new DismissListener())
                .setCancelable(true)
                .show();

    }

}
