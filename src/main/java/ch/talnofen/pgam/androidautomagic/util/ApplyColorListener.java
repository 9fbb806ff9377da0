/*
 * Handles the OK button of the color picker dialog by copying the preview panel's color into the
 * panel the dialog was opened for.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.colorpicker.views.ColorPanelView;

final class ApplyColorListener implements DialogInterface.OnClickListener
{
    final ColorPanelView colorPanel;
    final ColorPanelView newColorPanel;

    ApplyColorListener(ColorPanelView colorPanel, ColorPanelView newColorPanel)
    {
        this.colorPanel = colorPanel;
        this.newColorPanel = newColorPanel;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // The color is read when the button is clicked, so it is the picker's latest change.
        colorPanel.setColor(newColorPanel.getColor());
    }
}
