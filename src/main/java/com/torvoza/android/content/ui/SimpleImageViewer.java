/*
 * Full-screen gallery activity that pages through a list of files passed in by its Intent, showing
 * each one as a zoomable image and putting a play overlay on videos. onCreateSpecific builds a
 * ListDataAdapterExt over that list, and the adapter keeps the current, previous and next item
 * views bound so that neighbours load before the user swipes. The selected gallery item sets the
 * binder entity, the action bar title and the options menu, which offers a slideshow and rename;
 * after a rename or delete the code edits the shared list, reselects an item and refreshes. The
 * action bar hides itself after a delay and toggles on tap, and the slideshow keeps the screen on
 * until it is stopped on pause, on tap or at the last item.
 */
package com.torvoza.android.content.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvilix.torvoza.api.entity.RenameFeature;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.base.ui.TorvozaBinder;
import com.torvoza.android.base.ui.RenameFlow;
import com.torvoza.android.base.ui.Result;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.list.DataListUiThread;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.BitmapLoader;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.ImageViewAsyncRemoteHelper;
import com.torvoza.android.util.ImageViewTouchAsync;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.ObservableList;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class SimpleImageViewer extends EntityActivity<AbstractFile> {

    /**
     * Carries the file list and start position in a static map shared by every Intent instance, so
     * each getter returns whatever the most recent public constructor stored.
     */
    public static class Intent extends EntityActivity.Intent<AbstractFile> {
        private static final String ABSTRACT_FILES = "abstractFiles";
        private static final String POSITION = "postion";
        private static HashMap<String, Object> items = new HashMap<String, Object>();

        /**
         * Passes null for the entity arguments of the base Intent, because the viewer takes its
         * entity from the gallery selection instead.
         */
        public Intent(Context packageContext, DataListUiThread<AbstractFile> abstractFiles, int position) {
            super(packageContext, null, null, SimpleImageViewer.class);
            items.put(ABSTRACT_FILES, abstractFiles);
            items.put(POSITION, position);
        }

        /**
         * Used only by getIntent to re-wrap the platform intent, so the getters can read the
         * static map.
         */
        private Intent(android.content.Intent intent) {
            super(intent);
        }

        public DataListUiThread<AbstractFile> getAbstractFiles() {
            return (DataListUiThread<AbstractFile>) items.get(ABSTRACT_FILES);
        }

        /**
         * Unboxes the stored Integer, so it throws NullPointerException if no position was ever
         * stored.
         */
        public int getPosition() {
            return (Integer) items.get(POSITION);
        }
    }

    private SlowGallery gallery;
    /**
     * Tasks run once the next time the gallery reports movement; the in-move observer removes each
     * task before it runs.
     */
    private Collection<Runnable> runnables = new LinkedList<Runnable>();
    /**
     * currentPhoto/currentView, prevPhoto/prevView and nextPhoto/nextView form the three-slot view
     * cache that ListDataAdapterExt.getView shifts and refills.
     */
    private AbstractFile currentPhoto;
    private View currentView;
    private AbstractFile prevPhoto;
    private View prevView;
    private AbstractFile nextPhoto;
    private View nextView;
    private boolean inSlideshow = false;
    /**
     * Pending slideshow step; it is null when no slideshow is running, which lets stopSlideshow
     * skip the removal.
     */
    private Runnable slideshowStep;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Visibility is captured before super, then restored afterwards; in the hidden case the
        // bar is shown and then hidden again, so it ends up hidden.
        final boolean isShwoing = getActionBar().isShowing();
        super.onConfigurationChanged(newConfig);
        if (isShwoing) {
            getActionBar().show();
        } else {
            getActionBar().show();
            getActionBar().hide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here clears the keep-screen-on flag and the pending step whenever the activity
        // leaves the foreground.
        stopSlideshow();
    }

    @Override
    protected TorvozaBinder<AbstractFile> createBinder() {
        return new TorvozaBinder<AbstractFile>() {

            @Override
            public int getContentViewLayoutId() {
                return R.layout.tour_purchase_offer;
            }

            @Override
            public void onCreateOptionsMenu(Menu menu) {
                super.onCreateOptionsMenu(menu);
                final Pair<FileOption, ? extends Runnable> pair = new Pair<FileOption, Runnable>(new FileOption(
                        com.bezeq.cloud.android.R.string.slideshow, com.bezeq.cloud.android.R.string.slideshow,
                        R.drawable.menu_rename), new Runnable() {
                    @Override
                    public void run() {
                        inSlideshow = true;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        getActionBar().hide();
                        // The preference is in seconds and the handler wants milliseconds, so a
                        // speed of 3 gives 3000 ms between steps.
                        final int speed = PrivatePreferences.get().getSlideshowSpeed() * 1000;
                        // This runnable reposts itself after each step. stopSlideshow removes the
                        // pending post, and the inSlideshow check also ends the chain.
                        slideshowStep = new Runnable() {
                            @Override
                            public void run() {
                                if (inSlideshow) {
                                    // Ends at the last item: with 10 items and index 9 selected, 9
                                    // + 1 == 10, so the toast shows and the slideshow stops
                                    // instead of advancing.
                                    if (gallery.getSelectedItemPosition() + 1 == gallery.getCount()) {
                                        DialogUtils.showToast(SimpleImageViewer.this, "Slideshow finished",
                                                Toast.LENGTH_LONG);
                                        getActionBar().show();
                                        stopSlideshow();

                                    } else {
                                        gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
                                        Application.getUiThreadHandler().postDelayed(this, speed);
                                    }
                                }
                            }
                        };
                        Application.getUiThreadHandler().postDelayed(slideshowStep, speed);
                    }
                });
                addMenuItem(menu, pair);
            }

            @Override
            protected Collection<? extends Pair<FileOption, ? extends Runnable>> getRenameOptions() {
                Collection<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();

                // The rename option is offered only when the current entity exposes a
                // RenameFeature; otherwise an empty collection is returned.
                final RenameFeature<AbstractFile> rename = RenameFeature.Util.getFeature(getEntity());
                if (rename != null) {
                    options.add(new Pair<FileOption, Runnable>(new FileOption(R.id.empty_root, R.id.empty_root,
                            R.drawable.menu_sort), new Runnable() {
                        @Override
                        public void run() {
                            new RenameFlow<AbstractFile>(getActivity(), getEntity()) {
                                @Override
                                protected void onRenameCompletion(AbstractFile entity) {
                                    // The renamed entity replaces the list entry at the selected
                                    // position, and the adapter, menu and Result are then
                                    // refreshed so the new name shows here and in the caller.
                                    final DataListUiThread<AbstractFile> dataList = getIntent().getAbstractFiles();
                                    final ListDataAdapter<AbstractFile> adapter = (ListDataAdapter<AbstractFile>) gallery
                                            .getAdapter();
                                    final int pos = gallery.getSelectedItemPosition();
                                    dataList.set(pos, entity);
                                    adapter.notifyDataSetChanged();
                                    SimpleImageViewer.this.invalidateOptionsMenu();
                                    Result.set(Result.Refresh);
                                }
                            }.start();
                        }
                    }));
                }
                return options;
            }

            @Override
            protected void onSuccessDelete(AbstractFile deletedEntity) {
                final ListDataAdapter<AbstractFile> adapter = (ListDataAdapter<AbstractFile>) gallery.getAdapter();
                // The item is removed from the adapter's list, which is the same list the Intent
                // supplied, and Result is set to Refresh.
                adapter.getItems().remove(deletedEntity);
                Result.set(Result.Refresh);
                // An empty list leaves the viewer through onBackPressed, which also undoes any
                // zoom first.
                if (adapter.isEmpty()) {
                    getActivity().onBackPressed();
                } else {
                    int position = gallery.getSelectedItemPosition();
                    // Deleting the last item leaves the index one past the end: with 5 items at
                    // index 4, count becomes 4, so the position moves back to 3.
                    if (position == adapter.getCount()) {
                        --position;
                    }
                    gallery.setSelection(position);
                    SimpleImageViewer.this.invalidateOptionsMenu();
                }
            }
        };
    }

    @Override
    public SimpleImageViewer.Intent getIntent() {
        // Wraps the platform intent once with setIntent, so later calls find the subclass and skip
        // re-wrapping.
        if (!(super.getOriginalIntent() instanceof SimpleImageViewer.Intent)) {
            setIntent(new SimpleImageViewer.Intent(super.getOriginalIntent()));
        }
        return (SimpleImageViewer.Intent) super.getOriginalIntent();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt from onCreateOptionsMenu each time, so its items always
        // match the file now selected.
        menu.clear();
        if (gallery != null) {
            final AbstractFile file = (AbstractFile) gallery.getSelectedItem();
            TorvozaBinder<AbstractFile> binder = (TorvozaBinder<AbstractFile>) getBinder();
            // The binder entity is switched to the selected file before the title and menu are
            // built, because both read getEntity().
            binder.setEntity(file);
            getActionBar().setTitle(getEntity().getName());
        }
        return super.onCreateOptionsMenu(menu);
    }

    private boolean isInValidState() {
        // The list is null when nothing is stored under its key in the Intent's static map, and
        // onCreateSpecific then finishes at once.
        return getIntent().getAbstractFiles() != null;
    }

    @Override
    public void onBackPressed() {
        View view = gallery.getSelectedView();
        if (view != null) {
            ImageViewTouch imageView = (ImageViewTouch) view.findViewById(com.bezeq.cloud.android.R.id.full_list_item_image);
            // A zoomed image is first animated back to scale 1; only an unzoomed image (or no
            // view) lets Back leave the activity.
            if (imageView != null && imageView.getScale() > 1f) {
                imageView.zoomTo(1, 50);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (gallery != null) {
            // The adapter is detached and its items and binder are cleared, and pending hider
            // posts are removed, so no callback reaches this destroyed activity.
            final ListDataAdapterExt adapter = (ListDataAdapterExt) gallery.getAdapter();
            gallery.setAdapter(null);
            adapter.setItems(null);
            adapter.setBinder(null);

            runnables.clear();
            Application.getUiThreadHandler().removeCallbacks(hider);
        }

        super.onDestroy();
    }

    @Override
    protected void onCreateSpecific(Bundle savedInstanceState) {
        if (!isInValidState()) {
            finish();
        } else {
            super.onCreateSpecific(savedInstanceState);
            gallery = (SlowGallery) findViewById(com.bezeq.cloud.android.R.id.gallery);
            final DataListUiThread<AbstractFile> dataList = getIntent().getAbstractFiles();
            // The adapter is built over the Intent's list and given the list binder before
            // setAdapter, so the first getView can bind images.
            final ListDataAdapter<AbstractFile> adapter = new ListDataAdapterExt(this, R.layout.grid_1, dataList);
            adapter.setBinder(createListBinder());
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SimpleImageViewer.this.invalidateOptionsMenu();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Finishes the activity when the gallery reports that nothing is selected.
                    SimpleImageViewer.this.finish();
                }
            });
            gallery.setAdapter(adapter);
            // Selection is set after setAdapter so the start position refers to the adapter's
            // items.
            gallery.setSelection(getIntent().getPosition());

            gallery.setInMoveListener(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Each task is removed through the iterator before it runs, so a task runs
                    // only once even if it queues more work.
                    Iterator<Runnable> it = runnables.iterator();
                    while (it.hasNext()) {
                        Runnable runnable = it.next();
                        it.remove();
                        runnable.run();
                    }
                }
            });
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Any tap stops the slideshow, then toggles the action bar; showing it
                    // restarts the auto-hide timer.
                    stopSlideshow();
                    ActionBar ab = getActionBar();
                    if (ab.isShowing()) {
                        ab.hide();
                    } else {
                        ab.show();
                        autoHideActionBar();
                    }
                }
            });
            autoHideActionBar();
        }
    }

    private void autoHideActionBar() {
        // Removing before posting restarts the 4000 ms countdown on each call instead of stacking
        // several hides.
        Application.getUiThreadHandler().removeCallbacks(hider);
        Application.getUiThreadHandler().postDelayed(hider, 4000);
    }

    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            getActionBar().hide();
        }
    };

    private ListDataAdapter.Binder<AbstractFile> createListBinder() {
        return new ListDataAdapter.Binder<AbstractFile>() {
            public View bind(final AbstractFile item, final View view, ViewGroup viewGroup) {
                final ImageViewTouchAsync imageView = (ImageViewTouchAsync) view.findViewById(com.bezeq.cloud.android.R.id.full_list_item_image);

                // Views are reused by the three-slot cache, so the old image, the not-found text
                // and the progress state are reset before the new item loads.
                imageView.setImageDrawable(null);
                final View textView = view.findViewById(com.bezeq.cloud.android.R.id.thumbnail_not_found_text_view);
                textView.setVisibility(View.GONE);

                final ProgressBar progressBar = (ProgressBar) view.findViewById(com.bezeq.cloud.android.R.id.progress_bar2);

                progressBar.setVisibility(View.VISIBLE);

                View videoPlayOverlay = view.findViewById(com.bezeq.cloud.android.R.id.video_play_overlay);
                // Only videos get the play overlay; its click opens the item through
                // ContentUtilNew.view.
                if (item.getCategory().equals(AbstractFile.Category.Video)) {
                    videoPlayOverlay.setVisibility(View.VISIBLE);
                    videoPlayOverlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContentUtilNew.view(SimpleImageViewer.this, item);
                        }
                    });
                } else {
                    videoPlayOverlay.setVisibility(View.GONE);
                }

                // Load the thumbnail first, then replace it with the preview image
                final ImageViewAsyncRemoteHelper newHelper = new ImageViewAsyncRemoteHelper(item, BitmapLoader.Type.TN);
                newHelper.addObserver(new info.fastpace.utils.Observer<CancelableTask>() {
                    @Override
                    public void update(final CancelableTask cancelableTask) {
                        // The preview (PV) load starts once the thumbnail task is done and not
                        // canceled, even if the thumbnail failed, so a preview can still appear.
                        if (cancelableTask.isDone() && !cancelableTask.isCanceled()) {
                            final ImageViewAsyncRemoteHelper newHelper = new ImageViewAsyncRemoteHelper(item,
                                    BitmapLoader.Type.PV);
                            imageView.setData(null);
                            newHelper.addObserver(new info.fastpace.utils.Observer<CancelableTask>() {
                                @Override
                                public void update(CancelableTask args) {
                                    if (newHelper.isDone()) {
                                        // The not-found text shows only when both the thumbnail
                                        // and the preview failed; once the preview task is done,
                                        // the progress bar is hidden in either case.
                                        if (!newHelper.isSuccessful() && !cancelableTask.isSuccessful()) {
                                            view.findViewById(com.bezeq.cloud.android.R.id.thumbnail_not_found_text_view)
                                                    .setVisibility(View.VISIBLE);
                                        }
                                        ((ProgressBar) view.findViewById(com.bezeq.cloud.android.R.id.progress_bar2))
                                                .setVisibility(View.GONE);
                                    }
                                }
                            });
                            imageView.setData(newHelper);
                        }
                    }
                });
                imageView.setData(newHelper);

                return view;
            }
        };
    }

    private void stopSlideshow() {
        // Clearing the flag lets the screen turn off again. The pending step runnable is removed
        // and inSlideshow is reset.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inSlideshow = false;
        // stopSlideshow is also called from onPause and taps when no slideshow is running, so the
        // step may already be null.
        if (slideshowStep != null) {
            Application.getUiThreadHandler().removeCallbacks(slideshowStep);
            slideshowStep = null;
        }
    }

    private class ListDataAdapterExt extends ListDataAdapter<AbstractFile> {

        public ListDataAdapterExt(Context context, int listItemRes, ObservableList<AbstractFile> items) {
            super(context, listItemRes, items);
        }

        // Keeps views for the current, previous and next items so neighbours are bound ahead of time
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AbstractFile item = (AbstractFile) getItem(position);
            // Items are matched with AbstractFile.equals, not by position, so the cache follows an
            // item even if its index changes.
            if (!item.equals(currentPhoto)) {
                if (item.equals(prevPhoto)) {
                    nextView = currentView;
                    nextPhoto = currentPhoto;
                    currentView = prevView;
                    currentPhoto = prevPhoto;
                    prevView = null;
                    prevPhoto = null;
                } else if (item.equals(nextPhoto)) {
                    prevView = currentView;
                    prevPhoto = currentPhoto;
                    currentView = nextView;
                    currentPhoto = nextPhoto;
                    nextView = null;
                    nextPhoto = null;
                } else {
                    currentView = null;
                    currentPhoto = null;
                    prevView = null;
                    prevPhoto = null;
                    nextView = null;
                    nextPhoto = null;
                }
            }

            if (currentView == null) {
                currentView = inflater.inflate(listItemRes, parent, false);
                currentPhoto = item;
                binder.bind(item, currentView, parent);
            }
            // Neighbours are bound only within range, so the first item has no prev slot and the
            // last has no next slot.
            if (position + 1 < getCount()) {
                if (nextView == null) {
                    nextView = inflater.inflate(listItemRes, parent, false);
                    nextPhoto = (AbstractFile) getItem(position + 1);
                    binder.bind(nextPhoto, nextView, parent);
                }
            }
            if (position - 1 >= 0) {
                if (prevView == null) {
                    prevView = inflater.inflate(listItemRes, parent, false);
                    prevPhoto = (AbstractFile) getItem(position - 1);
                    binder.bind(prevPhoto, prevView, parent);
                }
            }

            return currentView;
        }

        @Override
        public void notifyDataSetInvalidated() {
            // All slots are dropped so the next getView inflates and binds fresh views for the
            // changed list.
            currentView = null;
            currentPhoto = null;
            prevView = null;
            prevPhoto = null;
            nextView = null;
            nextPhoto = null;
            super.notifyDataSetInvalidated();
        }
    }
}
