package ixvedex;

import com.skydoves.colorpickerview.listeners.ColorListener;

public interface SlideValueListener extends ColorListener {
    /**
     * Reports an int slider value together with the fromUser flag.
     */
    void onValueChanged(int value, boolean fromUser);

    @Override
    default void onColorSelected(int color, boolean fromUser) {
        onValueChanged(color, fromUser);
    }
}
