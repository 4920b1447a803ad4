/*
 * Lists the snapshots of one device model, which arrives as the SnapshotModel in the intent, and
 * restores the snapshot the user taps. A tap opens a multi-choice dialog with every option
 * checked. Its Start button stays enabled only while at least one option is checked. On Wi-Fi,
 * Start begins the restore at once; otherwise a warning dialog asks for confirmation first.
 * startRestore passes the first three check states to SnapshotRestore.restore and then opens
 * SnapshotRestoreActivity. Each row shows photo, video and contact counts, a relative backup time,
 * and an "auto" badge for snapshots timestamped at local midnight.
 */
package com.torvoza.android.pref.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.list.ListItemBinder;
import com.torvoza.android.login.functionality.ConnectionUtils;
import com.torvoza.android.upload.functionality.SnapshotRestore;
import com.torvoza.android.upload.functionality.SnapshotRestoreActivity;

import java.util.Arrays;
import java.util.Calendar;

public class SnapshotChooserActivity extends EntityActivity<SnapshotModel> {

	public static class Intent extends EntityActivity.Intent<SnapshotModel> {
		public Intent(Context ctx, SnapshotModel model) {
			super(ctx, null, model, SnapshotChooserActivity.class);
		}

		private Intent(android.content.Intent delegate) {
			super(delegate);
		}
	}
			

	@Override
	protected Binder<SnapshotModel> createBinder() {
		return new ListBinderEntity<SnapshotModel, SnapshotEntity>() {
			@Override
			protected AdapterView.OnItemClickListener createItemClickListener() {
				return new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The entity is final so the dialog listeners below can capture it and use
						// it after this method returns.
						final SnapshotEntity entity = getListBinderAdapter().getDataList().get(position);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(SnapshotChooserActivity.this);
						builder.setTitle(getString(R.string.restore_snapshot_title, entity.getName()));
						
						// The array has one entry per option in the resource, and every entry is
						// set to true. The dialog therefore opens with all options checked, and
						// Start begins enabled.
						final boolean choices[] = new boolean[getResources().getStringArray(R.array.snapshot_restore_options).length];
						Arrays.fill(choices, true);
						
						builder.setTitle(R.string.what_to_restore);
						builder.setMultiChoiceItems(R.array.snapshot_restore_options, choices, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								AlertDialog dlg = (AlertDialog)dialog;
								Button startBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
								for (int i = 0; i < choices.length; ++i) {
									boolean checked = dlg.getListView().isItemChecked(i);
									if (checked) {
										startBtn.setEnabled(true);
										return;
									}
								}
								startBtn.setEnabled(false);
							}
						});
						
						builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final AlertDialog dlg = (AlertDialog)dialog;
								// Both paths end in startRestore with the choice dialog held in
								// dlg. The Continue button of the warning therefore still reads
								// its check marks from the choice dialog, not from the warning.
								if (ConnectionUtils.isOnWifi()) {
									startRestore(entity, dlg);
								} else {
									AlertDialog.Builder wifiWarningBuilder = new AlertDialog.Builder(SnapshotChooserActivity.this);
									wifiWarningBuilder.setMessage(R.string.snapshot_restore_wifi_warning);
									wifiWarningBuilder.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startRestore(entity, dlg);
										}
									});
									wifiWarningBuilder.setNegativeButton(com.torvoza.android.R.id.list_item, null);
									AlertDialog wifiWarningDlg = wifiWarningBuilder.create();
									// With setCanceledOnTouchOutside(false), a stray tap outside
									// the dialog does not dismiss it. The Back key can still
									// cancel it.
									wifiWarningDlg.setCanceledOnTouchOutside(false);
									wifiWarningDlg.show();
								}
							}

						});
						
						AlertDialog dlg = builder.create();
						dlg.setCanceledOnTouchOutside(false);
						dlg.show();
					}
					
					private void startRestore(SnapshotEntity entity, AlertDialog dlg) {
						// Items 0, 1 and 2 are passed in the option array's order. The array must
						// have at least three entries, in the order SnapshotRestore.restore
						// expects its flags.
						SnapshotRestore.restore(entity.getInner(), 
							dlg.getListView().isItemChecked(0), 
							dlg.getListView().isItemChecked(1), 
							dlg.getListView().isItemChecked(2));
						
						android.content.Intent intent = new SnapshotRestoreActivity.Intent(getActivity());
						SnapshotChooserActivity.this.startActivity(intent);
					}
				};
			}
			
			@Override
			protected ListDataAdapter.Binder<SnapshotEntity> createBinder() {
				return new ListItemBinder<SnapshotEntity>() {
					@Override
					public View bind(SnapshotEntity item, View view, ViewGroup parent) {
						// The row's list_item height is set before super.bind, on the view passed
						// in. For example, 75 dp at a display density of 2.0 becomes 150 px, and
						// the int cast drops any fraction.
						View listItem = view.findViewById(R.id.list_item);
						ViewGroup.LayoutParams lp = listItem.getLayoutParams();
						int sizeInDp = 75; 
						int pxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, getResources().getDisplayMetrics());
						lp.height = pxSize;
						return super.bind(item, view, parent);
					}
					
					@Override
					protected void bindMainImage(SnapshotEntity matItem, ImageView v) {
						v.setVisibility(View.VISIBLE);						
						v.setImageResource(com.torvoza.android.R.drawable.empty_videos);
					}

					@Override
					protected void bindPrimaryText(SnapshotEntity matItem, TextView v) {
						OwnerFile file = matItem.getInner();
						// Whether the "photos" property exists decides how the counts are read. A
						// name such as "snap_12_3_40" split on underscores gives 12 photos, 3
						// videos and 40 contacts from tokens 1 to 3. Non-numeric values throw
						// NumberFormatException.
						String photos = (String) file.getProperties().get("photos");
						
						int photosNum, videosNum, contactsNum;
						if (photos == null) {
							// old format of name/properties
							String[] nameTokens = matItem.getName().split("_");
							photosNum = Integer.parseInt(nameTokens[1]);
							videosNum = Integer.parseInt(nameTokens[2]);
							contactsNum = Integer.parseInt(nameTokens[3]);
						} else {
							// new format of name/properties
							photosNum = Integer.parseInt(photos);
							videosNum = Integer.parseInt( (String)file.getProperties().get("videos"));
							contactsNum = Integer.parseInt( (String)file.getProperties().get("contacts"));
						}
						
						v.setText(getString(R.string.photos) +  ": " + photosNum + " "
							+ getString(R.string.videos) +  ": " + videosNum + "\n"
							+ getString(R.string.contacts) + ": "+ contactsNum);
						// Single-line mode is turned off so the "\n" before the contacts count
						// shows as a second line.
						v.setSingleLine(false);
					}

					@Override
					protected void bindSecondaryText(SnapshotEntity matItem, TextView v) {						
						long timeStamp = matItem.getInner().getModificationTime();

						// Times are rounded to the minute. A time less than a week old shows in
						// relative form, and an older one falls back to an absolute date.
						CharSequence dateTimeString = DateUtils.getRelativeDateTimeString(getActivity(), timeStamp, 60 * 1000, 7 * 24 * 60 * 60 * 1000, 0);
						v.setText(getString(R.string.snapshot_last_backup_taken, dateTimeString));
						
					}

					@Override
					protected void bindAction2(SnapshotEntity matItem, View view) {
						OwnerFile file = matItem.getInner();
						// Only the new format, where the "photos" property exists, can be auto. In
						// that format, name token 1 is a millisecond timestamp. Old-format
						// snapshots always stay non-auto.
						String photos = (String) file.getProperties().get("photos");
						
						boolean isAuto = false;
						if (photos != null) {
							// new format of name/properties
							String[] nameTokens = matItem.getName().split("_");
							long timeStamp = Long.parseLong(nameTokens[1]);
							
							// Snapshots taken exactly at midnight are considered auto backups
							Calendar c = Calendar.getInstance();
							// The copy is cut back to midnight in the device's default time zone.
							// The snapshot counts as auto only if nothing was removed. A timestamp
							// 1000 ms after midnight gives a different value, so it is not auto.
							c.setTimeInMillis(timeStamp);
							c.set(Calendar.HOUR_OF_DAY, 0);
							c.set(Calendar.MINUTE, 0);
							c.set(Calendar.SECOND, 0);
							c.set(Calendar.MILLISECOND, 0);
							
							long time = c.getTimeInMillis();
							long ms = timeStamp;
							
							isAuto = time == ms;
						}
						
						if (isAuto) {
							view.setVisibility(View.VISIBLE);
							view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
							view.findViewById(R.id.list_item_action_2_image).setVisibility(View.GONE);
							TextView text = (TextView) view.findViewById(R.id.number_of_sharees);
							text.setText(R.string.auto);
							text.setBackgroundResource(com.torvoza.android.R.drawable.menu_create_collection);
							text.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							text.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						} else {
							// INVISIBLE keeps the badge's space in the row so rows line up.
							// Setting it here also resets a recycled row that showed the badge
							// before.
							view.setVisibility(View.INVISIBLE);
						}
					}
				};
			}
		};
	}
}
