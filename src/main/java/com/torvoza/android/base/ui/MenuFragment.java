/*
 * Builds the sliding navigation menu as a list whose rows come from the Item enum. In
 * onActivityCreated, those rows are filtered by the session user and device state, then bound
 * through a custom adapter and binder. A click either starts an activity or browser intent, or
 * asks the hosting MenuActivity to switch the content fragment. Listeners on UploadService's
 * manual and backup queues, plus two service observers, move to the UI thread and refresh the
 * Uploads and AutoBackup rows through cached row views. Those listeners are removed in
 * onDestroyView, which also clears the adapter and the filtered item list.
 */
package com.torvoza.android.base.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.user.Plan;
import com.fenvilix.torvoza.api.user.UserCached;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.files.functionality.AlbumsList;
import com.torvoza.android.files.ui.FavoritesFragment;
import com.torvoza.android.files.ui.FileServiceFragment;
import com.torvoza.android.files.ui.FilesFragment;
import com.torvoza.android.files.ui.PhotosFragment;
import com.torvoza.android.files.ui.PhotosTimelineFragmentNoTab;
import com.torvoza.android.files.ui.UserFoldersFragment;
import com.torvoza.android.list.ListItemBinder;
import com.torvoza.android.login.ui.AutoUploadPage;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.music.ui.MusicFragment;
import com.torvoza.android.pref.ui.Preferences;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.upload.ui.UploadsActivity;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.ServiceUtil;
import com.slidingmenu.lib.SlidingMenu;

import info.fastpace.utils.CollectionEvent;
import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.ObservableList;
import info.fastpace.utils.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MenuFragment extends Fragment {

	/**
	 * Declaration order is the menu order, and visibleItems keeps a filtered subsequence of it, so
	 * a list position maps to an Item through visibleItems and not through ordinal(). Items
	 * without a MenuEntry (Search, StorageIndicator, ContentCategory, SettingsCategory) are drawn
	 * by the adapter's own branches.
	 */
	public enum Item {Search, Account, StorageIndicator, ContentCategory, TeamFolders, Files, Photos, Music, Favorites, BezeqBenefits, SettingsCategory, Settings, AutoBackup, BezeqAddAccounts, Uploads}
	
    /**
     * Pairs an Item with its text resource, icon resource and optional content fragment class; a
     * null fragment class marks an entry handled by the click listener rather than by a fragment.
     */
    public enum MenuEntry {
    	
        Account (Item.Account, R.id.capacity_used, R.drawable.list_item_action_permission_editor_gray, null),
        TeamFolders (Item.TeamFolders, com.bezeq.cloud.android.R.string.collaborated_folders, R.drawable.folder_choose_button, UserFoldersFragment.class),
    	Files (Item.Files, com.bezeq.cloud.android.R.string.file_explorer, R.drawable.folder_choose_button, FilesFragment.class), 
       	/**
       	 * The Photos fragment class is chosen once, when the enum is initialized, from
       	 * ServiceUtil.isCollectionsSupported(); later changes in that result do not change this
       	 * entry.
       	 */
       	Photos (Item.Photos, com.bezeq.cloud.android.R.string.photos_name, R.drawable.leftnav_videos, ServiceUtil.isCollectionsSupported() ? PhotosFragment.class : PhotosTimelineFragmentNoTab.class), 
       	Music (Item.Music, com.bezeq.cloud.android.R.string.music_name, R.drawable.music_next_enabled, MusicFragment.class), 
       	Favorites (Item.Favorites, com.bezeq.cloud.android.R.string.favorites, R.drawable.leftnav_user, FavoritesFragment.class), 
       	BezeqBenefits (Item.BezeqBenefits, com.bezeq.cloud.android.R.string.bezeqbenefits, R.drawable.leftnav_preferences, null), 
       	Settings (Item.Settings, R.id.data_backup_btn, R.drawable.list_item_action_permission_editor, null), 
       	AutoBackup (Item.AutoBackup, com.bezeq.cloud.android.R.string.backup_menu_item_primary_desc, R.drawable.leftnav_favorites, null), 
       	BezeqAddAccounts (Item.BezeqAddAccounts, com.bezeq.cloud.android.R.string.bezeqaddaccounts, R.drawable.leftnav_photos, null),
		Uploads (Item.Uploads, com.bezeq.cloud.android.R.string.uploads, R.drawable.list_item_action_permission_editor_dark, null);
 	
		private final int textRes;
        private final int imageRes;
        private Class<? extends Fragment> fragmentClass;
        private Item item;

        MenuEntry(Item item, int textRes, int imageRes, Class<? extends Fragment> fragment) {
            this.textRes = textRes;
            this.imageRes = imageRes;
            this.fragmentClass = fragment;
            this.item = item;
        }

        /**
         * Returns the fragment class name, so it may only be called on entries whose fragment
         * class is non-null.
         */
        public String getTag() {
            return fragmentClass.getName();
        }

        public Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }
        
        /**
         * Linear search over values(); returns null for Items that have no entry, which is how the
         * adapter's getView tells custom-drawn rows apart from standard ones.
         */
        public static MenuEntry valueOfOverride(Item item){
        	for (MenuEntry menuEntry : values()) {
				if(menuEntry.item.equals(item))
				return menuEntry;		
			}
        	return null;
        }
    }

    /////////////////////////////////////////////////////

    private Observer<Void> backupStateUpdater;
	private ListDataAdapter listDataAdapter;
	private Observer<Void> uploadStateUpdater;
	/**
	 * Rows shown by the menu, in display order; getItem indexes it by position, and
	 * reserUploadEntry adds or removes Uploads here before calling notifyDataSetChanged.
	 */
	private final List<Item> visibleItems = new ArrayList<MenuFragment.Item>();
    /**
     * Row view currently bound to the Uploads entry, cached so reserUploadEntry can update its
     * text and progress without a full rebind; cleared when the binder reuses that view for
     * another item.
     */
    private View uploadView;
    public CollectionListener<UploadData> uploadsUpdater;
   	private View backupView;
   	/**
   	 * Set by onResume when the menu is hidden, deferring the core reload until the menu is opened;
   	 * reloadCorData clears it.
   	 */
   	private boolean isReladCoreData = false;
   	public CollectionListener<UploadData> backupUpdater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
    	// Inflated with a null parent and attachToRoot false, so the root gets no layout params
    	// from the container; its background is then set to the navbar color.
    	View v = inflater.inflate(R.layout.message, null, false);
		int color = getResources().getColor(com.bezeq.cloud.android.R.color.navbar_background);
    	v.setBackgroundColor(color);
		return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	//Nothing to set up while the activity is finishing
    	if (getActivity().isFinishing()){
    		return;
    	}
    	
    	
		listDataAdapter = new ListDataAdapter(getActivity(), R.layout.list_view_choose);

		listDataAdapter.setBinder(createBinder());

    	// Favorites is dropped when the cached user has no favorites file; when devices exist
    	// TeamFolders is dropped, otherwise Files, Photos and Music are dropped. Uploads is added
    	// here and later removed by reserUploadEntry if no manual uploads are queued.
    	for (Item item : Item.values()) {
    		boolean add = true;
    		if(item.equals(Item.Favorites) && ((UserCached) SessionProvider.getSession().getUser()).getFavoritesFile() == null)
    			add = false;
    		else {
    			if(Device.isDevicesExist()){
    				if(item.equals(Item.TeamFolders))
    					add = false;
    			}else{
		    		if(item.equals(Item.Files) || item.equals(Item.Photos) || item.equals(Item.Music))
		    			add = false;
    			}
			}
    		if(add)
    			visibleItems.add(item);
    	}

		listDataAdapter.setItems(new ObservableList<Item>(visibleItems));
		getListView().setAdapter(listDataAdapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,	int position, long id) {	        	
	        	Item item = getItem(position);
	        	// Header rows, the storage row, Account and AutoBackup do not navigate; they only
	        	// call selectMenuEntry on the activity.
	        	if(!item.equals(Item.SettingsCategory) && !item.equals(Item.Account) && !item.equals(Item.StorageIndicator) && !item.equals(Item.ContentCategory)
	        			&& !item.equals(Item.AutoBackup))
	        	{
	        		// The Settings, browser and Uploads branches start another activity and call
	        		// selectMenuEntry instead of switchContent, so the content fragment is not
	        		// replaced.
	        		if(item.equals(Item.Settings))
	        		{
	        			Intent intent = new Preferences.Intent(getActivity());
                        startActivity(intent);
	        			getActivityMy().selectMenuEntry();
	        		}
		        	else if(item.equals(Item.BezeqBenefits))
	        		{
	        			String bezeqBenefitsSite = "http://benefits.example/WiFi/App/INDEX.html?um=";
	        			// The email is URI-encoded before being appended as the query value, so
	        			// characters such as '@' or '+' cannot break the query string.
	        			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bezeqBenefitsSite + Uri.encode(PrivatePreferences.get().getEmail())));
	        			
	        			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			startActivity(browserIntent);
	        			getActivityMy().selectMenuEntry();
	        		}else if(item.equals(Item.BezeqAddAccounts))
	        		{
	        			String bezeqBenefitsSite = "https://m.portal.example/PreCloudChild?utm_source=app&utm_medium=app&utm_content=paid_performance&utm_campaign=cloud_app&WT.mc_id=app-app-cloud_app";
	        			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bezeqBenefitsSite));	        			
	        			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			startActivity(browserIntent);
	        			getActivityMy().selectMenuEntry();
	        		}else if (item.equals(Item.Uploads)){	
	        			
	        			// The second argument is true when the manual upload queue is non-empty.
	        			Intent intent = new UploadsActivity.Intent(getActivity(),!UploadService.get().getManuals().isEmpty());
	        			startActivity(intent);	        			
	        			getActivityMy().selectMenuEntry();
	        		}
		        	else if(item.equals(Item.Files) && Device.getDevices().size() == 1 && Device.getDevices().get(0).getFileServices().size() == 1 && (new AlbumsList()).isEmpty())
		        	{
		        		FileService fs = Device.getDevices().get(0).getFileServices().get(0);
		        		FileServiceFragment fsf = FileServiceFragment.newInstance(fs);
		        		getActivityMy().switchContent(fsf, 4);
		        	}
	        		else
	        		{
						// Otherwise the activity receives a null fragment and the clicked position
						// and resolves the content itself.
						getActivityMy().switchContent(null, position);
	        		}
	        	}
	        	else
	        	{
	        		getActivityMy().selectMenuEntry();
	        	}
	        }	
		});

		// On the first fragment a click at position 4 is simulated with a null view; the Item
		// found there depends on the filtering. With devices present TeamFolders is dropped, so
		// position 4 is Files; with no devices, position 4 is TeamFolders.
		if (getActivityMy().isFirstFragment()) {
			getListView().performItemClick(null, 4, 4);
		} else {
			getActivityMy().selectMenuEntry();
		}    
        
        registerProgressListeners();        
        // Reloads only when the storage indicator is displayed and onResume deferred a reload.
        getActivityMy().getMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {			
			@Override
			public void onOpened() {			
				if(isToDisplayStorageIndicator() && isReladCoreData)
					reloadCorData();
			}
		});
    }
    /**
     * Clears the deferred flag first, then reloads the user's core data on a new thread; on
     * success it posts back to the UI thread to save the session, reset the backup destination,
     * wake the upload service and redraw the rows. The isDetached check skips that UI work once
     * the fragment is detached, and any exception is only logged, leaving the flag cleared.
     */
    private void reloadCorData()
    {
    	isReladCoreData = false;
    	
    	info.fastpace.utils.Thread.runInNewThread(new Runnable() {					
			@Override
			public void run() {
				try {
					((UserCached) SessionProvider.getSession().getUser()).relodCore();					
					Application.runOnUiThread(new Runnable() {						
						@Override
						public void run() {					
							//reload data on main thread
							if(!isDetached())
							{
								DbHelper.saveSession(SessionProvider.getSession());
								UploadService.get().resetBackupDestination();					
								UploadService.get().wakeupAsync();
								listDataAdapter.notifyDataSetChanged();
							}
						}
					});		                    
				} catch (Exception e) {
					Log.e("", e);
				}
			}
		});				
    }
    /**
     * Registers four callbacks: manual-queue changes and the first service observer refresh the
     * Uploads row, while backup-queue changes and the second observer refresh the AutoBackup row.
     * Because both observers are added to the same UploadService, each service notification
     * triggers both refreshes, and each callback runs on the UI thread and does nothing once the
     * fragment is no longer added.
     */
    private void registerProgressListeners() {

            uploadsUpdater = new CollectionListener<UploadData>(){
				@Override
				public void pre(CollectionEvent<UploadData> event) {					
				}
				@Override
				public void post(CollectionEvent<UploadData> event) {
					Application.runOnUiThread(new Runnable() {						
						@Override
						public void run() {							
							if(isAdded())
								reserUploadEntry();
						}
					});
				}            	
            };
            // The listener instances are kept in fields so onDestroyView can remove the exact same
            // objects.
            UploadService.get().getManuals().addCollectionListener(uploadsUpdater);

			uploadStateUpdater = new Observer<Void>() {
	
				@Override
				public void update(Void value) {
					Application.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							if(isAdded())
								reserUploadEntry();
						}
					});
				}
			};
	        UploadService.get().addObserver(uploadStateUpdater);
	        backupStateUpdater = new Observer<Void>() {

				@Override
				public void update(Void args) {
					Application.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(isAdded())
								resetBackupEntry();														
						}
					});
				}
			};
	        UploadService.get().addObserver(backupStateUpdater);
	        
	        backupUpdater = new CollectionListener<UploadData>(){
				@Override
				public void pre(CollectionEvent<UploadData> event) {					
				}

				@Override
				public void post(CollectionEvent<UploadData> event) {					
					Application.runOnUiThread(new Runnable() {						
						@Override
						public void run() {							
							if(isAdded())
								resetBackupEntry();						
						}
					});
				}            	
            };
            UploadService.get().getBackups().addCollectionListener(backupUpdater);            
    }

    /**
     * Works only while the fragment's view exists, since getView() is null before onCreateView and
     * after the view is destroyed.
     */
    private ListView getListView() {
        return (ListView) getView().findViewById(com.bezeq.cloud.android.R.id.list_view);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    
	@Override
	public void onDestroyView() {
    	// Listeners are removed before the adapter and cached views are cleared, so later queue
    	// events no longer reach this fragment.
    	UploadService.get().getManuals().removeCollectionListener(uploadsUpdater);
    	UploadService.get().getBackups().removeCollectionListener(backupUpdater);
        UploadService.get().removeObserver(backupStateUpdater);
        UploadService.get().removeObserver(uploadStateUpdater);
        
        getListView().setAdapter(null);
        if(listDataAdapter != null){
        	listDataAdapter.setItems(null);
        	listDataAdapter.setBinder(null);
        }
        
        uploadView = null;
       	backupView = null;
        
        // onActivityCreated appends to this list, so without clearing it a recreated view would
        // show every entry twice.
        visibleItems.clear();
		super.onDestroyView();
	}
	@Override
    public void onResume() {		
    	// Reloads at once if the menu is already showing; otherwise the reload waits for the
    	// menu's opened listener.
    	if(getActivityMy().getMenu().isMenuShowing())
    		reloadCorData();
    	else
    		isReladCoreData = true;
		// Redraws the rows on every resume so bound text and states reflect current preferences
		// and session data.
		listDataAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Indexes the current filtered list, so positions shift whenever reserUploadEntry adds or
     * removes Uploads.
     */
    public Item getItem(int location) {
        return visibleItems.get(location);
    }

    /**
     * Casts the host activity, so the fragment must be attached to a MenuActivity.
     */
    public MenuActivity getActivityMy() {
        return (MenuActivity) getActivity();
    }

    protected com.torvoza.android.list.ListDataAdapter.Binder<Item> createBinder() {
    	
    	return new ListItemBinder<Item>() {    		
    		@Override
			public View bind(Item item, View view, ViewGroup parent) {
    			// Row views are recycled, so a view cached as uploadView or backupView may now be
    			// bound to a different item; clearing it here keeps the refresh methods from
    			// writing into the wrong row, and the matching branch below caches it again.
    			if(view == uploadView)
    				uploadView = null;
    			
    			if(view == backupView)
    				backupView = null;
    				
    			// Without a session the recycled view is returned unchanged.
    			if(!(SessionProvider.getSession() == null))
    			{
		    		ImageView mainImage = (ImageView) view.findViewById(com.bezeq.cloud.android.R.id.list_item_image);
				    bindMainImage(item, mainImage);
				    TextView text1 = (TextView) view.findViewById(com.bezeq.cloud.android.R.id.list_item_primary);
				    bindPrimaryText(item, text1);
				    
				    view.findViewById(com.bezeq.cloud.android.R.id.list_item_secondary).setVisibility(View.GONE);
				    
		            MenuEntry menuEntry = MenuEntry.valueOfOverride(item);
					if(menuEntry.equals(MenuEntry.Account))
					{
						// Account replaces its resource text with the user's screen name.
						text1.setText(SessionProvider.getSession().getUser().getScreenName());
					}
					if(menuEntry.equals(MenuEntry.Uploads)){
						uploadView = view;
						
						view.findViewById(com.bezeq.cloud.android.R.id.list_item_secondary).setVisibility(View.VISIBLE);
						TextView text2 = (TextView) view.findViewById(com.bezeq.cloud.android.R.id.text_secondary);
						text2.setVisibility(View.VISIBLE);
						int color = getResources().getColor(com.bezeq.cloud.android.R.color.navbar_item_text);
		                text2.setTextColor(color);	
						reserUploadEntry();
					}
					if(menuEntry.equals(MenuEntry.AutoBackup)){
						backupView = view;
						// The AutoBackup row is disabled and its click listener removed, so only
						// its backup button reacts; the list click handler also ignores this item.
						view.setEnabled(false);
						
						view.setOnClickListener(null);
						view.findViewById(com.bezeq.cloud.android.R.id.list_item_secondary).setVisibility(View.VISIBLE);
						TextView text2 = (TextView) view.findViewById(com.bezeq.cloud.android.R.id.text_secondary);
						text2.setVisibility(View.VISIBLE);
						int color = getResources().getColor(com.bezeq.cloud.android.R.color.navbar_item_text);
		                text2.setTextColor(color);	
		                
		                Button backupButton = (Button) view.findViewById(com.bezeq.cloud.android.R.id.data_backup_btn);					    
						// When backup is off the row shows a prompt and a button that opens
						// AutoUploadPage; when on, the button is hidden and resetBackupEntry fills
						// in the queue status.
						if(!PrivatePreferences.get().isBackupEnabled())
						{
							text2.setText(com.bezeq.cloud.android.R.string.backup_menu_item_secondary_desc);
							backupButton.setVisibility(View.VISIBLE);
							backupButton.setOnClickListener(new View.OnClickListener() {				            	
				            	@Override
				            	public void onClick(View v) {
				                    Intent intent = new AutoUploadPage.Intent(getActivity());
				                    startActivity(intent);
				        			getActivityMy().selectMenuEntry();
				            	}
				            });
						}
						else
						{
							backupButton.setVisibility(View.GONE);							
							resetBackupEntry();
						}
					}
					view.setBackgroundResource(R.drawable.menu_refresh);
    			}
                return view;
            }
            @Override
            protected void bindPrimaryText(Item item, TextView textView) {
            	 MenuEntry menuEntry = MenuEntry.valueOfOverride(item);                 
            	 // The text is resolved through the Application context rather than the fragment,
            	 // then colored with the navbar item color.
            	 textView.setText(Application.get().getString(menuEntry.textRes));
            	 
                 int color = getResources().getColor(com.bezeq.cloud.android.R.color.navbar_item_text);
                 textView.setTextColor(color);
            }
            @Override
            protected void bindMainImage(Item item, ImageView mainImageView) {
               	 MenuEntry menuEntry = MenuEntry.valueOfOverride(item);
           		 mainImageView.setImageResource(menuEntry.imageRes);
                 // Three dp converted to pixels, applied on all four sides of the icon.
                 int padding = DeviceUtils.convertToPixels(getActivity(), 3);
                 mainImageView.setPadding(padding, padding, padding, padding);
            }
        };
    }

    /**
     * Rows that have a MenuEntry go through the base adapter and its binder; header, search and
     * storage rows are built directly in getView.
     */
    public class ListDataAdapter extends com.torvoza.android.list.ListDataAdapter<Item> {
        public ListDataAdapter(Context context, int listItemRes) {
            super(context, listItemRes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {   
        	Item item = (Item) getItem(position);
        	View view;
        	MenuEntry menuEntry = MenuEntry.valueOfOverride(item);
        	if(menuEntry != null)
        	{
				// A recycled view is reused only if its id is list_item; other recycled views,
				// such as headers built here, are dropped so the base adapter creates a fresh
				// standard row.
				if(convertView == null || convertView.getId() != com.bezeq.cloud.android.R.id.list_item)
	        		convertView = null;

				view = super.getView(position, convertView, parent);
        	}
        	else if (item.equals(Item.Search)){
        		// The search row is inflated anew on each call, its height set to 50 dp, and a
        		// click on it calls onSearchRequested on the activity.
        		convertView = inflater.inflate(R.layout.playback, parent, false);
            	ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
				layoutParams.height = com.torvoza.android.util.DeviceUtils.convertToPixels(getActivity(), 50); 
                convertView.setOnClickListener(new View.OnClickListener() {				            	
	            	@Override
	            	public void onClick(View v) {
	                    getActivity().onSearchRequested();
	                    
	            	}
	            });
            	view = convertView;
        	}        	
        	else if (item.equals(Item.StorageIndicator)){
        		// When the indicator is not to be displayed, the row is an empty View.
        		if(!isToDisplayStorageIndicator())
	        	{
        			view = new View(getActivity());
	        	}else
	        	{
		        	convertView = inflater.inflate(R.layout.simple_image_viewer, parent, false);
					
		        	ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
					layoutParams.height = com.torvoza.android.util.DeviceUtils.convertToPixels(getActivity(), 50);            	
					ProgressBar progress = (ProgressBar) convertView.findViewById(com.bezeq.cloud.android.R.id.progress);
	
		            TextView text = (TextView) convertView.findViewById(com.bezeq.cloud.android.R.id.capacity_used);
					
		            Plan cloudPlan = SessionProvider.getSession().getUser().getCloudTrialPlan();
		            text.setVisibility(View.VISIBLE);
		            if(cloudPlan == null)
		            {
		    			long totalSpace = ServiceUtil.getCloudService(SessionProvider.getSession()).getTotalSpace();
		    			long totalFreeSpace = ServiceUtil.getCloudService(SessionProvider.getSession()).getFreeSpace();
		    			//used:total = x:100
		    			int usedPercentage = (int)(((float) totalSpace - totalFreeSpace) / totalSpace * 100);
		    			
		    			progress.setVisibility(View.VISIBLE);
		            	progress.setProgress(usedPercentage);
		            	String name = getString(com.bezeq.cloud.android.R.string.capacity_used,usedPercentage);                            	
		            	text.setText(name);
		            }else
		            {
		            	progress.setVisibility(View.GONE);
		            	// Example: a term date 36 hours ahead gives a diff that DAYS.convert
		            	// truncates to 1, plus 1, so 2 days remain; a diff of zero or less shows
		            	// the expired text.
		            	long termDate = cloudPlan.getTermdate();
		            	long diff = termDate - System.currentTimeMillis();
		            	if(diff > 0)
		            	{
		            		//a started day counts as a full remaining day
		            		long remainingDate = TimeUnit.DAYS.convert(diff,TimeUnit.MILLISECONDS) + 1;
			            	text.setText(getString(com.bezeq.cloud.android.R.string.days_remaining_in_trial, remainingDate));
		            	}
		            	else
		            	{
		            		text.setText(getString(com.bezeq.cloud.android.R.string.unlimited_expired));
		            	}
		            }
		            
		            
		            Button upgradeButton = (Button) convertView.findViewById(com.bezeq.cloud.android.R.id.upgrade_btn);
					
					upgradeButton.setOnClickListener(new View.OnClickListener() {				            	
		            	@Override
		            	public void onClick(View v) {
		                    Intent intent = new UpgradeActivity.Intent(getActivity());
		                    startActivity(intent);
		            	}
		            });
		        	view = convertView;
	        	}
        	}        
        	
        	else if (item.equals(Item.ContentCategory)){        	
    			// Category headers are plain TextViews 30 dp tall with 5 dp left padding, created
    			// anew on each call.
    			TextView category = new TextView(parent.getContext());
        		category.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DeviceUtils.convertToPixels(parent.getContext(),30)));
				category.setGravity(Gravity.CENTER_VERTICAL);
				int padding = DeviceUtils.convertToPixels(getActivity(), 5);
				category.setPadding(padding, 0, 0, 0);
				category.setBackgroundColor(getResources().getColor(com.bezeq.cloud.android.R.color.navbar_category_background));
				category.setTextColor(getResources().getColor(com.bezeq.cloud.android.R.color.navbar_category_text));
				category.setText(com.bezeq.cloud.android.R.string.categories);
				view = category;
        	}
        	
	        else if (item.equals(Item.SettingsCategory)){
	        	TextView category = new TextView(parent.getContext());	        	

	        	category.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DeviceUtils.convertToPixels(parent.getContext(),30)));
				category.setGravity(Gravity.CENTER_VERTICAL);
				int padding = DeviceUtils.convertToPixels(getActivity(), 5);
				category.setPadding(padding, 0, 0, 0);
				category.setBackgroundColor(getResources().getColor(com.bezeq.cloud.android.R.color.navbar_category_background));
				category.setTextColor(getResources().getColor(com.bezeq.cloud.android.R.color.navbar_category_text));
				category.setText(com.bezeq.cloud.android.R.string.account);
				view = category;
	        }
        	else
        		view = null;          
            return view;
        }
    }

	private boolean isToDisplayStorageIndicator() {
		return false;
	}

    /**
     * First makes the presence of Uploads in visibleItems match the manual queue, then, if the row
     * is currently bound, shows either the count of remaining uploads with a spinner or a problem
     * text. A reason of 0 means uploads are running, and any other reason is used as a string
     * resource id.
     */
    private void reserUploadEntry()
    {
    	if(UploadService.get().getManuals().isEmpty())
    	{
    		uploadView = null;
    		// remove(Object) removes the Item itself and does nothing if it is already absent.
    		visibleItems.remove(Item.Uploads);
    		listDataAdapter.notifyDataSetChanged();
    		
    	}else
    	{
    		if(!visibleItems.contains(Item.Uploads))
    		{
    			// Appended at the end, which matches Uploads being the last Item in declaration
    			// order.
    			visibleItems.add(Item.Uploads);
    			listDataAdapter.notifyDataSetChanged();
    		}
    	}
    	if(uploadView != null){    		             
            TextView text = (TextView) uploadView.findViewById(com.bezeq.cloud.android.R.id.text_secondary);    	       
            View progress = uploadView.findViewById(com.bezeq.cloud.android.R.id.list_item_action);
            
            // The action view is replaced by a ProgressBar at the same index and with the same id,
            // so later lookups by list_item_action find the ProgressBar; the row root is cast to
            // LinearLayout for this.
            if(!(progress instanceof ProgressBar))
            {
            	LinearLayout parentLayout = (LinearLayout)uploadView;
            	int pButtonIndex = parentLayout.indexOfChild(progress);
            	parentLayout.removeViewAt(pButtonIndex);
            	progress = new ProgressBar(getActivity());
            	progress.setId(com.bezeq.cloud.android.R.id.list_item_action);
            	parentLayout.addView(progress, pButtonIndex);            	
            }
            int progressVisibility = View.GONE;          	
            
            UploadService us = UploadService.get();
            if(us.getManuals().size() != 0)
            {
            	// Only the first queued upload's run info decides between the running text and the
            	// problem text.
            	UploadData uploadData = us.getManuals().get(0);
            	if(uploadData != null){
	            	int reason = UploadService.getRunInfo(uploadData).getReason();
	            	if(reason == 0)
	            	{
	            		text.setText(getString(com.bezeq.cloud.android.R.string.manual_uploads_remaining, us.getManuals().size()));
	            		progressVisibility = View.VISIBLE;
	            	}
	            	else
	            	{
	            		text.setText(getString(com.bezeq.cloud.android.R.string.navbar_uploads_problem, us.getManuals().size(), Application.get().getString(reason)));
	            	}
            	}
            }
            else
            {
            	text.setText(com.bezeq.cloud.android.R.string.navbar_uploads_empty);
            }
            progress.setVisibility(progressVisibility);
        }
    }
    /**
     * Works only while the AutoBackup row is bound. With backup off it hides the progress view and
     * keeps the prompt set by the binder. Otherwise the status is checked in this order: an
     * auto-snapshot upgrade shows calculating, queued backups show a wait, problem or remaining
     * count, and an empty queue shows the empty text.
     */
    private void resetBackupEntry()
    {   
    	if(backupView != null)
    	{    		    
	        View progress = backupView.findViewById(com.bezeq.cloud.android.R.id.list_item_action);
	        
	        if(!PrivatePreferences.get().isBackupEnabled())
	        {
	        	progress.setVisibility(View.GONE);
	        	return;
	        }	        
	        TextView text = (TextView) backupView.findViewById(com.bezeq.cloud.android.R.id.text_secondary);                
	        if(!(progress instanceof ProgressBar))
	        {
	            LinearLayout parentLayout = (LinearLayout)backupView;
	            int pButtonIndex = parentLayout.indexOfChild(progress);
	            parentLayout.removeViewAt(pButtonIndex);
	            progress = new ProgressBar(getActivity());
	            progress.setId(com.bezeq.cloud.android.R.id.list_item_action);
	            parentLayout.addView(progress, pButtonIndex);            	
	        }
			int progressVisibility = View.GONE;            
			UploadService us = UploadService.get();
			
			if(PrivatePreferences.get().isUpgradingForAutoSnapshot())
            {
            	progressVisibility = View.VISIBLE;
            	text.setText(com.bezeq.cloud.android.R.string.calculating);
            }
			else if(us.getBackups().size() != 0){
				// Queued manual uploads take precedence, so the backup row reports its queued
				// count with a waiting-for-upload reason instead of reading the first backup's run
				// info.
				if(us.getManuals().size() != 0){
					text.setText(getString(com.bezeq.cloud.android.R.string.navbar_uploads_problem, us.getBackups().size(), getString(com.bezeq.cloud.android.R.string.waiting_for_upload_to_finish)));
				}
				else{
					UploadData uploadData = us.getBackups().get(0);
					int reason = UploadService.getRunInfo(uploadData).getReason();
					if(reason == 0)
					{
						text.setText(getString(com.bezeq.cloud.android.R.string.manual_uploads_remaining, us.getBackups().size()));
						progressVisibility = View.VISIBLE;
					}
					else
					{
						text.setText(getString(com.bezeq.cloud.android.R.string.navbar_uploads_problem, us.getBackups().size(), Application.get().getString(reason)));
					}
				}
			}
			else
			{	            	
            	text.setText(com.bezeq.cloud.android.R.string.navbar_backup_empty);
            }
			progress.setVisibility(progressVisibility);          	
    	}
    }
	/**
	 * In single-choice mode, checking a position unchecks the previously checked row.
	 */
	public void selectEntry(int i) {
		getListView().setItemChecked(i, true);
	}

	/**
	 * Checks whether the given package is installed; if not, opens its market page.
	 */
	public static boolean isAppInstalled(Context context, String uri) {
		android.content.pm.PackageManager pm = context.getPackageManager();
		boolean appInstalled = false;
		try {
			// Throws NameNotFoundException when no package has this name, so the flag is set only
			// when the lookup succeeds; the market intent uses the same string as the package id.
			pm.getApplicationInfo(uri, 0);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + uri));
			context.startActivity(intent);

		}
		return appInstalled;
	}
}
