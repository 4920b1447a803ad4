/*
 * Runs collection actions on a fixed set of selected files: adding them to a new or existing
 * collection, and starring or unstarring them. The three addTo methods show a picker whose row 0
 * creates a collection and whose other rows map to existing collections of one kind. The choice
 * starts an AddToCollectionFlow or a CreateCollectionFlow. Those flows show a progress dialog and
 * do the server call on a new thread. They then return to the UI thread to dismiss the dialog and
 * to open the collection, notify the observer or toast the failure. A CreateCollectionFlow first
 * asks for a name when the user started it; otherwise it names the collection after the current
 * date and time.
 */
package com.torvoza.android.files.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.AbstractFile.TYPE;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.user.Favorites;
import com.fenvilix.torvoza.api.user.User;
import com.fenvilix.torvoza.api.user.UserUtils;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.messaging.Webtrends;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.sharing.ui.ShareLinkAction;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

import info.fastpace.utils.Observer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionFlow {

	/**
	 * Read from the session once, when this object is built, and used by every add and create call
	 * below.
	 */
	final User user = SessionProvider.getSession().getUser();

	private ActivityBase0 activity;
	private List<OwnerFile> checkedEntities;

	public CollectionFlow(ActivityBase0 activity, List<? extends Entity> checkedEntities){

		this.activity = activity;
		// The unchecked cast assumes the caller passes only OwnerFile entities. The copy keeps
		// later changes to the caller's list out of the flows.
		this.checkedEntities = new ArrayList<OwnerFile>((List<? extends OwnerFile>) checkedEntities);

	}

	/**
	 * choose existing collection to add to or create a new one
	 */
	public void addToFileCollection(){

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getString(R.string.choose_collection));

		// prepare a list for choosing
		final List<String> titles = new ArrayList<String>();
		// create new collection option
		titles.add(activity.getString(R.string.new_collection));

		// List positions are one less than dialog indices, because row 0 is the create option.
		final List<OwnerFile> listFilesCollections = UserUtils.listFilesCollections();		
		for (OwnerFile f : listFilesCollections) {
			titles.add(f.getName());
		}

		builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface aDialog, int aIndex) {
				// With collections A and B listed, index 2 maps to listFilesCollections.get(1),
				// which is B.
				if (aIndex != 0){
					// the -1 is because the first options is 'create new collection'
					final OwnerFile collectionToAddto = listFilesCollections.get(aIndex-1);

					addToExistingCollectionFlow(collectionToAddto);
				}
				else {
					// The observer does nothing, because a manually requested flow opens the new
					// collection itself on success.
					createNewCollectionFlow(new Observer<OwnerFile>() {						
						@Override
						public void update(OwnerFile aArgs) {						
						}
					}, true);
					aDialog.dismiss();
				}
			}				
		});
		final AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	/**
	 * add this collection of checked song files to existing playlist, or create a new one
	 */
	public void addToMusicCollection(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.choose_playlist));

		final List<String> titles = new ArrayList<String>();

		//create new playlist option
		titles.add(activity.getString(R.string.new_playlist));

		final List<OwnerFile> listMusicCollections = UserUtils.listMusicCollections();
		for (OwnerFile f : listMusicCollections){
			titles.add(f.getName());
		}

		builder.setItems(titles.toArray(new String[titles.size()]), 
				new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface aDialog, int aIndex) {
				if (aIndex != 0){
					// Same one-row offset as the file collection picker: index 1 is the first
					// existing playlist.
					final OwnerFile playlistToAddto = listMusicCollections.get(aIndex-1);

					addToExistingMusicCollectionFlow(playlistToAddto);
				}
				else {
					// Row 0 creates a playlist; a no-op observer is enough for the same reason as
					// in the file picker.
					createNewMusicCollectionFlow(new Observer<OwnerFile>() {
						@Override
						public void update(OwnerFile aArgs) {}						
					}, true);
				}				
			}			
		});
		final AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	/**
	 * add visual files to an existing or new album
	 */
	public void addToVisualCollection(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.choose_album));

		// prepare a list for choosing
		final List<String> titles = new ArrayList<String>();
		// create new album option
		titles.add(activity.getString(R.string.new_album));

		final List<OwnerFile> listVisualMediaCollections = UserUtils.listVisualMediaCollections();
		for(OwnerFile f : listVisualMediaCollections){
			titles.add(f.getName());
		}

		builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialog, int aIndex) {
				if (aIndex != 0){
					//-1 because first option is 'create new album'
					final OwnerFile albumToAddto = listVisualMediaCollections.get(aIndex-1);

					addToExistingVisualMediaCollectionFlow(albumToAddto);

				}
				else {
					// The flag is set before the name prompt appears, so it stays set even if the
					// user then cancels or creation fails.
					PrivatePreferences.get().setIS_album_new(true);
					createNewVisualMediaCollectionFlow(new Observer<OwnerFile>() {
						@Override
						public void update(OwnerFile aArgs) {}						
					}, true);
					aDialog.dismiss();
				}
			}
		});
		final AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	// visual files mean in torvoza jargon - album
	private void createNewVisualMediaCollectionFlow(Observer<OwnerFile> observer,
			boolean isRequestedManullyByUser) {

		// PHOTO_ALBUM selects the album hint, the visual-media create call and the album failure
		// toast inside the flow.
		new CreateCollectionFlow(observer, isRequestedManullyByUser, TYPE.PHOTO_ALBUM).run();
	}

	private void addToExistingVisualMediaCollectionFlow(OwnerFile albumToAddTo){
		// No observer is given, so adding to an existing album reports back only by opening the
		// album or by a failure toast.
		new AddToCollectionFlow(albumToAddTo, null, true, TYPE.PHOTO_ALBUM).run();
	}


	private void createNewMusicCollectionFlow(Observer<OwnerFile> observer,
			boolean isRequestedManullyByUser) {

		new CreateCollectionFlow(observer, isRequestedManullyByUser, TYPE.MUSIC_PLAYLIST).run();
	}

	private void addToExistingMusicCollectionFlow(OwnerFile playlistToAddto){
		new AddToCollectionFlow(playlistToAddto,null, true, TYPE.MUSIC_PLAYLIST).run();
	}

	private void createNewCollectionFlow(Observer<OwnerFile> observer,
			boolean isRequestedManullyByUser) {

		// FILE_COLLECTION always creates through createNewFileCollection, whether or not the user
		// asked for it.
		new CreateCollectionFlow(observer, isRequestedManullyByUser, TYPE.FILE_COLLECTION).run();
	}

	private void addToExistingCollectionFlow(OwnerFile collectionToAddto) {
		new AddToCollectionFlow(collectionToAddto, null, true, TYPE.FILE_COLLECTION).run();
	}


	/**
	 * create and share route.<br>
	 * 1. create collection from all checked objects<br>
	 * 2. share this collection<br>
	 */
	public void shareFileCollection(){
		// Non-manual, so there is no name prompt: the collection gets a timestamp name and is not
		// opened. The observer fires only after the files were added, and the share link is then
		// posted to the UI thread.
		createNewCollectionFlow(new Observer<OwnerFile>() {

			@Override
			public void update(final OwnerFile collection) {
				Application.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ShareLinkAction(activity, collection).run();
					}
				});
			}
		}, false);
	}

	/**
	 * sets the list of entities as favorites of the current user
	 */
	public void star(final Observer<Boolean> observer){
		// The progress dialog is shown before the background work and dismissed on the UI thread
		// in both outcomes.
		DialogUtils.showProgressDialog(activity, R.string.starring);

		info.fastpace.utils.Thread.runInNewThread(new Runnable() {			
			@Override
			public void run() {

				// AtomicBoolean serves as a mutable holder that the effectively-final capture rule
				// still lets the UI runnable read.
				final AtomicBoolean success = new AtomicBoolean(true);
				try{
					Favorites.get().add(checkedEntities);
				} catch (Exception e) {
					Log.e("Error removing file from favorites", e);
					success.set(false);
				}

				Application.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						DialogUtils.dismissProgressDialog();
						if (success.get()) {
							// The session is persisted only after a successful add.
							DbHelper.saveSession(SessionProvider.getSession());
							DialogUtils.showToast(activity, R.string.starring_success);
						}
						else{
							DialogUtils.showToast(activity, R.string.starring_failed);
						}
						if (observer != null){
							// The observer gets the outcome after the toast has been shown; a null
							// observer is allowed.
							observer.update(success.get());
						}
					}
				});

			}
		});
	}

	/**
	 * unstar the list of checked entities for the current user
	 */
	public void unstar(final Observer<Boolean> observer) {
		DialogUtils.showProgressDialog(activity, R.string.unstarring);

		info.fastpace.utils.Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {

				final AtomicBoolean success = new AtomicBoolean(true);
				try{
					// Mirrors star: the same threading and toasts, but removing the checked files
					// from favourites.
					Favorites.get().remove(checkedEntities);
				} catch (Exception e) {
					Log.e("Error removing file from favorites", e);
					success.set(false);
				}

				Application.runOnUiThread(new Runnable() {			
					@Override
					public void run() {
						DialogUtils.dismissProgressDialog();
						if (success.get()){
							DialogUtils.showToast(activity, R.string.unstarring_success);
							DbHelper.saveSession(SessionProvider.getSession());
						}
						else{
							DialogUtils.showToast(activity, R.string.unstarring_failed);
						}
						if (observer != null){
							observer.update(success.get());
						}
					}
				});
			}
		});

	}

	/**
	 * Adds the checked files to one collection off the UI thread, then reports the result on the
	 * UI thread. Subclasses override runInBackground to do extra work before the add.
	 */
	private class AddToCollectionFlow implements Runnable{

		/**
		 * Not final, because CreateCollectionFlow starts it as null and replaces it with the newly
		 * created collection.
		 */
		protected OwnerFile collection;
		private final Observer<OwnerFile> observer;
		//indicates if the user generated the action manually
		protected final boolean isRequestedManullyByUser;
		//the collection type ( album, music, etc..) 
		protected final TYPE type;

		public AddToCollectionFlow(OwnerFile albumToAddTo,Observer<OwnerFile> observer, boolean isRequestedManullyByUser, TYPE type){
			this.collection = albumToAddTo;
			this.observer = observer;
			this.isRequestedManullyByUser = isRequestedManullyByUser;
			this.type = type;
		}

		@Override
		public void run() {

			DialogUtils.showProgressDialog(activity, com.torvoza.android.R.id.empty_root_text);
			// The server call runs on a new thread so the UI thread stays free while the progress
			// dialog shows.
			info.fastpace.utils.Thread.runInNewThread(new Runnable() {			
				@Override
				public void run() {

					final AtomicBoolean success = new AtomicBoolean(true);

					try{
						// Any exception becomes a failure toast, including creation errors that
						// the subclass rethrows.
						runInBackground();
					}catch (Exception e) {
						Log.e("add to collection failed", e);
						success.set(false);
					}

					Application.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.dismissProgressDialog();
							if (success.get()){
								// Only user-initiated flows open the collection; the share flow
								// relies on its observer instead.
								if (isRequestedManullyByUser){
									// show the collection with its changes
									ContentUtilNew.view(activity, collection);
								}
								if (observer != null){
									observer.update(collection);
								}
							}
							else{
								// The toast text is chosen by type; a type other than these three
								// gets no message.
								if (type == TYPE.PHOTO_ALBUM){
									DialogUtils.showToast(activity, R.string.add_to_album_failed);
								}
								else if (type == TYPE.MUSIC_PLAYLIST){
									DialogUtils.showToast(activity, R.string.add_to_playlist_failed);
								}
								else if (type == TYPE.FILE_COLLECTION){
									DialogUtils.showToast(activity, R.string.add_to_collection_failed);
								}
							}
						}
					});
				}
			});
		}

		protected void runInBackground() throws Exception {
			// The whole checked list is added in a single call.
			user.addToCollection(collection, checkedEntities);
		}
	}

	/**
	 * Creates a collection, then reuses the parent flow to add the checked files to it. When
	 * started by the user, it first shows a name dialog and runs the parent flow only after the
	 * user confirms.
	 */
	private class CreateCollectionFlow extends AddToCollectionFlow{
		private EditText nameForNewCollectionText;

		public CreateCollectionFlow(Observer<OwnerFile> observer, boolean isRequestedManullyByUser
				,TYPE type) {
			// Starts with a null collection; runInBackground fills it in before the add.
			super(null,observer, isRequestedManullyByUser, type);
		}

		@Override
		public void run() {
			// Automatic creation skips the name dialog and goes straight to the background work.
			if (!isRequestedManullyByUser){
				super.run();
			}
			else{

				// AlertDialog's constructor is protected, so an empty anonymous subclass is
				// created.
				final AlertDialog alertDialog = new AlertDialog(activity){};

				// A null listener means the negative button only closes the dialog, and nothing is
				// created.
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE
						,activity.getText(com.torvoza.android.R.id.terms_textview)
						, (DialogInterface.OnClickListener) null);

				nameForNewCollectionText = new EditText(activity);
				nameForNewCollectionText.setInputType(InputType.TYPE_CLASS_TEXT 
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				if (type == TYPE.PHOTO_ALBUM){
					nameForNewCollectionText.setHint(activity.getString(R.string.new_album_hint));
				}
				else if (type == TYPE.MUSIC_PLAYLIST){
					nameForNewCollectionText.setHint(activity.getString(R.string.new_playlist_hint));
				}
				else if (type == TYPE.FILE_COLLECTION){
					nameForNewCollectionText.setHint(activity.getString(R.string.new_collection_hint));
				}

				alertDialog.setView(nameForNewCollectionText);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE
						,activity.getString(com.torvoza.android.R.id.list_item_image_layout)
						, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						// Calls AddToCollectionFlow.run directly; calling run() here would reopen
						// this name dialog.
						CreateCollectionFlow.super.run();
						alertDialog.dismiss();

					}
				});

				alertDialog.show();
				// Forces the keyboard up so the name can be typed at once.
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				// initialise alert
				final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// getButton returns the button only after show(), so the disabling has to come
				// after the show call.
				button.setEnabled(false);

				nameForNewCollectionText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						// The button is enabled for any non-empty text, so a name made only of
						// spaces is accepted.
						button.setEnabled(!"".equals(nameForNewCollectionText.getText().toString()));
					}

				});
			}
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void runInBackground() throws Exception {
			String collectionName;
			if (isRequestedManullyByUser){
				// Manual flows use the name typed in the dialog.
				collectionName = nameForNewCollectionText.getText().toString();
			}
			else{
				// default name 'date time'
				Date date = new Date(System.currentTimeMillis());
				// 24-hour pattern with second precision, so two automatic collections made in the
				// same second get the same name.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
				collectionName = dateFormat.format(date);
			}

			// Only manual album or playlist requests use the type-specific create calls. Automatic
			// requests of any type, and file collections, go through createNewFileCollection, so
			// the share flow always gets a file collection.
			if (isRequestedManullyByUser && type != TYPE.FILE_COLLECTION){
				if (type == TYPE.PHOTO_ALBUM){
					try{
						collection = user.createNewVisualMediaCollection(collectionName);
						Webtrends.sendEvent("create album", "create album", 8,null,null);

					}catch (final Exception e) {
						// The failure event carries the exception message, and the rethrow makes
						// run show the failure toast.
						Webtrends.sendEvent("create album", "create album", 8,e.getMessage(),null);
						throw e;
					}
				}
				else if (type == TYPE.MUSIC_PLAYLIST){
					try{
						collection = user.createNewMusicFileCollection(collectionName);
						Webtrends.sendEvent("create album", "create album", 8, null,null);

					}catch (final Exception e) {
						Webtrends.sendEvent("create album", "create album", 8,e.getMessage(),null);
						throw e;
					}
				}


			}
			else{
				collection = user.createNewFileCollection(collectionName);
			}

			// The session save is posted to the UI thread without waiting, so the add below goes
			// ahead at once.
			Application.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DbHelper.saveSession(SessionProvider.getSession());					
				}
			});
			// Adds the checked files to the collection that was just created.
			super.runInBackground();
		}
	}
}
