/*
 * Shows media as a list whose rows are either representation events with a thumbnail or plain
 * header text rows. When the list is empty, the binder shows an empty screen and registers an
 * upload observer, so the first image or video upload refreshes the list. It also offers an
 * auto-upload button; the result of that page comes back through onActivityResult, which refreshes
 * the list. The nested ListBinder supplies the row binder, the adapter and the click handling, and
 * a tapped row opens through ContentUtilNew with a grid binder factory.
 */
package com.torvoza.android.files.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.LocalFileEntity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.media.CrossServiceEvent;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.ActivityRequestCode;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.base.ui.GridBinder;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.files.functionality.MediaEntity;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.list.ListItemBinder;
import com.torvoza.android.login.ui.AutoUploadPage;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.functionality.Uploader;
import com.torvoza.android.util.ImageViewAsyncLocalHelper;
import com.torvoza.android.util.ImageViewAsyncNew;
import com.torvoza.android.util.ImageViewAsyncRemoteHelper;
import com.torvoza.android.util.Log;

import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.util.HashSet;

public class PhotosTimelineFragment extends EntityFragment<MediaEntity> {

	/**
	 * Uploads whose mimetype is neither image nor video are ignored. The observer refreshes only
	 * when its own removal succeeds, so it unregisters itself after the first matching upload.
	 */
	private Observer<AbstractFile> uploadToEmptyObserver = new Observer<AbstractFile>() {
		@Override
		public void update(AbstractFile result) {
			if (!new MimeType(result.getMimetype()).isImage()
					&& !new MimeType(result.getMimetype()).isVideo())
				return;

			if (Uploader.UPLOAD_OBSERVABLE.removeObserver(this))
				getBinder().refresh();
		}
	};

	@Override
	protected boolean isInTab() {
		return true;
	}

	@Override
	public void onDestroy() {
		// The observer may still be registered if the empty screen was showing, so it is removed
		// before the fragment goes away.
		Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the auto-upload page refreshes the list whatever the result code was; any
		// other request code is ignored here.
		if (requestCode == ActivityRequestCode.AutoUploadEnable.ordinal()) {
			getBinder().refresh();
			return;
		}
	
	}
	
	@Override
	protected com.torvoza.android.base.ui.Binder<MediaEntity> createBinder() {
		return new ListBinder() {

			@Override
			public int getContentViewLayoutId() {
				return R.layout.menu_frame;
			}

			@Override
			protected void showEmptyContentMessage() {
				// Removing first means the observer is registered again only when the empty view
				// actually exists.
				Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);

				View emptyRoot = getMainView().findViewById(
						com.bezeq.cloud.android.R.id.empty_root);

				// Layouts without empty_root skip the whole empty state, and the observer stays
				// unregistered.
				if (emptyRoot != null) {
					Uploader.UPLOAD_OBSERVABLE.addObserver(uploadToEmptyObserver);
					
					emptyRoot.setVisibility(View.VISIBLE);
					TextView emptyRootText = (TextView) getMainView().findViewById(
							com.bezeq.cloud.android.R.id.empty_root_text);
					emptyRootText.setText(Html.fromHtml(Application.get().getString(
							com.bezeq.cloud.android.R.string.empty_photos)));
					ImageView emptyImageImg= (ImageView) getMainView().findViewById(
							com.bezeq.cloud.android.R.id.empty_root_image);
					emptyImageImg.setImageResource(R.drawable.empty_screens_auto_pload);
					// The enable strip and the tinted background appear only while backup is off.
					if (!PrivatePreferences.get().isBackupEnabled()) {
						View emptyStrip = getMainView().findViewById(com.bezeq.cloud.android.R.id.empty_strip);
						emptyStrip.setVisibility(View.VISIBLE);		
						getMainView().setBackgroundResource(R.color.list_category);
						
						Button enableBackup = (Button) getMainView().findViewById(com.bezeq.cloud.android.R.id.enable_backup);
						enableBackup.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								AutoUploadPage.Intent intent = new AutoUploadPage.Intent(getActivity());
								// Starting the page from the fragment, with the AutoUploadEnable
								// code, routes the result to this fragment's onActivityResult.
								PhotosTimelineFragment.this.startActivityForResult(intent, ActivityRequestCode.AutoUploadEnable.ordinal());
							}
							
						});
					}
				}
			}

			@Override
			protected void hideEmptyContentMessage() {
				// With content shown there is no empty screen left to update, so uploads no longer
				// need watching.
				Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
				
				View emptyRoot = getMainView().findViewById(
						com.bezeq.cloud.android.R.id.empty_root);
				if (emptyRoot != null){
					emptyRoot.setVisibility(View.GONE);
					// The strip is hidden even if it was never shown, and the background is reset
					// to the non-empty colour.
					View emptyStrip = getMainView().findViewById(com.bezeq.cloud.android.R.id.empty_strip);
					emptyStrip.setVisibility(View.GONE);		
					getMainView().setBackgroundResource(R.color.navbar_item_text);
				}
			}
		};
	}
	
	@Override
	protected MediaEntityWithTitles createEntity() {
		return new MediaEntityWithTitles();
	}
	
	/**
	 * Static and reusable by other fragments. Subclasses can change the placeholder thumbnail
	 * through getImageResource.
	 */
	public static class ListBinder extends com.torvoza.android.base.ui.ListBinder<MediaEntity, Entity> {

		protected int getImageResource() {
			return R.drawable.entity_type_movie;
		}
		
		@Override
		protected HashSet<MimeType> getUploadMimetypes() {
			// A new set is built on each call, holding the image and video wildcards.
			HashSet<MimeType> res = new HashSet<MimeType>();
			res.add(MimeType.IMAGES_ALL);
			res.add(MimeType.VIDEOS_ALL);
			return res;
		}
	
		@Override
		protected ListDataAdapter.Binder<Entity> createBinder() {
	
			ListDataAdapter.Binder<Entity> binder = new ListItemBinder<Entity>() {
				@Override
				public View bind(Entity entity, View view, ViewGroup parent) {
					view = super.bind(entity, view, parent);
					
					TextView dateTitle = (TextView) view.findViewById(com.bezeq.cloud.android.R.id.list_item_primary);
					// The last six characters of the name are dropped, so every name must be at
					// least six characters long. For example, a 10-character name shows its first
					// 4 characters.
					dateTitle.setText(entity.getName().substring(0,entity.getName().length()-6));
					view.findViewById(com.bezeq.cloud.android.R.id.list_item_secondary).setVisibility(View.GONE);
					
					
					return view;
				}
				
				@Override
				protected void bindMainImage(Entity entity, ImageView imageView) {
					// These casts assume the row's image view is an ImageViewAsyncNew and the
					// entity is a RepresentationEvent.
					ImageViewAsyncNew imageViewAsync = (ImageViewAsyncNew)imageView;
	
					ImageViewAsyncNew.Helper<?> helperPrev = imageViewAsync.getHelper();
	
					ImageViewAsyncNew.Helper<?> helperNext;
					MediaEntity.RepresentationEvent event = (MediaEntity.RepresentationEvent) entity;
					
					Entity innerParent = event.getInner();
					// For cross-service events, the first file in the event list is loaded
					// remotely, so the list must not be empty. Any other inner entity is treated
					// as a LocalFileEntity.
					if (innerParent instanceof CrossServiceEvent) {
						CrossServiceEvent upperEvent = ((CrossServiceEvent) innerParent);
						Object obj = (upperEvent.getEvents()).get(0);
						AbstractFile file = (AbstractFile) obj;
						helperNext = new ImageViewAsyncRemoteHelper(file);
					} else {
						LocalFileEntity localEntity = (LocalFileEntity)innerParent;
						helperNext = new ImageViewAsyncLocalHelper(localEntity.getFile());
					}
	
					// A recycled view that already shows the same source keeps its image.
					// Otherwise the placeholder is set before the new source is handed over.
					if (!helperNext.equals(helperPrev)) {
						imageView.setImageResource(ListBinder.this.getImageResource());
						imageViewAsync.setData(helperNext);
					}
				}
	
				@Override
				protected void bindPrimaryText(Entity entity, TextView textView) {
					textView.setText(entity.getName());
				}
			};
			return binder;
		}
	
		@Override
		protected ListDataAdapter<Entity> createAdapter(Activity activity) {
			return new ListDataAdapter<Entity>(activity,  getListItemResourceId()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
	
					Entity entity = (Entity) getItem(position);
					// There are two row kinds. Event rows reuse a view only if its id is
					// list_item. All other rows are headers inflated from loading_footer, whose
					// root must be a TextView.
					if (entity instanceof MediaEntity.RepresentationEvent) {
						// make sure convert view is of correct type:
						if (convertView != null && convertView.getId() != com.bezeq.cloud.android.R.id.list_item)
							convertView = null;
	
						convertView = super.getView(position, convertView, parent);
					} else {
						if (convertView == null || convertView.getId() != com.bezeq.cloud.android.R.id.list_item_category) {
							// We don't have the correct view type
							convertView = inflater.inflate(R.layout.loading_footer, parent, false);
						}
	
						TextView textView = (TextView) convertView;
						textView.setText(entity.getName());
					}
	
					return convertView;
				}
			};
		}
	
		@Override
		protected AdapterView.OnItemClickListener createItemClickListener() {
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only entities that expose a FileAggregator feature open; any other entity is
					// logged and ignored.
					Entity entity = (Entity) getListBinderAdapter().getDataList().get(position);
					FileAggregator<Entity> folder = FileAggregator.Util.getFeature(entity);
					if (folder == null) {
						Log.e("Should not get here.");
						return;
					}
					ContentUtilNew.view(getActivity(), entity, new GridBinder.GridBinderFactory());
				}
			};
			return listener;
		}
	}
}
