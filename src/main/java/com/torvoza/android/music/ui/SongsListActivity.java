/*
 * Lists an entity's files as songs. SongsListBinder gives every row the file title and hides the
 * secondary line. SongsListBinderEmptyContent adds an empty-state view. While that view shows, it
 * watches Uploader.UPLOAD_OBSERVABLE: the first audio upload unregisters the watcher and refreshes
 * the list. The factory builds the plain binder, and the Intent and getIntent pair wraps intents
 * as in the playback screen.
 */
package com.torvoza.android.music.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.ActivityBase;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.files.ui.FileBinder;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.upload.functionality.Uploader;

import info.fastpace.utils.Factory;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.io.Serializable;

public class SongsListActivity<E extends Entity> extends EntityActivity<E> {

	@Override
	protected Binder<E> createBinder() {
		return new SongsListBinder<E>();
	}

	public static class SongsListBinder<E extends Entity> extends
			ListBinderEntity<E, AbstractFile> {

		@Override
		protected ListDataAdapter.Binder<AbstractFile> createFileBinder() {
			return new FileBinder() {

				@Override
				public View bind(AbstractFile entity, View view, ViewGroup parent) {
					view = super.bind(entity, view, parent);

					View secondary = view.findViewById(R.id.list_item_secondary);
					// Hidden on every bound row, including rows built by the parent binder.
					secondary.setVisibility(View.GONE);

					return view;
				}

				@Override
				protected void bindPrimaryText(AbstractFile entity,
						TextView textView) {
					// Shows the file title instead of the parent binder's primary text.
					textView.setText(entity.getTitle());
				}
			};
		}

	}

	public static class SongsListBinderEmptyContent<E extends Entity> extends SongsListBinder<E> {

	  /**
	   * Registered only while the empty message is shown.
	   */
	  private Observer<AbstractFile> uploadToEmptyObserver = new Observer<AbstractFile>() {

	    public void update(AbstractFile object) {
	      // Non-audio uploads are ignored; refresh runs only when removeObserver reports true, so
	      // it happens once per registration.
	      if (new MimeType(object.getMimetype()).isAudio()) {
  	      if (Uploader.UPLOAD_OBSERVABLE.removeObserver(this)) {
  	        refresh();  
  	      }
	      }
	    };
	  };
	  
	  @Override
	  protected void showEmptyContentMessage() {
	    // Removing first means repeated calls never leave the observer registered twice.
	    Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
	    View emptyRoot = getMainView().findViewById(R.id.empty_root);
      // Without an empty_root view nothing is shown and no observer is added.
      if (emptyRoot != null) {
	      Uploader.UPLOAD_OBSERVABLE.addObserver(uploadToEmptyObserver);
	      emptyRoot.setVisibility(View.VISIBLE);
	      TextView text = (TextView) getMainView().findViewById(R.id.empty_root_text);
	      text.setText(Application.get().getString(R.string.empty_songs));
	      ImageView image = (ImageView) getMainView().findViewById(R.id.empty_root_image);
	      image.setImageResource(com.torvoza.android.R.drawable.empty_photos);
	    }
	  }
    
	  @Override
	  public void unbind() {
	    // Drops the observer so uploads after unbinding do not refresh a released binder.
	    Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
	    super.unbind();
	  }

	  @Override
	  protected void hideEmptyContentMessage() {
	    // Once content is shown, uploads no longer trigger a refresh.
	    Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
	    View emptyRoot = getMainView().findViewById(R.id.empty_root);
      if (emptyRoot != null) {
	      emptyRoot.setVisibility(View.GONE);
	    }
    }
	  
	}
	
	/**
	 * Serializable factory that always builds the plain SongsListBinder, without the empty-state
	 * handling.
	 */
	public static class SongsListBinderFactory<E extends Entity> implements
			Factory<SongsListBinder<E>>, Serializable {

		private static final long serialVersionUID = 3440081217896502675L;

		public SongsListBinder<E> create() {
			return new SongsListBinder<E>();
		}
	}

	public static class Intent<E extends Entity> extends
			EntityActivity.Intent<E> {

		/**
		 * The class argument lets activities that extend this one reuse the intent.
		 */
		public Intent(Context packageContext, E entity,
				Class<? extends ActivityBase> clazz) {
			super(packageContext, null, entity, clazz);
		}

		public Intent(Context packageContext, E entity) {
			this(packageContext, entity, SongsListActivity.class);
		}

		protected Intent(android.content.Intent original) {
			super(original);
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public com.torvoza.android.music.ui.SongsListActivity.Intent<E> getIntent() {
		// Wraps the platform intent in the typed Intent once, then returns the stored wrapper.
		if (!(super.getOriginalIntent() instanceof Intent)) {
			setIntent(new Intent(super.getOriginalIntent()));
		}
		return (Intent<E>) super.getOriginalIntent();
	}

}
