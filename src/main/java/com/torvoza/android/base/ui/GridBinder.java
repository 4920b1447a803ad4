/*
 * Binds a list of AbstractFile items as a grid. It names the layouts for the content view and for
 * each item, supplies the per-item binder, and adds a list_item_action entry to the multi-choice
 * action mode. Each item shows an async image loaded from the file and overlays whose visibility
 * follows the file's name-based MIME type and its public-link flag. A serializable factory lets
 * FragmentBase rebuild this binder from its arguments.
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

public class GridBinder extends ListBinderEntity<AbstractFile, AbstractFile> {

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
                // The superclass sets up the action mode first, then list_item_action is
                // registered with an empty set.
                super.onCreateActionMode(mode, menu);
                supportedActions.put(R.id.list_item_action, new HashSet<>());
                return true;
            }
        };
    }

    /**
     * Serializable so FragmentBase.serialize can put it in the fragment arguments; each create
     * call builds a new GridBinder.
     */
    public static class GridBinderFactory implements Factory<Binder<AbstractFile>>, Serializable {

        private static final long serialVersionUID = 3216581103973454075L;

        @Override
        public Binder<AbstractFile> create() {
            return new GridBinder();
        }
    }

    /**
     * Per-item binder that reuses a recycled view when given one and inflates intro_page2
     * otherwise.
     */
    public static class BinderImplementation extends ListDataAdapter.Binder.Util.BinderEmpty<AbstractFile> {

        public BinderImplementation(Activity activity) {
            super(activity);
        }

        @Override
        public View bind(AbstractFile data, View view, ViewGroup parent) {

            if (null == view) {
                view = activity.getLayoutInflater().inflate(R.layout.intro_page2, parent, false);
            }
            // Type icon and image are reset first; every child lookup runs again on each bind
            // because nothing is cached on the view.
            bind(data, view);
            final View indicationBarOverlay = view.findViewById(com.bezeq.cloud.android.R.id.indication_bar_overlay);
            final View videoPlayOverlay = view.findViewById(com.bezeq.cloud.android.R.id.video_play_bar_overlay);
            // Example: a file whose name maps to a video type, with public links off, shows the
            // video overlay, hides the link overlay and shows the indication bar.
            boolean showVideoPlayOverlay = isShowVideoPlayOverlay(data);
            if (showVideoPlayOverlay) {
                videoPlayOverlay.setVisibility(View.VISIBLE);
            } else {
                videoPlayOverlay.setVisibility(View.GONE);
            }

            final View publicLinkOverlay = view.findViewById(com.bezeq.cloud.android.R.id.public_link_bar_overlay);
            boolean showPublicLinkOverlay = isShowPublicLinkOverlay(data);
            if (showPublicLinkOverlay) {
                publicLinkOverlay.setVisibility(View.VISIBLE);
            } else {
                publicLinkOverlay.setVisibility(View.GONE);
            }

            // The bar behind the overlays shows when at least one overlay is visible and hides
            // when neither is.
            if (showVideoPlayOverlay || showPublicLinkOverlay) {
                indicationBarOverlay.setVisibility(View.VISIBLE);
            } else {
                indicationBarOverlay.setVisibility(View.GONE);
            }

            return view;


        }

        private void bind(AbstractFile data, View v) {

            {
                ImageView imageView = (ImageView) v.findViewById(com.bezeq.cloud.android.R.id.type_indication);
                imageView.setVisibility(View.GONE);
            }

            {
                ImageViewAsyncNew imageView = (ImageViewAsyncNew) v.findViewById(com.bezeq.cloud.android.R.id.list_item_image);
                ImageViewAsyncNew.Helper<?> existingHelper = imageView.getHelper();
                ImageViewAsyncRemoteHelper helper = new ImageViewAsyncRemoteHelper(data);
                // If the new helper equals the one already on the view, the image is left alone;
                // otherwise the default drawable is shown and the new helper set.
                if (!helper.equals(existingHelper)) {
                    imageView.setImageResource(R.drawable.grid_item_default);
                    imageView.setData(helper);
                }
            }
        }

		private boolean isShowVideoPlayOverlay(AbstractFile data) {
			// Only the file name is consulted, not the file's content.
			MimeType mt = MimeType.getMimeTypeFromFilename(data.getName());
			return mt.isVideo();
		}

        private boolean isShowPublicLinkOverlay(AbstractFile data) {
            return data.isPublicLinkEnabled();
        }
    }
}
