/*
 * Binds a mixed list of entities to rows and runs the list's multi-select action mode.
 * createBinder returns one row binder that picks a binder for each row by instanceof checks and,
 * for file rows, wires the row's link and collaborate buttons to sharing actions. As rows are
 * checked, MultiChoiceModeListenerImpl records which checked positions support each action key.
 * onPrepareActionMode then rebuilds the menu from getOptions, offering an action only when every
 * checked item supports it. Actions that change the list refresh or edit the adapter given at
 * construction, directly or through handleItemDeleted on the UI thread.
 */
package com.torvoza.android.list;

import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.AlbumCollectableFeature;
import com.fenvilix.torvoza.api.entity.Collectable;
import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.DownloadFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.PlayListCollectableFeature;
import com.fenvilix.torvoza.api.entity.RenameFeature;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.sharing.Album;
import com.fenvilix.torvoza.api.sharing.AlbumsList;
import com.fenvilix.torvoza.api.sharing.CollaborateFeature;
import com.fenvilix.torvoza.api.sharing.RemoveMeFromShareFeature;
import com.fenvilix.torvoza.api.sharing.SendLinkFeature;
import com.fenvilix.torvoza.api.user.Favorites;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.ListBinder;
import com.torvoza.android.base.ui.RenameFlow;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.content.functionality.VideoPlayingLogic;
import com.torvoza.android.download.functionality.DownloadService;
import com.torvoza.android.files.functionality.Devices;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.files.functionality.Services;
import com.torvoza.android.files.ui.CollectionFlow;
import com.torvoza.android.files.ui.DeleteAction;
import com.torvoza.android.files.ui.DeleteConfimationAction;
import com.torvoza.android.files.ui.FileBinder;
import com.torvoza.android.music.functionality.JointAlbum;
import com.torvoza.android.sharing.ui.DisableLinkConfirmation;
import com.torvoza.android.sharing.ui.RemoveMeFromShareConfirmation;
import com.torvoza.android.sharing.ui.SaveShareAction;
import com.torvoza.android.sharing.ui.ShareLinkAction;
import com.torvoza.android.util.DialogUtils;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @param <E> List entity
 */
public class ListBinderEntity<T extends Entity, E extends Entity> extends ListBinder<T, E> {

    /**
     * Set by createBinder from the overridable factory methods and read by the binder it returns;
     * null until createBinder has run.
     */
    private ListDataAdapter.Binder<AbstractFile> fileBinder;
    private ListDataAdapter.Binder<E> entityBinder;
    /**
     * Static, so one instance of each of these three binders is shared by every ListBinderEntity
     * and every row it binds.
     */
    private static final Devices.BinderImpl deviceBinder = new Devices.BinderImpl();
    private static final SharingBinder sharingBinder = new SharingBinder();
    private static final Services.BinderImpl serviceBinder = new Services.BinderImpl();

    /**
     * Builds both instance binders first, because the returned dispatcher reads fileBinder and
     * entityBinder on every bind call.
     */
    @Override
    protected ListDataAdapter.Binder<E> createBinder() {

        fileBinder = createFileBinder();
        entityBinder = createEntityBinder();
        return new ListDataAdapter.Binder<E>() {
            public View bind(E item, View view, ViewGroup parent) {
                View ret;
                // The checks run in this order and the first match wins, so an item matching more
                // than one of these types gets the binder of the earliest check; reordering them
                // changes how such rows look and which of them get inline actions.
                if (item instanceof Device) {
                    ret = deviceBinder.bind((Device) item, view, parent);
                } else if (item instanceof AlbumsList) {
                    ret = sharingBinder.bind((AlbumsList)item, view, parent);
                }
                else if (item instanceof FileService) {
                    ret = serviceBinder.bind((FileService)item, view, parent);
                }
                else if (item instanceof AbstractFile) {
                    // Only rows for plain files get the inline link and collaborate buttons;
                    // bindActions runs after binding because it looks for the action views inside
                    // the row this binder returned and reads their visibility.
                    ret = fileBinder.bind((AbstractFile) item, view, parent);
                    bindActions(item, ret);
                }
                else if (item instanceof JointAlbum) {
                    // A JointAlbum is drawn as the file it wraps, through the same file binder,
                    // but with no inline actions attached.
                    JointAlbum searchEntity = (JointAlbum) item;
                    AbstractFile fileEntity = searchEntity.getAbstractFile();
                    ret = fileBinder.bind(fileEntity, view, parent);
                }
                else {
                    // Any other entity falls back to entityBinder, which by default shows only the
                    // name.
                    ret = entityBinder.bind(item, view, parent);
                }
                return ret;
            }
            // Link wiring runs before collaborate wiring; each looks at a different action view,
            // so neither affects the other.
            private void bindActions(E entity, View view) {
                bindLinkAction(entity, view);
                bindSharingAction(entity, view);
            }

            private void bindSharingAction(E entity, View view) {
                final E e = entity;
                // The button is wired only if the file binder left it visible and the entity has a
                // CollaborateFeature; in every other case its click listener is not touched here.
                View shareView = view.findViewById(R.id.list_item_action_2);
                if (shareView != null && shareView.getVisibility() == View.VISIBLE) {
                    CollaborateFeature feature = CollaborateFeature.Util.getFeature(e);
                    if (feature != null) {
                        shareView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new SaveShareAction is built on each click for the captured
                                // entity; when it reports a save, the whole list is refreshed so
                                // every row shows its current sharing state.
                                SaveShareAction action = new SaveShareAction(getActivity(), e) {
                                    @Override
                                    protected void onResult(Boolean isSaved) {
                                        super.onResult(isSaved);
                                        if (isSaved) {
                                            getListBinderAdapter().getListDataAdapter().notifyDataSetChanged();
                                        }
                                    }
                                };
                                action.run();
                            }
                        });
                    }
                }
            }

            private void bindLinkAction(E entity, View view) {
                // The cast assumes the view with this id is an ImageView in the file row layout; a
                // different view type there would throw ClassCastException.
                ImageView linkView = (ImageView) view.findViewById(R.id.list_item_action);
                if (linkView != null && linkView.getVisibility() == View.VISIBLE) {
                    SendLinkFeature feature = SendLinkFeature.Util.getFeature(entity);
                    // The link button works only for an entity whose SendLinkFeature reports an
                    // enabled public link; with no feature or a disabled link, the button gets no
                    // listener.
                    if (feature != null && feature.isPublicLinkEnabled()) {
                        final E e = entity;
                        linkView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShareLinkAction shareAction = new ShareLinkAction(
                                        getActivity(), e) {
                                    @Override
                                    protected void onResult(String s) {
                                        // A null result leaves the list as it is; any non-null
                                        // string triggers a refresh before the base handling runs.
                                        if(s!=null){
                                            getListBinderAdapter().getListDataAdapter().notifyDataSetChanged();
                                        }
                                        super.onResult(s);
                                    }
                                };
                                // The dialog offers two choices in this order: share the existing
                                // link, or confirm and disable it.
                                List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
                                options.add(Pair.create(new FileOption(R.string.share_link,
                                        R.string.share_link, com.torvoza.android.R.drawable.list_item_action_user_remove_dark),
                                        shareAction));
                                DisableLinkConfirmation d = new DisableLinkConfirmation(getActivity(), e) {
                                    @Override
                                    protected void onResult(Boolean value) {
                                        super.onResult(value);
                                        // The list is refreshed only when the confirmation reports
                                        // true.
                                        if (value) {
                                            getListBinderAdapter().getListDataAdapter().notifyDataSetChanged();
                                        }
                                    }
                                };
                                options.add(Pair.create(new FileOption(R.string.share_link_disable,
                                        R.string.share_link_disable, com.torvoza.android.R.drawable.list_item_action_user_remove_gray),
                                        d));
                                // The dialog is titled with the entity's name, and each option's
                                // Runnable runs when it is picked.
                                DialogUtils.showOptionsDialog(getActivity(), e.getName(), options);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Overridable so a subclass can draw rows for entities that match none of the specific types.
     */
    protected ListDataAdapter.Binder<E> createEntityBinder() {
        return new EntityBinder();
    }

    /**
     * Overridable so a subclass can change how file rows, and JointAlbum rows through their
     * wrapped file, are drawn.
     */
    protected ListDataAdapter.Binder<AbstractFile> createFileBinder() {
        FileBinder fileBinder = new FileBinder();
        return fileBinder;
    }

    /**
     * Tapping a row outside selection mode opens the content viewer for that row.
     */
    protected AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                // The clicked adapter position is used as the index into the list from
                // getDataListOrig.
                ContentUtilNew
                        .view(getActivity(), getListBinderAdapter().getDataListOrig(), position);

            }
        };
    }

    /**
     * The listener gets the binder's own entity (the container being listed), the activity and the
     * list's data adapter, which its actions later refresh or edit.
     */
    protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
        return new MultiChoiceModeListenerImpl<E>((Entity) getEntity(), getActivity(),
                getListBinderAdapter().getListDataAdapter());
    }
    
    
    /**
     * Runs the list's multi-select action mode. Checked positions are kept in checkedPositions,
     * and for each action key supportedActions holds the checked positions whose items support it.
     * An action appears in the menu only when its set is as large as checkedPositions, that is,
     * when all checked items support it. The class is static and gets all its context through the
     * constructor, so a list that is not a ListBinderEntity can use it too.
     */
    public static class MultiChoiceModeListenerImpl<E extends Entity> implements AbsListView.MultiChoiceModeListener {
        
        /**
         * Adapter positions of the rows checked now; its size is the selection count shown in the
         * title.
         */
        private Set<Integer> checkedPositions= new HashSet<Integer>();
        /**
         * Maps each action key (a string or id resource used only as a key) to the set of checked
         * positions whose item supports that action. Keys exist only between init and
         * onDestroyActionMode.
         */
        protected Map<Integer,Set<Integer>> supportedActions = new LinkedHashMap<Integer,Set<Integer>>(); 
        private BaseAdapter listDataAdapter;
        private final ActivityBase0 activity;
        private final Entity entity;
        /**
         * Stops the download-limit toast from being shown again on every menu rebuild while the
         * selection stays above the limit.
         */
        private boolean downloadSizeToast = false;
        
        public MultiChoiceModeListenerImpl(Entity entity, ActivityBase0 activity, BaseAdapter listDataAdapter)
        {
            this.entity = entity;
            this.activity = activity;
            this.listDataAdapter = listDataAdapter;
        }
        
        public Entity getEntity() 
        {
            return entity;
        }

        protected ActivityBase0 getActivity() {
            return activity;
        }
        
        public BaseAdapter getListDataAdapter() {
            return listDataAdapter;
        }

        /**
         * Unchecked cast: the adapter's items are taken to be of type E, and a different item type
         * fails only where the result is used as E.
         */
        public E getItem(int position) {
            E item = (E) listDataAdapter.getItem(position);
            return item;
        }
        
        protected Set<Integer> getCheckedPositions() {
            return checkedPositions;
        }
        
        /**
         * Creates one empty set per action key. Every key read by onItemCheckedStateChanged or
         * isActionSupported must be added here, since get on a missing key returns null and the
         * following add or size call would throw NullPointerException.
         */
        private void init() {
            
            supportedActions.put(R.string.share_link, new HashSet<Integer>());
            supportedActions.put(R.string.share_link_disable, new HashSet<Integer>());
            supportedActions.put(R.string.edit_collaborators, new HashSet<Integer>());
            supportedActions.put(com.torvoza.android.R.id.durationTextView, new HashSet<Integer>());
            supportedActions.put(com.torvoza.android.R.id.list_item_category, new HashSet<Integer>());
            supportedActions.put(R.string.delete, new HashSet<Integer>());
            supportedActions.put(com.torvoza.android.R.id.menu_storage_indicator, new HashSet<Integer>());
            supportedActions.put(com.torvoza.android.R.id.empty_root, new HashSet<Integer>());
            supportedActions.put(R.string.star, new HashSet<Integer>());
            supportedActions.put(R.string.unstar, new HashSet<Integer>());
            supportedActions.put(R.string.create_collection, new HashSet<Integer>());
            supportedActions.put(R.string.add_to_playlist,new HashSet<Integer>());
            supportedActions.put(R.string.add_to_album, new HashSet<Integer>());
        }
        
        protected Map<Integer,Set<Integer>> getSupportedActions() {
            return supportedActions;
        }
        
        /**
         * init must run before the first check-state callback, since that callback adds positions
         * to the sets init creates; Android's list calls onCreateActionMode when the mode starts,
         * before reporting the item check that started it.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            init();
            return true;
        }

        public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
            // The menu is cleared and rebuilt from scratch on each prepare, so its items always
            // match the current selection.
            menu.clear();
            // With three rows checked, the title is the selected string formatted with 3; with
            // exactly one row checked, it is replaced by that item's name.
            String title = Application.get().getString(R.string.selected, checkedPositions.size());
            Entity singleItem = null;
            // singleItem stays null unless exactly one row is checked; the option builders that
            // act on one item check for null and offer nothing in that case.
            if (checkedPositions.size() == 1) {
                Integer position = checkedPositions.iterator().next();
                singleItem = getItem(position);
                title = singleItem.getName();
            }

            mode.setTitle(title);

            if (checkedPositions.size() > 0) {
                // With no rows checked the menu stays empty, so getOptions is never asked with an
                // empty selection, where every set size would equal zero and every action would
                // count as supported.
                List<Pair<FileOption, ? extends Runnable>> options = getOptions((E) singleItem);
                for (final Pair<FileOption, ? extends Runnable> pair : options) {
                    int itemTitleRes = pair.first.getTextRes();
                    int icon = pair.first.getImageRes();
                    MenuItem item = menu.add(itemTitleRes);
                    item.setIcon(icon);
                    final String toggle_bar = getActivity().getResources().getString(R.string.toggle_date_bar);
                    final String addToAlbum = getActivity().getResources().getString(R.string.add_to_album);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            pair.second.run();
                            // After running the action the mode is finished, which ends the
                            // selection, unless the item's title text equals the toggle_date_bar
                            // or add_to_album string; those leave the mode open. The comparison is
                            // on displayed text, not on the resource id.
                            if (!item.getTitle().equals(toggle_bar) && !item.getTitle().equals(addToAlbum)) {
                                mode.finish();}
                            return true;
                        }
                    });
                }
            }
            return true;
        }

        /**
         * Menu items appear in the order these builders are called. Each builder returns null when
         * its action does not apply, and nulls are skipped.
         */
        protected List<Pair<FileOption, ? extends Runnable>> getOptions(E singleItem) {
            List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
            Pair<FileOption, ? extends Runnable> p;
            p = createSendLinkOption(singleItem);
            if (p != null) {
                options.add(p);
            }
            p = createDisableLinkOption(singleItem);
            if (p != null) {
                options.add(p);
            }
            p = createSharingOption(singleItem);
            if (p != null) {
                options.add(p);
            }
            p =createMusicCollectionOption();
            if(p!=null){
                options.add(p);
            }
            p = createVisualMediaCollection();
            if (p != null) {
                options.add(p);
            }
            p = createRemoveMeFromShareOption(singleItem);
            if (p != null) {
                options.add(p);
            }
            p = createStarOption();
            if (p != null) {
                options.add(p);
            }
            p = createDownloadOption();
            if (p != null) {
                options.add(p);
            }
            p = createDeleteOption();
            if (p != null) {
                options.add(p);
            }
            p = createPlayOriginalOption(singleItem);
            if (p != null) {
                options.add(p);
            }
            p = createRenameOption(singleItem);
            if (p != null) {
                options.add(p);
            }
            return options;
        }

        /**
         * Both collections are emptied; supportedActions loses its keys too, so init in the next
         * onCreateActionMode is needed before new checks are recorded.
         */
        public void onDestroyActionMode(ActionMode mode) {
            checkedPositions.clear();
            supportedActions.clear();
        }

        /**
         * Clicks are handled by the listener that onPrepareActionMode sets on each menu item, so
         * this callback claims none of them.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }
        
        /**
         * Items come back in the HashSet's iteration order of positions, which need not match the
         * order the rows were checked in or the list order.
         */
        protected List<E> getCheckedEntities() {
            List<E> checked = new ArrayList<E>();
            for (int position : checkedPositions) {
                E item = getItem(position);
                checked.add(item);
            }
            return checked;
        }
        
        
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            // A checked item adds its position to the set of every action it supports;
            // isActionSupported later compares those set sizes with the checked count.
            if (checked) {
                checkedPositions.add(position);
                E item = getItem(position);
                if(isShareLinkSupported(item)) {
                    supportedActions.get(R.string.share_link).add(position);
                }
                if(isDisableLinkSupported(item)) {
                    supportedActions.get(R.string.share_link_disable).add(position);
                }
                if(isSharingSupported(item)) {
                    supportedActions.get(R.string.edit_collaborators).add(position);
                }
                if(isRemoveMeFromShareSupported(item)) {
                    // The remove-me-from-share action is recorded under the durationTextView id
                    // key; the same key is read back in createRemoveMeFromShareOption.
                    supportedActions.get(com.torvoza.android.R.id.durationTextView).add(position);
                }
                if(isDownloadSupported(item)) {
                    supportedActions.get(com.torvoza.android.R.id.list_item_category).add(position);
                }
                if(isDeleteSupported(item)) {
                    supportedActions.get(R.string.delete).add(position);
                }
                if(isRenameSupported(item)){
                    supportedActions.get(com.torvoza.android.R.id.empty_root).add(position);
                }
                if(isPalyOriginalSupported(item)){
                    supportedActions.get(com.torvoza.android.R.id.menu_storage_indicator).add(position);
                }
                // Collectable items count toward create_collection and star; unstar also gets the
                // position when the item is already a favorite at the time it is checked.
                if(isCollectableSupported(item)){
                    supportedActions.get(R.string.create_collection).add(position);
                    supportedActions.get(R.string.star).add(position);
                    if(Favorites.get().isExists(item)){
                        supportedActions.get(R.string.unstar).add(position);
                    }
                }
                if(isPlayListCollectableSupported(item)){
                    supportedActions.get(R.string.add_to_playlist).add(position);
                }
                if(isAlbumCollectableFeatureSupported(item)){
                    supportedActions.get(R.string.add_to_album).add(position);
                }
            }
            else {
                // position is boxed to an Integer, so Set.remove deletes that value, not an
                // element at an index, and this works even when the position was never added.
                checkedPositions.remove(position); 
                // An unchecked position is removed from every action set, so the sizes again count
                // only checked items that support each action.
                Collection<Set<Integer>> sets = supportedActions.values();
                for(Set<Integer> set : sets){
                    set.remove(position); 
                }
            }
        }
        
        /**
         * True when every checked item supports the action. Example: with positions 1, 4 and 7
         * checked and only 1 and 4 deletable, the delete set has size 2 and the checked set size
         * 3, so delete is not offered.
         */
        protected boolean isActionSupported(int key) {
            boolean ret = supportedActions.get(key).size() == checkedPositions.size();
            return ret;
        }
        
        protected Pair<FileOption, ? extends Runnable> createStarOption(){
            Pair<FileOption, ? extends Runnable> p = null;
            
            if(isActionSupported(R.string.star)){
                FileOption f;
                Runnable action;
                // star is offered unless every item in the star set is already a favorite.
                // Example: three collectable items checked, two of them favorites, gives sizes 3
                // and 2, so star; with all three favorites the sizes match, so unstar.
                boolean star = supportedActions.get(R.string.star).size()==supportedActions.get(R.string.unstar).size()? false : true;
                if (star) {
                    f = new FileOption(R.string.star, R.string.star,
                            com.torvoza.android.R.drawable.menu_open_containing_folder);
                    action = new Runnable() {
                        
                        @Override
                        public void run() {
                            // The checked entities are gathered when the action runs, not when the
                            // menu is built; the null argument is passed to CollectionFlow as is.
                            new CollectionFlow(getActivity(), getCheckedEntities()).star(null);
                        }
                    };

                }
                else {
                    f = new FileOption(R.string.unstar, R.string.unstar,
                            com.torvoza.android.R.drawable.menu_play_original);
                    action = new Runnable() {

                        @Override
                        public void run() {
                            new CollectionFlow(getActivity(), getCheckedEntities()).unstar(null);
                        }
                    };
                }
                p = Pair.create(f, action);
            }
            
            return p;
        }
        
        
        private Pair<FileOption, ? extends Runnable> createMusicCollectionOption() {
            Pair<FileOption, ? extends Runnable> p = null;
            // Offered only when every checked item has a PlayListCollectableFeature; the flow
            // receives all checked entities.
            if (isActionSupported(R.string.add_to_playlist)) {
                FileOption f = new FileOption(R.string.add_to_playlist, R.string.add_to_playlist,
                        com.torvoza.android.R.drawable.menu_download);
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        List<E> checked = getCheckedEntities();
                        CollectionFlow flow = new CollectionFlow(getActivity(), checked);
                        flow.addToMusicCollection();
                    }
                };
                p = Pair.create(f, action);
            }
            return p;
        }
        
        private Pair<FileOption, ? extends Runnable> createVisualMediaCollection() {

            Pair<FileOption, ? extends Runnable> p = null;
            // Offered only when every checked item has an AlbumCollectableFeature; the menu click
            // handler leaves the mode open for this option's title.
            if (isActionSupported(R.string.add_to_album)) {

                FileOption f = new FileOption(R.string.add_to_album, R.string.add_to_album,
                        com.torvoza.android.R.drawable.menu_delete_from_phone);
                
                Runnable action = new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        List<E> checked = getCheckedEntities();
                        CollectionFlow flow = new CollectionFlow(getActivity(), checked);
                        flow.addToVisualCollection();
                    }
                };
                p = Pair.create(f, action);
            }
            return p;
        }

        protected Pair<FileOption, ? extends Runnable> createDeleteOption() {
            Pair<FileOption, ? extends Runnable> p = null;
            if (isActionSupported(R.string.delete)) {
                // Held in an AtomicBoolean so the anonymous Runnable can read a final reference;
                // it is decided once, before the Runnable is built.
                final AtomicBoolean deleteInsteadOfRemove = new AtomicBoolean(true);
                if (getEntity() instanceof AbstractFile) {
                    AbstractFile file = (AbstractFile) getEntity();
                    // When the listed container is a file whose type is a tag, the option is
                    // labelled remove and runs a plain DeleteAction with false instead of the
                    // confirmation flow.
                    if (file.getType().isTag()) {
                        deleteInsteadOfRemove.set(false);
                    }
                }
                int titleRes = deleteInsteadOfRemove.get() ? R.string.delete : R.string.remove;
                FileOption f = new FileOption(titleRes, titleRes, com.torvoza.android.R.drawable.menu_eject);
                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        
                        final List<E> entities = getCheckedEntities();
                        DeleteAction removeOrDeleteAction;
                        
                        // In the delete case the confirmation action supplies its own
                        // DeleteAction, which is kept so the observer below can watch it; this
                        // method does not start that DeleteAction itself.
                        if(deleteInsteadOfRemove.get()) {
                            DeleteConfimationAction deleteConfAction = new DeleteConfimationAction(entities,
                                    getActivity());
                            removeOrDeleteAction = deleteConfAction.getDeleteAction();
                            deleteConfAction.run();
                        } else {
                            // In the remove case the DeleteAction is built here with false as its
                            // last argument and started on a new thread at the end of run.
                            removeOrDeleteAction = new DeleteAction(entities, getActivity(),
                                    deleteInsteadOfRemove.get());
                        }
                        final DeleteAction action = removeOrDeleteAction;
                        // The observer is registered before the remove action's thread is started,
                        // so no update from that action is missed.
                        removeOrDeleteAction.addObserver(new Observer<CancelableTask>() {
                            @Override
                            public void update(CancelableTask args) {
                                // Each update without an error and before the action is done is
                                // taken as one deleted entity; that entity is removed from the
                                // list, and a null last-deleted entity is ignored.
                                if (action.getError() == null && !action.isDone()) {
                                    E item = (E) action.getLastDeletedEntity();
                                    if (item != null) {
                                        handleItemDeleted(item);
                                    }
                                }
                            }
                        });
                        if (!deleteInsteadOfRemove.get()) {
                            info.fastpace.utils.Thread.runInNewThread(action);
                        }
                    }
                };
                p = Pair.create(f, action);
            }
            return p;
        }

        /**
         * Removes the entity from the adapter's data on the UI thread, since observers and result
         * callbacks may run elsewhere. Only ListDataAdapter and AndroidListAdapter are handled;
         * for any other adapter type nothing is removed.
         */
        private void handleItemDeleted(final E item) {

            Application.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (listDataAdapter instanceof ListDataAdapter) {
                        ListDataAdapter<E> adapter = (ListDataAdapter<E>) listDataAdapter;
                        adapter.getItems().remove(item);
                    } else if (listDataAdapter instanceof AndroidListAdapter) {
                        AndroidListData<E> adpater = ((AndroidListAdapter<E>) listDataAdapter).getAndroidListData();
                        adpater.remove(item);
                    }
                }
            });
        }

        private Pair<FileOption, ? extends Runnable> createSendLinkOption(
                final E item) {
            Runnable action = null;
            // With one checked item that has a SendLinkFeature, its own link is shared; otherwise,
            // if every checked item is collectable, the selection is shared as a collection. Both
            // cases use the same share_link menu entry.
            if (isActionSupported(R.string.share_link) && item != null) {
                action = new ShareLinkAction(getActivity(), item) {
                    @Override
                    protected void onResult(String value) {
                        if(value!=null){
                            getListDataAdapter().notifyDataSetChanged();
                        }
                        super.onResult(value);
                    }
                };
            } else if(isActionSupported(R.string.create_collection)) {
                action = new Runnable() {
                    
                    @Override
                    public void run() {
                        CollectionFlow flow = new CollectionFlow(getActivity(), getCheckedEntities());
                        flow.shareFileCollection();
                    }
                };
            }
            if(action == null) {
                // Null when neither branch applies, for example two items checked that are not
                // both collectable.
                return null;
            }
            return Pair.create(new FileOption(R.string.share_link, R.string.share_link,
                    com.torvoza.android.R.drawable.menu_upload_now), action);
        }
        
        private Pair<FileOption, ? extends Runnable> createDisableLinkOption(
                final E singleItem) {
            Pair<FileOption, ? extends Runnable> p = null;
            // Needs a single item, and its link must have been enabled when it was checked.
            if (isActionSupported(R.string.share_link_disable) && singleItem != null) {
                Runnable action = new DisableLinkConfirmation(getActivity(), singleItem) {
                    @Override
                    protected void onResult(Boolean value) {
                        super.onResult(value);
                        if (value) {
                            getListDataAdapter().notifyDataSetChanged();
                        }
                    }
                };
                
                p = Pair.create(new FileOption(R.string.share_link_disable, R.string.share_link_disable,
                        com.torvoza.android.R.drawable.music), action);
            }

            return p;
        }

        private Pair<FileOption, ? extends Runnable> createSharingOption(final E item) {
            Pair<FileOption, ? extends Runnable> p = null;
            // Shown as edit_collaborators, or as add_collaborators when the item's
            // CollaborateFeature has no album yet; both labels run the same SaveShareAction.
            if (isActionSupported(R.string.edit_collaborators) && item != null) {
                Runnable action = new SaveShareAction(getActivity(), item) {
                    @Override
                    protected void onResult(Boolean isSaved) {
                        super.onResult(isSaved);
                        if (isSaved) {
                            getListDataAdapter().notifyDataSetChanged();
                        }
                    }
                };
                p = Pair.create(new FileOption(R.string.edit_collaborators,
                        R.string.edit_collaborators, com.torvoza.android.R.drawable.menu_fragment_button),
                        action);
                CollaborateFeature feature = CollaborateFeature.Util.getFeature(item);
                if (feature != null && feature.getAlbum() == null) {
                    p = Pair.create(new FileOption(R.string.add_collaborators,
                            R.string.add_collaborators, com.torvoza.android.R.drawable.menu_create_photo_album),
                            action);
                }
            }

            return p;
        }

        private Pair<FileOption, ? extends Runnable> createRemoveMeFromShareOption(
                final E singleItem) {
            Pair<FileOption, ? extends Runnable> p = null;
            if (isActionSupported(com.torvoza.android.R.id.durationTextView) && singleItem != null) {
                RemoveMeFromShareFeature removeMeFromShareFeature = RemoveMeFromShareFeature.Util
                        .getFeature(singleItem);
                // The feature is non-null here because isActionSupported required every checked
                // item, including this single one, to have a RemoveMeFromShareFeature.
                Album albumToRemove = removeMeFromShareFeature.getAlbumToRemove();
                RemoveMeFromShareConfirmation action = new RemoveMeFromShareConfirmation(albumToRemove,
                        getActivity()) {

                    @Override
                    protected void onResult(Boolean result) {
                        super.onResult(result);
                        if (result) {
                            // After the user confirms leaving the share, the row is removed from
                            // the list instead of being refreshed.
                            handleItemDeleted(singleItem);
                        }
                    }
                };
                p = Pair.create(new FileOption(com.torvoza.android.R.id.durationTextView,
                        com.torvoza.android.R.id.durationTextView,
                        com.torvoza.android.R.drawable.menu_send_disable), action);
            }
            return p;
        }

        private Pair<FileOption, ? extends Runnable> createPlayOriginalOption(
                final E singleItem /*
                                    * File entity - should be file for
                                    * visibility
                                    */) {
            Pair<FileOption, ? extends Runnable> p = null;
            if (isActionSupported(com.torvoza.android.R.id.menu_storage_indicator) && singleItem != null) {
                FileOption f = new FileOption(com.torvoza.android.R.id.menu_storage_indicator,
                        com.torvoza.android.R.id.menu_storage_indicator, com.torvoza.android.R.drawable.menu_rename);
                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        // The cast holds because this action's key is recorded only for
                        // AbstractFile items in the Video category.
                        new VideoPlayingLogic(getActivity(), (AbstractFile) singleItem).playOriginal();

                    }
                };
                p = new Pair<FileOption, Runnable>(f, action);
            }
            return p;
        }

        private Pair<FileOption, ? extends Runnable> createDownloadOption() {
            Pair<FileOption, ? extends Runnable> p = null;
            if (isActionSupported(com.torvoza.android.R.id.list_item_category)) {
                // Example: checking an 11th item shows the toast once and offers no download;
                // checking a 12th shows nothing more; dropping back to 10 resets the flag and
                // offers download again, so going over 10 once more shows the toast again.
                if(getCheckedPositions().size() > 10) {
                    if(!downloadSizeToast) {
                        downloadSizeToast = true;
                        DialogUtils.showToast(getActivity(), R.string.download_size_toast);
                    }
                } else  {
                    downloadSizeToast = false;
                    FileOption f = new FileOption(com.torvoza.android.R.id.list_item_category,
                            com.torvoza.android.R.id.text_secondary,
                            com.torvoza.android.R.drawable.menu_favorite_on);
                    Runnable action = new Runnable() {
                        
                        @Override
                        public void run() {
                            List<E> entities = getCheckedEntities();
                            // Each checked entity is passed to DownloadService separately.
                            for(Entity e : entities)
                                DownloadService.download(e);
                        }
                    };
                    p = new Pair<FileOption, Runnable>(f, action);
                }
            }
            return p;
        }

        private Pair<FileOption, ? extends Runnable> createRenameOption(final E singleItem) {
            Pair<FileOption, ? extends Runnable> p = null;
            // Rename needs both full support and a single checked item, so it never appears for
            // multi-selection.
            if (isActionSupported(com.torvoza.android.R.id.empty_root)) {
                if (singleItem != null) {
                    FileOption f = new FileOption(com.torvoza.android.R.id.empty_root,
                            com.torvoza.android.R.id.empty_root, com.torvoza.android.R.drawable.menu_sort);
                    Runnable action = new Runnable() {

                        @Override
                        public void run() {
                            new RenameFlow<E>(getActivity(), singleItem) {

                                @Override
                                protected void onRenameCompletion(E newEntity) {

                                    super.onRenameCompletion(newEntity);
                                    // A ListDataAdapter is only told its data changed; an
                                    // AndroidListAdapter has the renamed entity passed to its list
                                    // data's update instead.
                                    if (listDataAdapter instanceof ListDataAdapter) {
                                        getListDataAdapter().notifyDataSetChanged();
                                    }
                                    else if (listDataAdapter instanceof AndroidListAdapter) {
                                        AndroidListData<E> listData = ((AndroidListAdapter<E>) listDataAdapter).getAndroidListData();
                                        listData.update(newEntity);
                                    }
                                }

                            }.start();

                        }
                    };
                    p = new Pair<FileOption, Runnable>(f, action);
                }
            }
            return p;
        }

        /**
         * Checks only that a SendLinkFeature exists; whether its public link is enabled is not
         * checked here.
         */
        private boolean isShareLinkSupported(E entity) {
            boolean supported = false;
            SendLinkFeature sharableFeature = SendLinkFeature.Util.getFeature(entity);
            supported = (sharableFeature != null);
            return supported;
        }

        private boolean isDisableLinkSupported(E entity) {
            boolean supported = false;
            SendLinkFeature sharableFeature = SendLinkFeature.Util.getFeature(entity);
            // True only when the entity has a SendLinkFeature and its public link is enabled at
            // the time it is checked.
            supported = (sharableFeature == null) ? false : sharableFeature.isPublicLinkEnabled();
            return supported;
        }

        private boolean isDeleteSupported(E entity) {
            boolean supported = false;
            DeleteFeature deleteFeature = DeleteFeature.Util.getFeature(entity);
            supported = (deleteFeature != null);
            return supported;
        }

        private boolean isSharingSupported(E entity) {
            boolean supported = false;
            CollaborateFeature feature = CollaborateFeature.Util.getFeature(entity);
            supported = (feature != null);
            return supported;
        }
        
        private boolean isRemoveMeFromShareSupported(E entity) {
            boolean supported = false;
            RemoveMeFromShareFeature feature = RemoveMeFromShareFeature.Util.getFeature(entity);
            supported = (feature != null);
            return supported;
        }
        
        private boolean isDownloadSupported(E entity) {
            boolean supported = false;
            DownloadFeature feature = DownloadFeature.Util.getFeature(entity);
            supported = (feature != null);
            return supported;
        }
        
        private boolean isRenameSupported(E entity){
            boolean supported = false;
            RenameFeature<E> feature = RenameFeature.Util.getFeature(entity);
            supported = (feature != null);
            return supported;
        }
        
        /**
         * Only files whose category is Video support playing the original; any other entity type
         * returns false.
         */
        private boolean isPalyOriginalSupported(E entity){
            boolean supported = false;
            if(entity instanceof AbstractFile){
                AbstractFile file = (AbstractFile)entity;
                AbstractFile.Category category = file.getCategory();
                supported =  AbstractFile.Category.Video.equals(category);
            }
            return supported;
        }
        
        private boolean isCollectableSupported(E entity){
            boolean supported = false;
            Collectable feature = Collectable.Util.getFeature(entity);
            supported = (feature != null);
            return supported;
        }
        
        private boolean isPlayListCollectableSupported(E entity){
            boolean supported = false;
            PlayListCollectableFeature feature = PlayListCollectableFeature.Util.getFeature(entity);
            supported = (feature != null);
            return supported;
        }
        
        private boolean isAlbumCollectableFeatureSupported(E entity){
            boolean supported = false;
            AlbumCollectableFeature ablumeCollectableFeature = AlbumCollectableFeature.Util.getFeature(entity);
            supported = (ablumeCollectableFeature != null);
            return supported;
        }
    }
    
    /**
     * Draws the single AlbumsList row with a fixed label and image, whatever the list holds.
     */
    public static class SharingBinder extends ListItemBinder<AlbumsList>
    {
        protected void bindPrimaryText(AlbumsList entity, TextView mainTextView) {
            mainTextView.setText(R.string.collaborated_folders);
        }
        
        protected void bindMainImage(AlbumsList entity, ImageView imageView) {
            imageView.setImageResource(com.torvoza.android.R.drawable.entity_type_txt);
        }
        
        @Override
        public View bind(AlbumsList item, View view, ViewGroup parent) {
            View view2 = super.bind(item, view, parent);
            // The result is not null-checked, so the row layout from ListItemBinder must contain
            // list_item_secondary or hiding it throws NullPointerException.
            View secondaryTextView = view2.findViewById(R.id.list_item_secondary);
            secondaryTextView.setVisibility(View.GONE);
            return view2;
        }
    }
    
    
    /**
     * Fallback row binder that shows only the entity's name.
     */
    public static class EntityBinder<T extends Entity> extends ListItemBinder<T> {

        @Override
        public View bind(T item, View view, ViewGroup parent) {
            View view2 = super.bind(item, view, parent);
            // Both views are hidden without null checks, so the row layout must contain
            // list_item_image_layout and list_item_secondary.
            View layout = view2.findViewById(R.id.list_item_image_layout);
            layout.setVisibility(View.GONE);
            View secondaryTextView = view2.findViewById(R.id.list_item_secondary);
            secondaryTextView.setVisibility(View.GONE);
            return view2;
        }

        protected void bindPrimaryText(T entity, TextView mainTextView) {
            mainTextView.setText(entity.getName());
        }
    }

}
