/*
 * Lists a FileService's contents and, while the list is empty, watches uploads so the list
 * refreshes once an upload reports. The empty-state hook registers the observer; the hide hook and
 * onDestroy unregister it. newInstance packs the service into the fragment arguments.
 */
package com.torvoza.android.files.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.upload.functionality.Uploader;

import info.fastpace.utils.Observer;

public class FileServiceFragment extends EntityFragment<FileService> {

	private Observer<AbstractFile> uploadToEmptyObserver = new Observer<AbstractFile>() {
		@Override
		public void update(AbstractFile arg) {
			// Refresh happens only when removeObserver reports success, so the observer detaches
			// itself on the first upload and later uploads do not refresh again until the empty
			// state registers it anew.
			if(Uploader.UPLOAD_OBSERVABLE.removeObserver(this)) {
				getBinder().refresh();
			}
		}};

	@Override
	protected ListBinderEntity<FileService,Entity> createBinder() {
		return new ListBinderEntity<FileService,Entity>() {
			@Override
			protected void showEmptyContentMessage() {
				// Removing first keeps the observer from being registered twice when the empty
				// message is shown repeatedly.
				Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
				View emptyRoot = getMainView().findViewById(R.id.empty_root);
				// The observer is added only when the layout has an empty-root view, so without
				// that view no upload triggers a refresh.
				if(emptyRoot != null) {
					Uploader.UPLOAD_OBSERVABLE.addObserver(uploadToEmptyObserver);
					emptyRoot.setVisibility(View.VISIBLE);
					TextView emptyText = (TextView) getMainView().findViewById(R.id.empty_root_text);
					emptyText.setText(Html.fromHtml(FileServiceFragment.this.getString(R.string.empty_files)));
				}
			};

			@Override
			protected void hideEmptyContentMessage() {
				Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
				View emptyRoot = getMainView().findViewById(R.id.empty_root);
				if(emptyRoot != null) {
					emptyRoot.setVisibility(View.GONE);
				}
			};
		};
	}

	@Override
	public ListBinderEntity<FileService, Entity> getBinder() {
		// Narrows the base binder to the list binder type built in createBinder, which is what the
		// observer calls refresh on.
		return (ListBinderEntity<FileService, Entity>)super.getBinder();
	}

	@Override
	public void onDestroy() {
		// Unregisters before destruction, because the static observable would otherwise keep
		// calling into this fragment.
		Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
		super.onDestroy();
	}

	public static FileServiceFragment newInstance(FileService entity) {

		FileServiceFragment fragment = new FileServiceFragment();
		Bundle bundle = new Bundle();
		serialize(bundle, entity, null);
		fragment.setArguments(bundle);
		return fragment;
	}
}
