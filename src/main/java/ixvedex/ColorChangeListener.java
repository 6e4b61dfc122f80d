package ixvedex;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

public interface ColorChangeListener extends ColorEnvelopeListener {
    /**
     * ColorPickerDialog counts the calls in which fromUser is false.
     */
    void onColorChanged(ColorEnvelope pickedColor, boolean fromUser);

    @Override
    default void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
        onColorChanged(envelope, fromUser);
    }
}
