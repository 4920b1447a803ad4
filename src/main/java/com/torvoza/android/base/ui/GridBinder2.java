/*
 * Binds AbstractFile items in a grid like GridBinder, but caches each item view's children in a
 * Viewholder stored as the view's tag, so recycled views skip the lookups. Overlay visibility
 * follows the file's name-based MIME type and public-link flag, and the type icon is always
 * hidden. Until its helper loads, the async image shows a placeholder chosen by whether the file
 * counts as video. The factory and the multi-choice action setup match GridBinder's.
 */
package com.torvoza.android.base.ui;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.R;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.util.ImageViewAsyncNew;
import com.torvoza.android.util.ImageViewAsyncRemoteHelper;

import info.fastpace.utils.Factory;
import info.fastpace.utils.MimeType;

import java.io.Serializable;
import java.util.HashSet;

public class GridBinder2 extends ListBinderEntity<AbstractFile, AbstractFile> {

    @Override
    protected int getListItemResourceId() {
        return R.layout.intro_page2;
    }

    @Override
    protected ListDataAdapter.Binder<AbstractFile> createBinder() {
        return new BinderImplementation(getActivity());
    }

    @Override
    public int getContentViewLayoutId() {
        return R.layout.list_item;
    }

    @Override
    protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
        return new ListBinderEntity.MultiChoiceModeListenerImpl<Entity>(getEntity(), getActivity(), getListBinderAdapter().getListDataAdapter()){
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The superclass sets up the action mode first, then list_item_action is added
                // with an empty set.
                super.onCreateActionMode(mode, menu);
                supportedActions.put(R.id.list_item_action, new HashSet<>());
                return true;
            }
        };
    }

    /**
     * Serializable so FragmentBase can store it in the fragment arguments; each create call
     * returns a new GridBinder2.
     */
    public static class GridBinderFactory implements Factory<Binder<AbstractFile>>, Serializable {

        private static final long serialVersionUID = 3216581103973454075L;

        @Override
        public Binder<AbstractFile> create() {
            return new GridBinder2();
        }
    }

    public static class BinderImplementation extends ListDataAdapter.Binder.Util.BinderEmpty<AbstractFile> {

        public BinderImplementation(Activity activity) {
            super(activity);
        }

        @Override
        public View bind(AbstractFile data, View view, ViewGroup parent) {

            Viewholder viewholder;
            // A new view is inflated and its children looked up once, then the holder is set as
            // the tag; any view passed back in must carry such a tag, or the cast below fails.
            if (null == view) {
                viewholder = new Viewholder();
                view = activity.getLayoutInflater().inflate(R.layout.intro_page2, parent, false);
                viewholder.indicationBarOverlay = view.findViewById(com.bezeq.cloud.android.R.id.indication_bar_overlay);
                viewholder.videoPlayOverlay = view.findViewById(com.bezeq.cloud.android.R.id.video_play_bar_overlay);
                viewholder.publicLinkOverlay = view.findViewById(com.bezeq.cloud.android.R.id.public_link_bar_overlay);
                viewholder.ImageViewAsyncNew = (ImageViewAsyncNew) view.findViewById(com.bezeq.cloud.android.R.id.list_item_image);
                viewholder.typeIndicationImageView = (ImageView) view.findViewById(com.bezeq.cloud.android.R.id.type_indication);
                view.setTag(viewholder);
            } else {
                viewholder = (Viewholder) view.getTag();
            }

            // Example: a video-named file with public links on shows both overlays and the
            // indication bar; a non-video file with links off hides all three.
            boolean showVideoPlayOverlay = isShowVideoPlayOverlay(data);
            if (showVideoPlayOverlay) {
                viewholder.videoPlayOverlay.setVisibility(View.VISIBLE);
            } else {
                viewholder.videoPlayOverlay.setVisibility(View.GONE);
            }

            boolean showPublicLinkOverlay = isShowPublicLinkOverlay(data);
            if (showPublicLinkOverlay) {
                viewholder.publicLinkOverlay.setVisibility(View.VISIBLE);
            } else {
                viewholder.publicLinkOverlay.setVisibility(View.GONE);
            }

            if (showVideoPlayOverlay || showPublicLinkOverlay) {
                viewholder.indicationBarOverlay.setVisibility(View.VISIBLE);
            } else {
                viewholder.indicationBarOverlay.setVisibility(View.GONE);
            }

            // Hidden on every bind, whether the view is new or recycled.
            viewholder.typeIndicationImageView.setVisibility(View.GONE);


                ImageViewAsyncNew.Helper<?> existingHelper = viewholder.ImageViewAsyncNew.getHelper();
                ImageViewAsyncRemoteHelper helper = new ImageViewAsyncRemoteHelper(data);
                // A recycled view already holding an equal helper keeps its image; otherwise a
                // placeholder replaces the old image before the new helper is set.
                if (!helper.equals(existingHelper)) {
                    // Video files get video_place_holder while loading, all other files
                    // progress_horizontal_holo_light.
                    if (showVideoPlayOverlay) {
                        viewholder.ImageViewAsyncNew.setImageResource(com.bezeq.cloud.android.R.drawable.video_place_holder);
                        viewholder.ImageViewAsyncNew.setData(helper);
                    }
                    else{
                        viewholder.ImageViewAsyncNew.setImageResource(R.drawable.progress_horizontal_holo_light);
                        viewholder.ImageViewAsyncNew.setData(helper);
                    }

                }

            return view;


        }

		private boolean isShowVideoPlayOverlay(AbstractFile data) {
			MimeType mt = MimeType.getMimeTypeFromFilename(data.getName());
			return mt.isVideo();
		}

        private boolean isShowPublicLinkOverlay(AbstractFile data) {
            return data.isPublicLinkEnabled();
        }
    }

    /**
     * Child views looked up once per inflated item; the fields are package-private and are filled
     * only in bind.
     */
    public static class Viewholder {
        ImageViewAsyncNew ImageViewAsyncNew;
        View indicationBarOverlay;
        View publicLinkOverlay;
        View videoPlayOverlay;
        ImageView typeIndicationImageView;
    }
}
