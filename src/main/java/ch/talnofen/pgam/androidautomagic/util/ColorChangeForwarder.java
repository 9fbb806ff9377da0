/*
 * Listens to the color picker and pushes each new color into the preview panel, so the panel shows
 * the pending choice before it is confirmed.
 */
package ch.talnofen.pgam.androidautomagic.util;

import ch.talnofen.pgam.androidautomagic.colorpicker.views.ColorListener;
import ch.talnofen.pgam.androidautomagic.colorpicker.views.ColorPanelView;

final class ColorChangeForwarder implements ColorListener
{
    final ColorPanelView panel;

    ColorChangeForwarder(ColorPanelView newColorPanel)
    {
        this.panel = newColorPanel;
    }

    @Override
    public void onColorChanged(int color)
    {
        panel.setColor(color);
    }
}
