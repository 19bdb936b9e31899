/*
 * Stand-in for uz.shift.colorpicker.OnColorChangedListener of the "LineColorPicker" library
 * (uz.shift:colorpicker), which no Maven registry serves. Only what GateIconPickerFragment calls.
 */
package uz.shift.colorpicker;

public interface OnColorChangedListener {

    void onColorChanged(int color);
}
