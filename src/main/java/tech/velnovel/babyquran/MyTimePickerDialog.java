/*
 * A TimePickerDialog whose one constructor passes every argument straight to the parent, so it
 * behaves as the parent does.
 */
package tech.velnovel.babyquran;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The sleep timer's picker. MainActivity makes it the listener of its own positive button, which
 * hands the picked time to the OnTimeSetListener.
 */
public class MyTimePickerDialog extends TimePickerDialog {

  public MyTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                            boolean is24HourView) {
    super(context, listener, hourOfDay, minute, is24HourView);
  }
}
