// Replacement for top.defaults:colorpicker (not served by any registry here), written for this
// project with only what the app uses. Not the library's code.
package top.defaults.colorpicker;

public interface ColorObserver {
    /**
     * @param color           the picked colour, ARGB
     * @param fromUser        true when a touch picked it, false when it was set by code or is the
     *                        current colour handed to a new observer
     * @param shouldPropagate true when the colour changed in the picker (a touch or
     *                        setInitialColor), false when it is only handed to a new observer
     */
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
