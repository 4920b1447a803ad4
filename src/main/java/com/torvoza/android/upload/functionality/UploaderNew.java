/*
 * Creates a file in a cloud destination and uploads a local file's contents to it, as two tasks
 * run in order. The create task checks free space, creates the file and, on a name clash with
 * different content, retries under numbered names. The upload task reads the file the create task
 * produced and transfers the data only when the sizes differ. Unlike Uploader, it works from a
 * plain File and a destination entity, not from queued upload data.
 */
package com.torvoza.android.upload.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.fenvilix.torvoza.api.upload.UploadProgress;
import com.torvoza.android.util.ExifInterface;

import info.fastpace.utils.CancelableCollection;
import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observable;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Creates a file on the cloud and uploads the contents to it.
 */
public class UploaderNew extends CancelableCollection {

    public final static Observable<AbstractFile> UPLOAD_OBSERVABLE = new Observable<AbstractFile>();

    private final File source;
    private final Entity destination;
    private AbstractFile abstractFile;

    public UploaderNew(final File source, final Entity dest){
        this.source = source;
        this.destination = dest;

        // Throws if the destination does not support uploading or lacks space, which fails this
        // step and so the whole collection.
        CancelableTask createFile = new CancelableTask() {
            @Override
            protected void runImpl() throws Exception {
                final UploadFeature upload = UploadFeature.Util.validateSupport(dest);

                final long freeSpace = upload.getFreeSpace();
                // Requires more than twice the file size free: a 60 MB file with 100 MB free needs
                // 120 MB, so it fails.
                if (source.length() * 2 > freeSpace){
                    throw new StorageFullException();
                }     else {
                String fullFileName = source.getName();
                abstractFile = upload.createFile(source, fullFileName, ExifInterface.getCreationTime(source));
                if(!isCanceled()) {
                    int iter = 0;
                    // Keeps renaming only while the returned file is non-empty, its size differs
                    // from the source and its modification time differs from the source's,
                    // stopping early on cancel.
                    while (abstractFile.getSize() != 0
                            && abstractFile.getSize() != source.length()
                            && source.lastModified() != abstractFile.getModificationTime()
                            && !isCanceled()) {
                        String fileNameNoExt = FilenameUtils.getBaseName(source.getName());
                        String extension = FilenameUtils.getExtension(source.getName());
                        iter++;
                        // Example: photo.jpg becomes photo_1.jpg, then photo_2.jpg; a name with no
                        // extension gets only the numeric suffix.
                        fullFileName = fileNameNoExt + "_" + iter;
                        if (!extension.isEmpty()) {
                            fullFileName += "." + extension;
                        }
                        abstractFile = upload.createFile(source, fullFileName,
                                ExifInterface.getCreationTime(source));
                    }
                }
            }
            }
        };

        CancelableTask uploadOriginal = new CancelableCollection() {
            @Override
            protected void preRun() {
                // Equal sizes count as already uploaded, so no transfer task is added; this runs
                // in preRun because abstractFile is only set by the create task.
                if(abstractFile.getSize() != source.length()) {
                    final MimeType type = MimeType.getMimeTypeFromFilename(source.getName());
                    CancelableTask task = new UploadProgress(abstractFile.getApiURL(),
                            source, abstractFile, type.getMimetype(), null, false);
                    add(task, 100);
                }
            }
        };

        add(createFile, 1);
        add(uploadOriginal, 100);
    }

    public Entity getDestination() {
        return destination;
    }

    public AbstractFile getAbstractFile() {
        return abstractFile;
    }

    public File getSource() {
        return source;
    }

}
