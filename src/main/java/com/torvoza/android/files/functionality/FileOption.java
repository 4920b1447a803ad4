/*
 * Holds three Android resource ids for a file option (label, explanation, image) and binds the
 * label and image into a list row. The binder hides the row's secondary line, so the explanation
 * resource is kept on the object but not shown by this binder.
 */
package com.torvoza.android.files.functionality;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.list.ListItemBinder;

public class FileOption {
    /**
     * All three fields are resource ids, set once in the constructor; no setters exist, so an
     * option never changes after creation.
     */
    private int textRes;
    private int explanationRes;
    private int imageRes;

    public FileOption(int textRes, int explanationRes, int imageRes) {
        this.textRes = textRes;
        this.explanationRes = explanationRes;
        this.imageRes = imageRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public int getExplanationRes() {
        return explanationRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public static class FileOptionsBinder extends ListItemBinder<FileOption> {

        @Override
        public View bind(FileOption item, View parent, ViewGroup container) {
            View list_item = super.bind(item, parent, container);
            // Hidden on every bind because an option row shows only one line of text.
            list_item.findViewById(R.id.list_item_secondary).setVisibility(View.GONE);
            return list_item;
        }

        @Override
        protected void bindMainImage(FileOption item, ImageView view) {
            view.setImageResource(item.getImageRes());
        }

        @Override
        protected void bindPrimaryText(FileOption item, TextView view) {
            view.setText(item.getTextRes());
        }
 
    }
}
