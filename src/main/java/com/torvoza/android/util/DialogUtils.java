/*
 * Provides static helpers for one shared progress dialog, a toast with a custom layout, and a list
 * chooser that runs the chosen option's Runnable. The progress dialog is kept in a static field,
 * and showing another one replaces that reference, so dismissProgressDialog reaches only the most
 * recently shown dialog.
 */
package com.torvoza.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoza.android.R;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.list.ListDataAdapter;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {

    /**
     * Holds the most recently shown progress dialog, or null once it has been dismissed.
     */
    private static ProgressDialog pd;

    public static ProgressDialog showProgressDialog(Context activity, int stringId) {
        return showProgressDialog(activity, activity.getString(stringId));
    }


    /**
     * Shows the progress dialog with message
     */
    public static ProgressDialog showProgressDialog(Context activity, String message) {
        pd = new ProgressDialog(activity);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is cleared only if it still refers to this dialog, so dismissing an
                // older dialog does not drop the reference to a newer one.
                if (dialog == pd) {
                    pd = null;
                }
            }
        });
        pd.setMessage(message);
        pd.show();
        return pd;
    }

    /**
     * Dismisses the progress dialog
     */
    public static void dismissProgressDialog() {
        if (pd != null) {
            // The static field is cleared before dismiss, so the dismiss listener and any repeated
            // call see null. Exceptions from dismiss are logged rather than thrown.
            ProgressDialog pd = DialogUtils.pd;
            DialogUtils.pd = null;
            try {
                pd.dismiss();
            } catch (Exception e) {
                Log.e("Exception dismissing Progress dialog", e);
            }
        }
    }

    public static void showToast(Context context, CharSequence msg, int duration) {
        // The layout is inflated and the text goes into its message TextView, which becomes the
        // toast's view.
        View view = LayoutInflater.from(context).inflate(R.layout.slidingmenumain, null);
        TextView tv = (TextView) view.findViewById(com.bezeq.cloud.android.R.id.message);
        tv.setText(msg);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.show();
    }

    public static void showToast(Context context, int msgId) {
        showToast(context, context.getText(msgId), Toast.LENGTH_LONG);
    }

    public static void showOptionsDialog(Context context, String title, final List<Pair<FileOption, ? extends Runnable>> optionsList) {
        // Nothing is shown for an empty list.
        if (!optionsList.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            ListDataAdapter<FileOption> listDataAdapter = new ListDataAdapter<FileOption>(context, R.layout.list_view_choose);
            listDataAdapter.setBinder(new FileOption.FileOptionsBinder());
            List<FileOption> adapterList = new ArrayList<FileOption>();
            // Rows follow the list order, so the click index maps back to the same pair. For
            // [(share, r1), (delete, r2)], tapping the second row gives which 1 and runs r2.
            for (Pair<FileOption, ? extends Runnable> pair : optionsList) {
                adapterList.add(pair.first);
            }
            listDataAdapter.getItems().addAll(adapterList);
            builder.setAdapter(listDataAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    optionsList.get(which).second.run();
                }
            });
            builder.create().show();
        }
    }
}
