/*
 * Callback contract for color changes, confirmation and cancel, each receiving the dialog.
 */
package lib.common.media.colorpick;

/**
 * 选择颜色的监听
 */
public interface OnColorPickerListener {

    void onColorChange(ColorPickerDialog dialog, int color);

    void onColorConfirm(ColorPickerDialog dialog, int color);

    void onColorCancel(ColorPickerDialog dialog);
}
