/*
 * Shows the cloud contact backups as a list and restores the one tapped. A tap first asks the
 * package manager whether any activity views text/x-vcard; if none does, a warning dialog appears.
 * Otherwise the user picks replace (wipe device contacts, then import) or add, and both call
 * BackupContacts.restore. Each row shows the backup time from Entity.getName and the contact count
 * parsed from the file name.
 */
package com.torvoza.android.pref.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ContactsRestoreActivity extends EntityActivity<ContactsRestore> {
	@Override
	protected ContactsRestore createEntity() {
		return new ContactsRestore();
	}

	@Override
	protected Binder<ContactsRestore> createBinder() {
		return new ListBinderEntity<ContactsRestore, Entity>() {

			@Override
			protected AdapterView.OnItemClickListener createItemClickListener() {
				return new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The URI only needs to carry the vCard MIME type for the handler query,
						// so a directory serves. The internal cache dir is used when the external
						// one is null.
						File tmpFile = ContactsRestoreActivity.this.getExternalCacheDir();
						if (tmpFile == null) tmpFile = ContactsRestoreActivity.this.getCacheDir();
						android.content.Intent intent = new android.content.Intent( android.content.Intent.ACTION_VIEW );
						intent.setDataAndType( Uri.fromFile( tmpFile ), "text/x-vcard" );
						List<ResolveInfo> list = 
								Application.get().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						
						if( list.isEmpty() ){
							new AlertDialog.Builder(ContactsRestoreActivity.this)
							.setTitle(ContactsRestoreActivity.this.getString(com.bezeq.cloud.android.R.string.restore_contacts))
							.setIcon(R.drawable.dialog_warning)
							.setMessage(com.bezeq.cloud.android.R.string.restore_not_supported)
							.setPositiveButton(R.id.list_item_image_layout, null)
							.show();
						} else {
							// The entity is taken from the adapter's data list at the tapped
							// position before the dialog opens, so both button handlers restore
							// that backup.
							final Entity entity = ( Entity )getListBinderAdapter().getDataList().get(position);
							new AlertDialog.Builder(ContactsRestoreActivity.this)
							.setTitle(ContactsRestoreActivity.this.getString(com.bezeq.cloud.android.R.string.restore_contacts))
							.setIcon(R.drawable.empty_favorites)
							.setMessage(com.bezeq.cloud.android.R.string.contacts_restore_warning)
							.setPositiveButton(com.bezeq.cloud.android.R.string.replace, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new BackupContacts(ContactsRestoreActivity.this).restore(entity.getInnerFile(), true);
								}
							} )
							.setNegativeButton(com.bezeq.cloud.android.R.string.add_to, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new BackupContacts(ContactsRestoreActivity.this).restore(entity.getInnerFile(), false);
								}
							} )
							.show();
						}
					}
				};
			}
			
			@Override
			protected ListDataAdapter.Binder<Entity> createBinder() {
				return new ListItemBinder<Entity>() {
					@Override
					public View bind(final Entity item,
							View view, ViewGroup parent) 
					{
						// The standard row is built first, then its image area is hidden, leaving
						// text only.
						View result = super.bind(item,view,parent);
						result.findViewById(com.bezeq.cloud.android.R.id.list_item_image_layout)
							  .setVisibility(View.GONE);
						return result;
					}

					@Override
					protected void bindPrimaryText(Entity item, TextView textView) {
						textView.setText(item.getName());
					}

					@Override
					protected void bindSecondaryText(Entity item,TextView textView)
					{
						// Reverses the name pattern built by BackupNowTask. For "S_250.vcard",
						// indexOf gives 1 and substring(2, 5) yields "250", shown through
						// num_contacts. A name without '_' gives indexOf -1, so the text starts at
						// index 0.
						String name = item.getInnerFile().getName();
						int indexOf = name.indexOf('_');
						name = name.substring( indexOf+1, name.length() - ".vcard".length() );
						textView.setText(Application.get().getString(com.bezeq.cloud.android.R.string.num_contacts, name));
					}
				};
			}
		};
	}

	/**
	 * Go to this activity to restore contacts
	 */
	public static class Intent extends EntityActivity.Intent<ContactsRestore>  {

		public Intent(Context packageContext)
		{
			super(packageContext, null, null, ContactsRestoreActivity.class);
		}

		private Intent(android.content.Intent intent)
		{
			super(intent);
		}
	}
}
