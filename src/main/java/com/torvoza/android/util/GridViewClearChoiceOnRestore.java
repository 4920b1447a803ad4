/*
 * GridView that drops the restored item selection right after restoring its saved state, so
 * previously checked items do not come back checked.
 */
package com.torvoza.android.util;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewClearChoiceOnRestore extends GridView{
   
    public GridViewClearChoiceOnRestore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridViewClearChoiceOnRestore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewClearChoiceOnRestore(Context context) {
        super(context);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
      super.onRestoreInstanceState(state);
      // Must run after super, which reapplies the saved checked positions.
      clearChoices();
    }  
}
