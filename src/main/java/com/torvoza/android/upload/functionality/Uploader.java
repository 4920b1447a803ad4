/*
 * Uploads one queued item as two steps run in order: a task that creates or finds the cloud file,
 * then an upload of the file's contents. The second step reads the file and the already-uploaded
 * flag that the first step sets, so it depends on the first having run. When the whole collection
 * succeeds, the resulting cloud file is broadcast on a static observable shared by all instances.
 */
package com.torvoza.android.upload.functionality;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.upload.UploadProgress;
import com.torvoza.android.upload.UploadData;

import info.fastpace.utils.CancelableCollection;
import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observable;
import info.fastpace.utils.Observer;

public class Uploader extends CancelableCollection {

    /**
     * Static, so one observer receives the files finished by every Uploader.
     */
    public final static Observable<AbstractFile> UPLOAD_OBSERVABLE = new Observable<AbstractFile>();

    private final UploadData uploadData;
    protected AbstractFile abstractFile;
    protected TorvozaAPI session;
    private Entity entity;
    protected long now;

    /**
     * Set by the create step when the cloud file's size already matches the local source, which
     * makes the upload step add no transfer.
     */
    private boolean isOriginalUploaded = false;

    public Uploader(final UploadData uploadData, TorvozaAPI session) {
        this.uploadData = uploadData;
        this.session = session;
        now = System.currentTimeMillis();

        final CancelableTask createFileTask = new CreateFileTask(uploadData) {
            @Override
            protected void runImpl() throws Exception {
                super.runImpl();
                Uploader.this.entity = getEntity();
                Uploader.this.abstractFile = getAbstractFile();
                // Stores the cloud id on the upload data so later code can link the queue item to
                // the created file.
                uploadData.setFileId(Uploader.this.abstractFile.getId());

                // now we're able to compare uploaded size with source size
                // We don't have to upload the original file if it exists already on the
                // cloud
                if(Uploader.this.abstractFile.getSize() == uploadData.getSrc().length()){
                    Uploader.this.isOriginalUploaded = true;
                }
            }
        };

        final CancelableTask uploadOriginal = createUploadOriginalTask();

        add(createFileTask, 1);
        add(uploadOriginal, 100);

        addObserver(new Observer<CancelableTask>() {
            @Override
            public void update(CancelableTask me) {
                // Observers may run on any state change, so the file is published only when the
                // whole collection has succeeded.
                if (isSuccessful()) {
                    UPLOAD_OBSERVABLE.notifyObservers(abstractFile);
                }
            }
        });
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * The transfer is created in preRun, not in the constructor, because abstractFile and
     * isOriginalUploaded exist only after the create step has run.
     */
    private CancelableTask createUploadOriginalTask() {
        return new CancelableCollection() {
            @Override
            protected void preRun() {
                if (!isOriginalUploaded) {
                    MimeType type = MimeType
                            .getMimeTypeFromFilename(uploadData.getSrc()
                                    .getName());
                    CancelableTask uploadOriginal = new UploadProgress(abstractFile.getApiURL(),
                            uploadData.getSrc(), abstractFile, type.getMimetype(),
                            null, false);
                    add(uploadOriginal, 100);
                }

            }
        };
    }

    public UploadData getData() {
        return uploadData;
    }

    public AbstractFile getAbstractFile() {
        return abstractFile;
    }

}
