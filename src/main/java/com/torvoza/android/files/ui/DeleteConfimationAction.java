/*
 * Wraps a DeleteAction built from the given entities and context, and on run shows a confirmation
 * dialog for it. The title and message depend on how many entities are selected, and only the
 * positive button hands the DeleteAction to a new thread, so nothing is deleted if the dialog is
 * dismissed or the negative button is pressed.
 */
package com.torvoza.android.files.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.Application;

import java.util.List;

public class DeleteConfimationAction implements Runnable {
	private DeleteAction	deleteAction;

	public DeleteConfimationAction(List<? extends Entity> entities, Context context) {
		deleteAction = new DeleteAction(entities, context);
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(deleteAction.getContext());
		// Reading the first entity requires the list to hold at least one item; with exactly one
		// entity its name becomes the title.
		String title = deleteAction.getEntities().get(0).getName();
		int message = R.string.delete_confirmation_message;
		// With three entities, for example, the title becomes the multiple-files string formatted
		// with 3 and the plural message replaces the single one.
		if (deleteAction.getEntities().size() > 1) {
			title = Application.get().getString(R.string.multiple_files_selected, deleteAction.getEntities().size());
			message = R.string.delete_confirmation_message_multi;
		}
		builder.setTitle(title);
		builder.setMessage(Application.get().getText(message));
		builder.setIcon(com.torvoza.android.R.drawable.empty_favorites);
		builder.setNegativeButton(Application.get().getText(com.torvoza.android.R.id.list_item), null);
		builder.setPositiveButton(Application.get().getText(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				info.fastpace.utils.Thread.runInNewThread(deleteAction);
			};
		});
		builder.show();
	}

	public DeleteAction getDeleteAction() {
		return this.deleteAction;
	}
}
