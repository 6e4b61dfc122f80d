package ixvedex;

public interface SlideValueListener extends ColorEventListener {
    /**
     * Reports an int slider value together with the fromUser flag.
     */
    void onValueChanged(int value, boolean fromUser);
}
