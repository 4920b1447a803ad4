/*
 * Renders Device items as list rows. A row is enabled only for an online device, and its secondary
 * line is always shown. The icon depends on the device kind and its online state, and the device
 * name goes in the primary text.
 */
package com.torvoza.android.files.functionality;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.fs.Device;
import com.torvoza.android.list.ListItemBinder;

public class Devices {

    public static class BinderImpl extends ListItemBinder<Device> {

        @Override
        public View bind(Device item, View parent, ViewGroup container) {
            View view = super.bind(item, parent, container);
            // Offline devices stay in the list, but their rows are disabled.
            view.setEnabled(item.isOnline());
            // Every device row shows the secondary line, whereas FileOption rows hide it.
            view.findViewById(R.id.list_item_secondary).setVisibility(View.VISIBLE);
            return view;
        }

        @Override
        protected void bindMainImage(Device item, ImageView view) {
            view.setVisibility(View.VISIBLE);
            Device device = item;
            int imageResource;
            // Cloud devices get one icon whatever their state. PCs and all other devices each
            // switch between two icons on isOnline. For example, an offline PC gets
            // entity_type_ppt and an online device that is neither cloud nor PC gets
            // entity_type_ppdevice_r.
            if (device.isTorvozaCloud()) {
                imageResource = com.torvoza.android.R.drawable.entity_type_css;
            } else if (device.isTorvozaPC()) {
                if(device.isOnline()){
                    imageResource = com.torvoza.android.R.drawable.entity_type_ppsoftware_r;
                } else {
                    imageResource = com.torvoza.android.R.drawable.entity_type_ppt;
                }
            } else {
                if(device.isOnline()){
                    imageResource = com.torvoza.android.R.drawable.entity_type_ppdevice_r;
                } else {
                    imageResource = com.torvoza.android.R.drawable.entity_type_ppservice;
                }
            }
            view.setImageResource(imageResource);
        }

        @Override
        protected void bindPrimaryText(Device item, TextView view) {
            view.setVisibility(View.VISIBLE);
            Device device = (Device) item;
            view.setText(device.getName());
        }

        @Override
        protected void bindSecondaryText(Device item, TextView view) {
            view.setVisibility(View.VISIBLE);
            Device device = (Device) item;
            view.setText(device.isOnline()?com.torvoza.android.R.id.image:com.torvoza.android.R.id.flowLayout);
        }        
    }
}
