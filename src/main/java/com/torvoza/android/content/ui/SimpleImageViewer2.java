/*
 * Full-screen swipeable viewer for a list of files handed over through the nested Intent, showing
 * each file's image with pinch zoom and a play overlay for videos. The nested Intent keeps the
 * list and start position in a static map; onCreateSpecific reads them, attaches the gallery
 * adapter and jumps to the start position. Each selection change invalidates the menu, and
 * onPrepareOptionsMenu then makes the selected file the binder's entity, so rename, delete and
 * slideshow act on the file on screen. The adapter caches the current, previous and next page
 * views, and each page loads a thumbnail and then a preview image. The action bar auto-hides four
 * seconds after being shown and is toggled by taps; a slideshow advances one item per configured
 * interval until the last item, a tap or a pause.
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
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.fenvilix.torvoza.api.entity.RenameFeature;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.base.ui.TorvozaBinder;
import com.torvoza.android.base.ui.RenameFlow;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.list.AndroidListAdapter;
import com.torvoza.android.list.AndroidListData;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.BitmapLoader;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.ImageViewAsyncRemoteHelper;
import com.torvoza.android.util.ImageViewTouchAsync;

import info.fastpace.utils.CancelableTask;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SimpleImageViewer2 extends EntityActivity<AbstractFile> {

  /**
   * Set in onCreateSpecific; stays null if the activity finishes early, which is why onDestroy and
   * onPrepareOptionsMenu check it.
   */
  private SlowGallery gallery;
  /**
   * This photo and view, together with the next and previous pairs, form the three-page cache kept
   * by AndroidListAdapterExt.getView.
   */
  private AbstractFile currentPhoto;
  private AbstractFile nextPhoto;
  private AbstractFile prevPhoto;
  private View currentView;
  private View nextView;
  private View prevView;
  /**
   * Queued actions that the gallery's move listener runs once each, removing each from the queue
   * before running it.
   */
  private Collection<Runnable> runnables = new LinkedList<Runnable>();
  /**
   * Checked by each slideshow step before it advances, so clearing it stops the slideshow at its
   * next tick.
   */
  private boolean inSlideshow = false;
  private Runnable slideshowStep;
  /**
   * Set when a gallery move shows the bar, so the following tap shows it again instead of hiding
   * it; the tap handler clears it.
   */
  private boolean actionbar_is_show = false;

  /**
   * The visibility is read before super runs and restored after, so a rotation keeps the bar in
   * the state the user left it in.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    boolean isShwoing = getActionBar().isShowing();
    super.onConfigurationChanged(newConfig);
    if (isShwoing) {
      barShow();
    } else {
      barHide();
    }
  }


  /**
   * Posted by barShow to hide the bar after a delay.
   */
  private final Runnable hider = new Runnable() {
    @Override
    public void run() {
      barHide();
    }
  };

  /**
   * Removing the pending hider first keeps a stale delayed hide from firing later.
   */
  private void barHide() {
    Application.getUiThreadHandler().removeCallbacks(hider);
    getActionBar().show();
    getActionBar().hide();
  }

  /**
   * Any earlier pending hide is dropped before posting a new one, so only one is queued and the
   * bar stays up a full 4000 ms after the latest call.
   */
  private void barShow() {
    Application.getUiThreadHandler().removeCallbacks(hider);
    getActionBar().show();
    Application.getUiThreadHandler().postDelayed(hider, 4000);
  }

  /**
   * Leaving the screen ends a running slideshow and drops the keep-screen-on flag.
   */
  @Override
  protected void onPause() {
    super.onPause();
    stopSlideshow();
  }

  /**
   * Supplies the layout, an extra slideshow menu item, the rename option and the delete follow-up
   * for the entity currently selected in the gallery.
   */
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
        // The slideshow action keeps the screen on, hides the bar and schedules a step that
        // advances the gallery by one each interval.
        Pair<FileOption, ? extends Runnable> pair =
        new Pair<FileOption, Runnable>(new FileOption(com.bezeq.cloud.android.R.string.slideshow, com.bezeq.cloud.android.R.string.slideshow, R.drawable.menu_rename), new Runnable() {
          @Override
          public void run() {
            inSlideshow = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            barHide();
            // The preference is in seconds; for example a value of 3 gives 3000 ms between steps.
            final int speed = 1000 * PrivatePreferences.get().getSlideshowSpeed();
            // Drops a step left from an earlier start so two chains of steps never run at once.
            Application.getUiThreadHandler().removeCallbacks(slideshowStep);
            slideshowStep = new Runnable() {
              public void run() {
                if(inSlideshow){
                  // On the last item the slideshow ends with a toast and the bar shown instead of
                  // advancing; otherwise it selects the next item with animation and reschedules
                  // itself.
                  if(gallery.getSelectedItemPosition()+1==gallery.getCount()){
                    DialogUtils.showToast(SimpleImageViewer2.this, "Slideshow finished", Toast.LENGTH_LONG);
                    barShow();
                    stopSlideshow();
                  }else{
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
      
      // Offers rename only when the entity supports the rename feature; otherwise the list is
      // empty.
      @Override
      protected Collection<? extends Pair<FileOption, ? extends Runnable>> getRenameOptions() {
        List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
        RenameFeature<AbstractFile> feature = RenameFeature.Util.getFeature(getEntity());
        if (feature != null) {
          options.add(new Pair<FileOption, Runnable>(new FileOption(R.id.empty_root, R.id.empty_root, R.drawable.menu_sort), new Runnable() {
            @Override
            public void run() {
              new RenameFlow<AbstractFile>(getActivity(), getEntity()) {
                @Override
                protected void onRenameCompletion(AbstractFile entity) {
                  // After a rename the gallery's list data is updated with the renamed entity and
                  // the menu is rebuilt so the title shows the new name.
                  AndroidListData<AbstractFile> androidListData = ((AndroidListAdapter<AbstractFile>)gallery.getAdapter()).getAndroidListData();
                  androidListData.update(entity);
                  invalidateOptionsMenu();
                }
              }.start();
            }
          }));
        }
        return options;
      }
      
      // The deleted file is removed from the gallery's list; an empty list closes the viewer
      // through onBackPressed.
      @Override
      protected void onSuccessDelete(AbstractFile deletedEntity) {
        SpinnerAdapter adapter = gallery.getAdapter();
        AndroidListData<AbstractFile> androidListData =((AndroidListAdapter<AbstractFile>)adapter).getAndroidListData();
        androidListData.remove(deletedEntity);
        if(adapter.isEmpty()){
          getActivity().onBackPressed();
        }else{
          int position = gallery.getSelectedItemPosition();
          // If the last item was deleted the old position now equals the count; for example with 5
          // items and position 4 deleted, count becomes 4 and position becomes 3.
          if(position==adapter.getCount()){
            position--;
          }
          gallery.setSelection(position);
          invalidateOptionsMenu();
        }
      }
      
    };
  }

  /**
   * Wraps a plain platform intent in the nested Intent and stores it, so the cast on return always
   * holds.
   */
  @Override
  public Intent getIntent() {
    if (!(super.getOriginalIntent() instanceof Intent)) {
      setIntent(new Intent(super.getOriginalIntent()));
    }
    return (Intent) super.getOriginalIntent();
  }
  /**
   * Rebuilds the menu each time it is shown, first binding the gallery's selected file as the
   * entity and setting it as the title, so the menu actions target that file.
   */
  @Override
  public boolean onPrepareOptionsMenu (Menu menu){
    menu.clear();
    if(gallery!=null){
      AbstractFile selectedFile = (AbstractFile)gallery.getSelectedItem();
      TorvozaBinder<AbstractFile> binder = (TorvozaBinder<AbstractFile>) getBinder();
      binder.setEntity(selectedFile);
      getActionBar().setTitle(getEntity().getName());
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * The file list comes from the nested Intent's static map; without it the viewer has nothing to
   * show.
   */
  private boolean isInValidState() {
    return getIntent().getAbstractFiles() != null;
  }

  /**
   * A zoomed-in image is first reset to scale 1 as an animated step; only an unzoomed image lets
   * Back leave the viewer.
   */
  public void onBackPressed() {
    View selectedView = gallery.getSelectedView();
    if (selectedView != null) {
      ImageViewTouch imagesItemImage = (ImageViewTouch) selectedView.findViewById(com.bezeq.cloud.android.R.id.full_list_item_image);
      if (imagesItemImage != null && imagesItemImage.getScale() > 1f) {
        imagesItemImage.zoomTo(1, 50);
        return;
      }
    }
    
    super.onBackPressed();
  }
  
  /**
   * Detaching the adapter and cancelling the pending hide keep the gallery and handler from acting
   * on this activity after it is destroyed.
   */
  protected void onDestroy() {
    if(gallery!=null){
      gallery.setAdapter(null);
      Application.getUiThreadHandler().removeCallbacks(hider);
    }
    super.onDestroy();
  }
  
  /**
   * Finishes at once without a file list; otherwise it builds the gallery, selection, move and tap
   * handling and shows the bar.
   */
  protected void onCreateSpecific(Bundle savedInstanceState) {
    if (!isInValidState()) {
      finish();
    } else {
      super.onCreateSpecific(savedInstanceState);
      gallery = (SlowGallery) findViewById(com.bezeq.cloud.android.R.id.gallery);
      gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          invalidateOptionsMenu();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          // With no selection left there is nothing to view, so the activity closes.
          finish();
        }
      });
      
      AndroidListAdapter<AbstractFile> adapter = new AndroidListAdapterExt();
      gallery.setAdapter(adapter);
      // Starts on the position stored when the nested Intent was built.
      gallery.setSelection(getIntent().getPosition());
      // Each swipe shows the bar, marks that it was shown by a move, and runs any queued actions.
      gallery.setInMoveListener(new Observer() {
        @Override
        public void update(Observable observable, Object data) {
          barShow();
          System.out.println("inmovelistener"+getActionBar().isShowing());
          actionbar_is_show = true;
          
          for (Iterator<Runnable> iterator = runnables.iterator(); iterator
              .hasNext();) {
            Runnable runnable = iterator.next();
            iterator.remove();
            runnable.run();
          }
        }

      });
      
      // A tap stops any slideshow and toggles the bar.
      gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          stopSlideshow();
          ActionBar ab = getActionBar();
          System.out.println("actionbar_is_show "+actionbar_is_show+" ab.isShowing()"+ab.isShowing());
          // The bar is hidden only when it is showing and was not just shown by a move; otherwise
          // the tap shows it and clears the move flag.
          if (ab.isShowing() && !actionbar_is_show) {
              System.out.println("pogoactionbar showing");
              barHide();
          }
          else {
            System.out.println("pogoactionbar hiding");
              barShow();
              actionbar_is_show=false;
          }
          
        }

      });
      
      barShow();
    }
  }
  
  /**
   * Only clears the flag and the keep-screen-on mode; an already posted step sees the flag and
   * does nothing.
   */
  private void stopSlideshow(){
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
    inSlideshow = false;
  }
  
  /**
   * Builds each page: it clears the old image, hides the not-found text, shows the progress bar
   * and sets the video overlay before loading images.
   */
  private ListDataAdapter.Binder<AbstractFile> createListBinder() {
    return new ListDataAdapter.Binder<AbstractFile>() {
      @Override
      public View bind(final AbstractFile item, View view, ViewGroup viewGroup) {
        if (view == null) {
          view = getLayoutInflater().inflate(R.layout.grid_1, viewGroup, false);
        }
        
        final View viewFinal = view;
        
        final ImageViewTouchAsync imageView = (ImageViewTouchAsync) view.findViewById(com.bezeq.cloud.android.R.id.full_list_item_image);
        imageView.setImageDrawable(null);
        
        final View textView = view.findViewById(com.bezeq.cloud.android.R.id.thumbnail_not_found_text_view);
        textView.setVisibility(View.GONE);
        final ProgressBar progressBar = (ProgressBar)view.findViewById(com.bezeq.cloud.android.R.id.progress_bar2);
        progressBar.setVisibility(View.VISIBLE);
        
        final View videoPlayOverlay = view.findViewById(com.bezeq.cloud.android.R.id.video_play_overlay);
        
        
        // Videos get a visible overlay that opens the file through ContentUtilNew; other files
        // hide it.
        if (item.getCategory().equals(AbstractFile.Category.Video)){
          videoPlayOverlay.setVisibility(View.VISIBLE);
          videoPlayOverlay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              ContentUtilNew.view(SimpleImageViewer2.this, item);
            }
          });
        } else{
          videoPlayOverlay.setVisibility(View.GONE);
        }
        
        // A thumbnail load runs first; when it ends without being canceled a preview load replaces
        // it on the same image view.
        final ImageViewAsyncRemoteHelper newHelper = new ImageViewAsyncRemoteHelper(item, BitmapLoader.Type.TN);
        newHelper.addObserver(new info.fastpace.utils.Observer<CancelableTask>() {
          
          @Override
          public void update( final CancelableTask cancelableTask) {
            if(cancelableTask.isDone() && !cancelableTask.isCanceled()){
              final ImageViewAsyncRemoteHelper newHelper = new ImageViewAsyncRemoteHelper(item, BitmapLoader.Type.PV);
              imageView.setData(null);
              
              newHelper.addObserver(new info.fastpace.utils.Observer<CancelableTask>() {
                @Override
                public void update(CancelableTask args) {
                  if(newHelper.isDone()){
                   
                    // The not-found text appears only when both the thumbnail and the preview
                    // failed; the progress bar hides once the preview is done.
                    if(!newHelper.isSuccessful() && !cancelableTask.isSuccessful()){
                      viewFinal.findViewById(com.bezeq.cloud.android.R.id.thumbnail_not_found_text_view).setVisibility(View.VISIBLE);
                    }
                    
                    ((ProgressBar)viewFinal.findViewById(com.bezeq.cloud.android.R.id.progress_bar2)).setVisibility(View.GONE);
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

  /**
   * Supplies gallery pages from a three-view cache so swiping to a neighbour reuses a page already
   * built.
   */
  private class AndroidListAdapterExt extends AndroidListAdapter<AbstractFile> {
    public AndroidListAdapterExt() {
      super(SimpleImageViewer2.this, getIntent().getAbstractFiles(), createListBinder());
    }
    
    /**
     * The convertView argument is not used; every page view comes from the cache or a new bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      AbstractFile selectedItem = (AbstractFile) getItem(position);
      // Moving one step shifts the cache; for example with 2, 3 and 4 cached, selecting 4 makes 3
      // previous and 4 current and clears next. Any other jump empties the whole cache.
      if(!selectedItem.equals(currentPhoto)){
        if(selectedItem.equals(prevPhoto)){
          //moved back to the previous photo
          nextView = currentView;
          nextPhoto = currentPhoto;
          
          currentView = prevView;
          currentPhoto =  prevPhoto;
          
          prevView=null;
          prevPhoto=null;
        }
        else if(selectedItem.equals(nextPhoto)){
          //moved forward to the next photo
          prevView = currentView;
          prevPhoto = currentPhoto;
          
          currentView = nextView;
          currentPhoto =  nextPhoto;
          
          nextView=null;
          nextPhoto=null;
        }else{
          currentView = null;
          currentPhoto =  null;
          
          prevView=null;
          prevPhoto=null;
          nextView=null;
          nextPhoto=null;
        }
      }      
      
      // Missing cache slots are filled by binding fresh views; a neighbour is bound only if its
      // position lies inside the list.
      if (currentView == null) {
        currentPhoto = selectedItem;
        currentView = getBinder().bind(selectedItem, null, parent);
      }
      

      if(position + 1 < getCount()){
        if(nextView == null){
          nextPhoto= (AbstractFile) getItem(position + 1) ;
          nextView=getBinder().bind(nextPhoto, null, parent);
        }
      }
      
      if(position - 1 >= 0 ){
        if(prevView == null){
          prevPhoto= (AbstractFile) getItem(position - 1) ;
          prevView=getBinder().bind(prevPhoto, null, parent);
        }
      }
      
      return currentView;
    }
    
    /**
     * Any invalidation empties the cache so stale views are not reused.
     */
    @Override
    public void notifyDataSetInvalidated() {
      currentView = null;
      currentPhoto =  null;
      
      prevView=null;
      prevPhoto=null;
      nextView=null;
      nextPhoto=null;
      super.notifyDataSetInvalidated();
    }
  }
  
  /**
   * Carries the file list and start position to the viewer through a static map rather than intent
   * extras.
   */
  public static class Intent extends EntityActivity.Intent<AbstractFile> {
    private static final String ABSTRACT_FILES = "abstractFiles";
    private static final String POSITION = "postion";

    /**
     * Shared by every instance, so building a new Intent overwrites what any earlier one returns.
     */
    private static HashMap<String, Object> items = new HashMap<String, Object>();

    public Intent(Context packageContext, AndroidListData<AbstractFile> abstractFiles, int position) {
      super(packageContext, null, null, SimpleImageViewer2.class);
      items.put(ABSTRACT_FILES, abstractFiles);
      items.put(POSITION, position);
    }

    private Intent(android.content.Intent intent) {
      super(intent);
    }

    @SuppressWarnings("unchecked")
    public AndroidListData<AbstractFile> getAbstractFiles() {
      return (AndroidListData<AbstractFile>) items.get(ABSTRACT_FILES);
    }

    /**
     * Unboxes the stored Integer; the constructor stores the position together with the list.
     */
    public int getPosition() {
      return (Integer) items.get(POSITION);
    }
  }
}
