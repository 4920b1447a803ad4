/*
 * Lets the user browse folders and pick one, returning it to the caller as an activity result.
 * Tapping a folder starts a nested FolderChooser for it with the same request code; when a nested
 * chooser finishes with select or cancel, this one forwards that result and finishes, so the whole
 * stack unwinds to the original caller. The list is filtered to directories, and the select button
 * is enabled only when the current entity offers an upload feature.
 */
package com.torvoza.android.files.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.entity.CreateFolderFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.base.ui.NewFolderFlow;
import com.torvoza.android.files.functionality.FolderOnlyProviderEntity;
import com.torvoza.android.list.ListBinderEntity;

public class FolderChooser extends EntityActivity<FolderOnlyProviderEntity> {

	/**
	 * Request code used for every nested chooser launch, including the chain started from inside
	 * this activity.
	 */
	public static final int	ACTIVITY_REQUEST_CHOOSE_FOLDER	= 10;

	/**
	 * These custom result codes are what onActivityResult checks to decide which results to pass
	 * further up the chain.
	 */
	public static final int	RESULT_CANCEL					= 10;
	public static final int	RESULT_SELECT					= 11;
	/**
	 * Extra key under which the selected folder's inner entity is returned.
	 */
	public static final String SELECTED_ENTITY = "SELECTED_ENTITY";

	protected void onCreateSpecific(Bundle savedInstanceState) {

		// Android accepts window feature requests only before content is added, so this runs ahead
		// of the base creation step.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		// Window height is 90% of the display height, e.g. a 1920-pixel display gives 1728.
		params.height = (int) (height * 0.9);
		params.alpha = 1.0f;

		getWindow().setAttributes(params);

		super.onCreateSpecific(savedInstanceState);

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setResult(RESULT_CANCEL);
				finishActivity(ACTIVITY_REQUEST_CHOOSE_FOLDER);
				finish();
			}
		});

		Button select = (Button) findViewById(R.id.select);
		select.setText(R.string.select);

		// Without an upload feature on the current entity the select button is disabled and greyed
		// out, so only folders that accept uploads can be returned.
		UploadFeature feature = UploadFeature.Util.getFeature(getEntity());
		if (feature == null) {
			select.setEnabled(false);
			select.setTextColor(getResources().getColor(
					com.torvoza.android.R.color.pressed_start));
		} else {
			select.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					android.content.Intent data = new android.content.Intent();
					// The extra holds the wrapped inner entity rather than the folder-only
					// wrapper, so the caller receives the folder itself.
					data.putExtra(SELECTED_ENTITY, ((FolderOnlyProviderEntity)getEntity()).getInner());
					setResult(RESULT_SELECT, data);
					finishActivity(ACTIVITY_REQUEST_CHOOSE_FOLDER);
					finish();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		//When we get these from the sub-activities, we promote them down to the caller.
		if ((resultCode == RESULT_CANCEL) || (resultCode == RESULT_SELECT)) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	protected Binder<FolderOnlyProviderEntity> createBinder() {

		ListBinderEntity<FolderOnlyProviderEntity, Entity> listBinderEntity = new ListBinderEntity<FolderOnlyProviderEntity, Entity>() {
			@Override
			public int getContentViewLayoutId() {
				return com.torvoza.android.R.layout.main;
			}

			@Override
			protected AdapterView.OnItemClickListener createItemClickListener() {
				return new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped row's entity becomes the initial folder of a new chooser
						// launched for result.
						Entity entity = getListBinderAdapter().getDataList().get(
								position);
						Intent chooseFolderIntent = new Intent(FolderChooser.this,
								entity);
						startActivityForResult(chooseFolderIntent,
								ACTIVITY_REQUEST_CHOOSE_FOLDER);
					}
				};
			

			}

			@Override
			protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
				return null;
			}

			@Override
			public void onCreateOptionsMenu(Menu menu) {

				// The menu is cleared and rebuilt each time; the create-folder item appears only
				// when the current entity has a create-folder feature, and it starts a
				// NewFolderFlow bound to this entity and binder.
				menu.clear();
				CreateFolderFeature cf = CreateFolderFeature.Util.getFeature(getEntity());
				if(cf != null){
					MenuItem menuItem = menu.add(com.torvoza.android.R.id.number_of_sharees);
					menuItem.setIcon(com.torvoza.android.R.drawable.menu_delete);
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							new NewFolderFlow<>(FolderChooser.this, getEntity(), getBinder()).start();
							return true;
						}
					});
				}
			}
			
		};

		// Only directory entries are listed, so every tappable row opens another chooser level.
		listBinderEntity.setFilterCriteria(FilterCriteria.FILETYPE
				.equalTo(AbstractFile.TYPE.DIRECTORY));
		return listBinderEntity;
	}

	public static class Intent extends EntityActivity.Intent<FolderOnlyProviderEntity> {

		public Intent(Context packageContext, Entity initialFolder) {
			// The initial folder is wrapped in a FolderOnlyProviderEntity, the entity type this
			// activity shows.
			super(packageContext, null, new FolderOnlyProviderEntity(initialFolder), FolderChooser.class);
		}

		private Intent(android.content.Intent intent) {
			super(intent);
		}
	}
}
