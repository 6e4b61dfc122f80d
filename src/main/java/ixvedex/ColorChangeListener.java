package ixvedex;

import colorpicker.PickedColor;

public interface ColorChangeListener extends ColorEventListener {
    /**
     * ColorPickerDialog counts the calls in which fromUser is false.
     */
    void onColorChanged(PickedColor pickedColor, boolean fromUser);
}
