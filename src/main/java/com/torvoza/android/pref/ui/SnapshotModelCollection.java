/*
 * Lists the snapshot backups stored in the backup snapshot folder as a lazily built, read-only
 * collection of SnapshotModel items shown under the snapshot restore preference. Each call to
 * createFileIterator or createObservableList builds a fresh iterator, and the folder is only
 * looked up when that iterator is first used. Refreshing, sorting and filtering are no-ops, so
 * reading the folder again means asking for a new iterator.
 */
package com.torvoza.android.pref.ui;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.iterator.FileIterator;
import com.torvoza.android.Application;
import com.torvoza.android.upload.functionality.SnapshotBackup;
import com.torvoza.android.util.Log;

import info.fastpace.utils.ObservableList;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.DataList;
import info.fastpace.utils.iterator.LazyInitiatorIterator;
import info.fastpace.utils.iterator.SplitIterator;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The single entity acts as its own id, as getEntityId shows.
 */
class SnapshotModelCollection extends EntitySingleton implements FileAggregator<SnapshotModel>, Refresh {

    private static final long serialVersionUID = 3346272995454095303L;

    @Override
    public String getName() {
        return Application.get().getString(R.string.snapshot_restore_pref);
    }

    @Override
    public com.fenvilix.torvoza.api.entity.Entity.Id getEntityId() {
        // Returning this compiles only because EntitySingleton is itself an Entity.Id.
        return this;
    }

    @Override
    public boolean isRefreshBlocking() {
        return false;
    }

    /**
     * Nothing is cached between iterations, so there is no state to reload here.
     */
    @Override
    public void refresh(Observer<?> observer) {
        //nothing to do here
    }

    @Override
    public void cancel() {
        //nothing to do here
    }

    @Override
    public ObservableList<SnapshotModel> createObservableList() {
        return new DataList<SnapshotModel>(createFileIterator());
    }

    @Override
    public Iterator<SnapshotModel> createFileIterator() {
        // The folder lookup is deferred until the first iteration, so building the iterator does
        // no file-system work.
        return new LazyInitiatorIterator<SnapshotModel>() {
            @Override
            protected Iterator<SnapshotModel> createInnerIterator() {
                final OwnerFile snapshotBackupFolder;
                try {
                    // Any exception from the lookup is logged and the inner iterator becomes null
                    // instead of propagating.
                    snapshotBackupFolder = SnapshotBackup.getBackupSnapshotFolder();
                }
                catch (Exception e) {
                    Log.e("", e);
                    return null;
                }
                // Files are read with SortCriteria.Ascending.MTIME, so snapshots come in
                // modification-time order; the null arguments pass no filter.
                return new SplitIterator<AbstractFile, SnapshotModel>(new FileIterator(snapshotBackupFolder, null, SortCriteria.Ascending.MTIME, null)) {
                    @Override
                    protected java.util.Iterator<SnapshotModel> split(com.fenvilix.torvoza.api.fs.AbstractFile file) {
                        // Each file maps to exactly one SnapshotModel, and the cast means every
                        // entry in the folder must be an OwnerFile or a ClassCastException is
                        // thrown.
                        SnapshotModel entity = new SnapshotModel((OwnerFile)file);
                        return Arrays.asList(entity).iterator();
                    }
                };
            }
        };
    }

    /**
     * Because each new iterator rereads the folder, a new iterable always carries current data.
     */
    @Override
    public boolean isNewIterableRefreshesData() {
        return true;
    }

    @Override
    public void setSortCriteria(SortCriteria sortCrit) {
    }

    /**
     * Matches setSortCriteria and setFilterCriteria doing nothing: the MTIME order above is fixed.
     */
    @Override
    public boolean isSortCriteriaSupported() {
        return false;
    }

    @Override
    public void setFilterCriteria(FilterCriteria filterCriteria) {
    }
}
