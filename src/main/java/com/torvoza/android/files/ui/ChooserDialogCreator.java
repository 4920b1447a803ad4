/*
 * Shows an upload-destination picker and reports the choice through onResult. The rows are the
 * supported backup services, then one albums entry that is added only when there is at least one
 * album. Tapping a row passes the matching service or the albums list, and cancelling passes null.
 * The albums list is a subclass that hides shared albums the user cannot write to, so a read-only
 * shared album never shows up as a destination.
 */
package com.torvoza.android.files.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.sharing.SharedFile;
import com.torvoza.android.files.functionality.AlbumsList;
import com.torvoza.android.util.AsyncAction;

import info.fastpace.utils.iterator.FilterIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChooserDialogCreator extends AsyncAction<Entity> {

	private Activity activity;

	public ChooserDialogCreator(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.select_upload_destination);
		
    	// Title positions mirror supportedBackupServices positions, with the albums entry always
    	// appended last.
    	final List<String> titles = new ArrayList<String>();

        final List<FileService> supportedBackupServices = FileService.getSupportedBackupServices();
    	for (FileService fileService : supportedBackupServices) { 
    		titles.add(fileService.getName());
		}
    	
    	final AlbumsListWritablesOnly albumsList = new AlbumsListWritablesOnly();
    	// When no albums are writable the entry is left out, so the index equal to the service
    	// count can never be tapped.
    	if (!albumsList.isEmpty()) {
    		titles.add(albumsList.getName());
    	}
    	
    	builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
                Entity entity;
    			// With 3 services, taps 0 to 2 select services and tap 3 selects the albums list.
    			if (which == supportedBackupServices.size()) {
    				entity = albumsList;
    			}
    			else {
    				// Assumes each supported backup service is also an Entity.
    				entity = (Entity) supportedBackupServices.get(which);
    			}
    			onResult(entity);
    		}
    	});
    	final AlertDialog alertDialog = builder.create();
    	// Back or outside-tap cancellation reports null, so the caller can tell a cancel from a
    	// choice.
    	alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			onResult(null);
    		}
    	});
    	alertDialog.show();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static class AlbumsListWritablesOnly extends AlbumsList {

		private static final long serialVersionUID = 7450493451216098990L;

		@Override
		public Feature getFeature(Class<? extends Feature> aType) {
			final Feature feature;
			// Only the file-aggregator feature is wrapped; every other feature passes straight to
			// AlbumsList.
			if (FileAggregator.Util.equals(aType)) {
				final FileAggregator<AbstractFile> f = (FileAggregator<AbstractFile>) super.getFeature(aType);
				feature = new FileAggregator.Util.Decorator<AbstractFile, FileAggregator<AbstractFile>>(f) {
					@Override
					public Iterator<AbstractFile> createFileIterator() {
						final Iterator<AbstractFile> iterator = getInner().createFileIterator();
						return new FilterIterator<AbstractFile>(iterator) {
							@Override
							protected boolean isAccepted(AbstractFile aE) {
								// Files that are not shared are kept; a shared file is kept only
								// when its album is writable.
								if (aE instanceof SharedFile) {
									final SharedFile sharedFile = (SharedFile) aE;
									return sharedFile.isAlbumWritable();
								}
								return true;
							}
						};
					}
				};
		    }
			else {
				feature = super.getFeature(aType);
			}
			return feature;
		}
		
	}
}
