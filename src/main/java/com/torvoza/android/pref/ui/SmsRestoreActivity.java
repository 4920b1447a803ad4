/*
 * Lists SMS backup files through a SmsRestore entity and restores the one the user taps. Before
 * restoring, it asks the package manager whether any activity can view a plain-text file. If none
 * can, it shows a warning dialog. Otherwise it passes the tapped Entity's file to
 * BackupSMS_MMS.restore. Each row hides its image and shows a message count taken from the file
 * name.
 */
package com.torvoza.android.pref.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.list.ListItemBinder;

import java.io.File;
import java.util.List;

public class SmsRestoreActivity extends EntityActivity<SmsRestore> {

	public static class Intent extends EntityActivity.Intent<SmsRestore> {
		public Intent(Context ctx) {
			super(ctx, null, null, SmsRestoreActivity.class);
		}

		private Intent(android.content.Intent delegate) {
			super(delegate);
		}
	}
			
	@Override
	protected SmsRestore createEntity() {
		return new SmsRestore();
	}

	@Override
	protected Binder<SmsRestore> createBinder() {
		return new ListBinderEntity<SmsRestore, Entity>() {
			
			@Override
			protected AdapterView.OnItemClickListener createItemClickListener() {
				return new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Restore is offered only when some activity can view plain text files
						File tmpFile = SmsRestoreActivity.this.getExternalCacheDir();
						if (tmpFile == null) tmpFile = SmsRestoreActivity.this.getCacheDir();
						android.content.Intent viewIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
						viewIntent.setDataAndType(Uri.fromFile(tmpFile), "text/plain");
						// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT,
						// which are the ones a plain startActivity with this intent could reach.
						List<ResolveInfo> activities = Application.get().getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
						
						if (activities.isEmpty()) {
							// alert user restore is not supported
							new AlertDialog.Builder(SmsRestoreActivity.this).setTitle(SmsRestoreActivity.this.getString(com.bezeq.cloud.android.R.string.restore_messages)).setIcon(R.drawable.dialog_warning).setMessage(com.bezeq.cloud.android.R.string.restore_not_supported).setPositiveButton(R.id.list_item_image_layout, null).show();
						} else {
							// The click position indexes the adapter's data list, so it must match
							// the row order the adapter shows.
							Entity entity = getListBinderAdapter().getDataList().get(position);
							new BackupSMS_MMS(SmsRestoreActivity.this).restore(entity.getInnerFile());
						}
					}
				};
			}
			
			@Override
			protected ListDataAdapter.Binder<Entity> createBinder() {
				return new ListItemBinder<Entity>() {
					@Override
					public View bind(Entity matItem, View view, ViewGroup parent) {
						View itemView = super.bind(matItem, view, parent);
						
						// This runs after super.bind, so it overrides whatever visibility the base
						// binder set on a new or recycled row.
						itemView.findViewById(com.bezeq.cloud.android.R.id.list_item_image_layout).setVisibility(View.GONE);
						
						return itemView;
					}

					@Override
					protected void bindPrimaryText(Entity matItem, TextView v) {
						v.setText(matItem.getName());
					}

					@Override
					protected void bindSecondaryText(Entity item, TextView v) {
						String messagesFileName = item.getInnerFile().getName(); 
						// The count is the text between the first underscore and the last four
						// characters, and the name is assumed to end in ".txt". For "sms_42.txt",
						// startIndex is 3 and endIndex is 10 - 4 = 6, so substring(4, 6) gives
						// "42". With no underscore, startIndex is -1 and the text starts at index
						// 0.
						int startIndex = messagesFileName.indexOf('_');
						int endIndex = messagesFileName.length() - ".txt".length();
						String messagesNumber = messagesFileName.substring(startIndex + 1, endIndex);
						
						v.setText(Application.get().getString(com.bezeq.cloud.android.R.string.num_messsages, messagesNumber));
					}
				};
			}
		};
	}
}
