/*
 * Fills one list row for a file: its icon, a public-link action icon, a sharee count, the name,
 * and a size-and-date line. ListItemBinder drives these hooks for each row. Each hook sets
 * visibility in both branches because a passed-in row view may still carry a previous file's
 * state.
 */
package com.torvoza.android.files.ui;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.sharing.Album;
import com.fenvilix.torvoza.api.sharing.CollaborateFeature;
import com.fenvilix.torvoza.api.sharing.SendLinkFeature;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.list.ListItemBinder;
import com.torvoza.android.util.ImageViewAsyncNew;
import com.torvoza.android.util.ImageViewAsyncRemoteHelper;
import com.torvoza.android.util.MemSize;

import java.util.Date;

public class FileBinder extends ListItemBinder<AbstractFile> {

	@Override
	public View bind(AbstractFile data, View mainView, ViewGroup parent) {
		return super.bind(data, mainView, parent);
	}

	@Override
	protected void bindMainImage(AbstractFile data, ImageView view) {
		ImageViewAsyncNew imageViewAsync = (ImageViewAsyncNew)view;
		ImageViewAsyncNew.Helper<?> helper = imageViewAsync.getHelper();
		ImageViewAsyncRemoteHelper referenceHelper = new ImageViewAsyncRemoteHelper(data);
		// The async image view keeps its current helper; only when this file's helper differs is
		// the placeholder icon from ImageMatcher set and a new load started, so rebinding the same
		// file does not reset an already loaded image.
		if(!referenceHelper.equals(helper)) {
			view.setImageResource(ImageMatcher.getMatch(data));
			imageViewAsync.setData(referenceHelper);
		}
	}

	@Override
	protected void bindActionImage(AbstractFile data, ImageView view) {
		SendLinkFeature sendLinkFeature = SendLinkFeature.Util.getFeature(data);
		// The action icon shows only when the file has a send-link feature with its public link
		// enabled; otherwise it is removed from the layout.
		if((sendLinkFeature == null) || !sendLinkFeature.isPublicLinkEnabled()) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setImageResource(R.drawable.list_item_action_user_remove);
		}
	}

	@Override
	protected void bindAction2(AbstractFile data, View view) {
		CollaborateFeature collaborateFeature = CollaborateFeature.Util.getFeature(data);
		// The sharee count shows only when the file has a collaborate feature with a non-null
		// album; the early return skips the final GONE.
		if(collaborateFeature != null) {
			Album album = collaborateFeature.getAlbum();
			if(album != null) {
				view.setVisibility(View.VISIBLE);
				TextView numberOfSharees = (TextView) view.findViewById(com.bezeq.cloud.android.R.id.number_of_sharees);
				numberOfSharees.setText(Integer.toString(album.getNsharees()));
				return;
			}
		}
		view.setVisibility(View.GONE);
	}

	@Override
	protected void bindPrimaryText(AbstractFile data, TextView view) {
		view.setText(data.getName());
	}

	@Override
	protected void bindSecondaryText(AbstractFile data, TextView view) {
		Date date = new Date(data.getModificationTime());
		String dateString = (String) DateFormat.getDateFormat(Application.get()).format(date);
		String size = "";
		// Size is prepended only for non-directories: a 2048-byte file shows its size converted to
		// the largest readable unit, then " - ", then the date, while a folder shows just the
		// date.
		if(!data.isDirectory(true)) {
			MemSize unformatted = MemSize.Unit.B.create(data.getSize());
			MemSize formatted = unformatted.convertToHighestHumanReadableForm();
			size = formatted.toString() + " - ";
		}
		view.setText(size + dateString);
	}
}
