/*
 * Edits who an entity is shared with. A ShareDialog opens with an empty list, and when the entity
 * already has an album, its current sharees are loaded into the dialog's list in the background.
 * On confirm, the inner dialog picks the progress and result messages, then either shares the
 * entity, saves the album's share list or skips the call. The outer onResult then dismisses the
 * progress dialog. A users-limit failure shows a dialog with clickable links instead of the
 * generic toast.
 */
package com.torvoza.android.sharing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.UsersLimitReachedException;
import com.fenvilix.torvoza.api.sharing.Album;
import com.fenvilix.torvoza.api.sharing.CollaborateFeature;
import com.fenvilix.torvoza.api.sharing.Sharee;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.util.AsyncAction;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SaveShareAction extends AsyncAction<Boolean> {

    private ShareDialog shareDialog;
    private Entity entity;
    private CollaborateFeature collaborateFeature;

    public SaveShareAction(ActivityBase0 context, Entity entity) {
        // The initial data has an empty sharee list and message and uses the entity's name as the
        // dialog title. Existing sharees arrive later through bindAsync.
        this.shareDialog = new ShareDialog(context, new ShareData(new ArrayList<Sharee>(), "", entity.getName()));
        this.entity = entity;
        this.collaborateFeature = CollaborateFeature.Util.validateSupport(this.entity);

    }

    private static void showLimitReachedMessage(Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setNeutralButton(R.id.terms_textview, null);
        alert.setMessage(Html.fromHtml(activity.getText(com.bezeq.cloud.android.R.string.user_limit_reached).toString()));

        AlertDialog dialog = alert.create();
        dialog.show();

        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void run() {
        // shareDialog.run must come first, because it creates the adapter that bindAsync fills.
        // Before that, getEmailListViewAdapter returns null.
        shareDialog.run();
        bindAsync();
    }

    @Override
    protected void onResult(Boolean r) {
        // Closes the progress dialog that the inner ShareDialog.onResult opened.
        DialogUtils.dismissProgressDialog();
    }

    private void bindAsync() {
        final Album album = collaborateFeature.getAlbum();
        // Without an album there is no share list to load, and no progress dialog is shown.
        if (null == album)
            return;

        DialogUtils.showProgressDialog(shareDialog.getActivity(), R.id.gallery);

        new AsyncTask<Object, Object, List<Sharee>>() {

            @Override
            protected List<Sharee> doInBackground(Object... params) {
                List<Sharee> s = null;
                try {
                    List<Sharee> s2 = album.listAlbumShares();
                    s = new ArrayList<Sharee>();
                    for (Sharee oldS : s2) {
                        // Each sharee is rebuilt from its email and permission, so the dialog's
                        // list holds new objects rather than the ones the album returned.
                        s.add(new Sharee(oldS.getEmail(), oldS.getPerm()));
                    }

                } catch (Exception e) {
                    Log.e("listAlbumShares failed", e);
                }
                // s stays null on failure, and onPostExecute turns that into an error toast.
                return s;
            }

            @Override
            protected void onPostExecute(List<Sharee> sharees) {
                DialogUtils.dismissProgressDialog();
                if (null == sharees) {
                    DialogUtils.showToast(shareDialog.getActivity(), R.id.slidingmenumain);
                } else {
                    shareDialog.getEmailListViewAdapter().getItems().addAll(sharees);
                }

            }

        }.execute();

    }

    private class ShareDialog extends com.torvoza.android.sharing.ui.ShareDialog {

        public ShareDialog(ActivityBase0 activity, ShareData initialData) {
            super(activity, initialData);
        }

        @Override
        protected void onResult(final ShareData shareData) {

            final int progressMessageId;
            // An AtomicInteger lets the background task change the result message from inside the
            // anonymous class, where captured locals must be final.
            final AtomicInteger resultMessageId;
            if (shareData.getSharees().isEmpty()) {
                progressMessageId = R.id.play;
                resultMessageId = new AtomicInteger(R.id.next);
            } else {
                progressMessageId = R.id.email_list_view;
                resultMessageId = new AtomicInteger(R.id.add_email);
            }
            DialogUtils.showProgressDialog(getActivity(), progressMessageId);

            new AsyncTask<Object, Object, Boolean>() {
                private boolean limitReached = false;

                @Override
                protected Boolean doInBackground(Object... params) {
                    final Album album = collaborateFeature.getAlbum();
                    try {
                        if (album == null) {
                            // Example: with no album and no sharees, nothing is sent. The task
                            // still returns true, and the toast uses R.id.textView instead of
                            // R.id.next.
                            if (shareData.getSharees().isEmpty()) {
                                resultMessageId.set(R.id.textView);
                            } else {
                                collaborateFeature.share(shareData.getSharees(), shareData.getMessage());
                            }
                        } else {
                            // An existing album gets the whole list saved, even when that list is
                            // empty.
                            album.saveShare(shareData.getSharees(), shareData.getMessage());
                        }
                    } catch (UsersLimitReachedException e) {
                        Log.i("Users limit reached", e);
                        // This flag makes onPostExecute show the limit dialog instead of the
                        // generic failure toast.
                        limitReached = true;
                        return false;
                    } catch (Exception e) {
                        Log.e("", e);
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        DialogUtils.showToast(shareDialog.getActivity(), resultMessageId.get());

                        // Save session
                        TorvozaAPI session = SessionProvider.getSession();
                        DbHelper.saveSession(session);

                    } else {
                        if (limitReached) {
                            showLimitReachedMessage(getActivity());
                        } else {
                            DialogUtils.showToast(shareDialog.getActivity(), R.id.email);
                        }
                    }
                    // Runs after either outcome, so the progress dialog is dismissed in both
                    // cases.
                    SaveShareAction.this.onResult(result);
                }
            }.execute();
        }
    }
}
