/*
 * UI helpers for file services. BinderImpl fills a list row with a fixed icon, the service name
 * and its used and total space in base-10 gigabytes. createOptionsList builds the service's menu
 * options, which at most hold an eject option. That option appears only when
 * CustomParams.isEasterEggFound() is true and the service reports ejectable(). Running it shows a
 * progress dialog, ejects on an AsyncTask background thread, then dismisses the dialog and shows a
 * success or failure toast.
 */
package com.torvoza.android.files.functionality;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.fs.FileService;
import com.torvoza.android.Application;
import com.torvoza.android.CustomParams;
import com.torvoza.android.list.ListItemBinder;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.MemSize;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Services {

	public static class BinderImpl extends ListItemBinder<FileService> {

		public BinderImpl() {
		}

		@Override
		public void bindMainImage(FileService item, ImageView mainImageView) {
			mainImageView.setImageResource(com.torvoza.android.R.drawable.entity_type_ppsoftware_g);
		}

		@Override
		protected void bindPrimaryText(FileService item, TextView textView) {
			textView.setText(item.getName());
		}

		@Override
		protected void bindSecondaryText(FileService item, TextView textView) {
			// Used space is total minus free, in bytes. For example, a total of 16,000,000,000 and
			// free space of 4,000,000,000 give 12 GB used.
			MemSize used = MemSize.Unit.B_BASE10.create(item.getTotalSpace() - item.getFreeSpace());
			MemSize total = MemSize.Unit.B_BASE10.create(item.getTotalSpace());
			
			double usedSpace = used.convert(MemSize.Unit.GB_BASE10).getSize();
			double totalSpace = total.convert(MemSize.Unit.GB_BASE10).getSize();
			
			// "#.#" keeps at most one decimal digit and drops a trailing zero, so the example
			// above reads "Used: 12/16 GB".
			DecimalFormat df = new DecimalFormat("#.#");
			String str = "Used: " + df.format(usedSpace) + "/" + df.format(totalSpace) + " GB";
			textView.setText(str);
		}
	}

	/**
	 * Returns an empty list, never null, when no option applies.
	 */
	public static List<Pair<FileOption, ? extends Runnable>> createOptionsList(final FileService fileService, final Activity activity) {
		List<Pair<FileOption, ? extends Runnable>> list = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		Pair<FileOption, ? extends Runnable> option = createEjectOption(fileService, activity); 
		if (option != null) {
			list.add(option);
		}
		return list;
	}
	
	private static Pair<FileOption, ? extends Runnable> createEjectOption(final FileService fileService, final Activity activity) {
		Pair<FileOption, ? extends Runnable> option;
		if (CustomParams.isEasterEggFound() && fileService.ejectable()) {
			FileOption fileOption = new FileOption(R.string.eject, R.string.eject, com.torvoza.android.R.drawable.menu_moreoverflow); 
			Runnable operation = new Runnable() {
				
				@Override
				public void run() {
					eject(fileService, activity);
				}
			};
			option = new Pair<FileOption, Runnable>(fileOption, operation);
		} else {
			option = null;
		}
		return option;
	}

	private static void eject(final FileService fileService, Activity activity) {
		// The dialog is shown on the calling thread before the task starts and is dismissed only
		// in onPostExecute.
		DialogUtils.showProgressDialog(activity, com.torvoza.android.R.id.shuffle);
		new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params) {
				boolean success;
				// Any exception from eject is logged and turned into a false result, so the
				// background thread does not throw.
				try {
					fileService.eject();
					success = true;
				} catch (Exception e) {
					Log.e("", e);
					success = false;
				}
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				DialogUtils.dismissProgressDialog();
				// The boolean from doInBackground picks which toast resource is shown.
				if (result) {
					DialogUtils.showToast(Application.get(), com.torvoza.android.R.id.timeLayout);
				} else {
					DialogUtils.showToast(Application.get(), com.torvoza.android.R.id.buttonsLayout);
				}
			}
		}.execute();
	}
	
}
