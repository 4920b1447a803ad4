/*
 * A ListView that forgets checked items restored from saved instance state, so a recreated list
 * starts with nothing selected.
 */
package com.torvoza.android.util;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewClearChoiceOnRestore extends ListView {

 public ListViewClearChoiceOnRestore(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);
 }

 public ListViewClearChoiceOnRestore(Context context, AttributeSet attrs) {
  super(context, attrs);
 }

 public ListViewClearChoiceOnRestore(Context context) {
  super(context);
 }

 @Override
 public void onRestoreInstanceState(Parcelable state) {
  super.onRestoreInstanceState(state);
  // Runs after super so that the checked state the superclass has just restored is the one
  // cleared.
  clearChoices();
 }

}
