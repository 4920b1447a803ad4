package com.torvoza.android.upload.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.util.ExifInterface;

import info.fastpace.utils.CancelableTask;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Creates, or finds, the cloud file for an UploadData in its target entity. No content is sent:
 * a file of size 0 was created here and still needs its contents.
 */
public class CreateFileTask extends CancelableTask {

    private final UploadData uploadData;
    private Entity entity;
    private AbstractFile abstractFile;

    public CreateFileTask(UploadData uploadData) {
        this.uploadData = uploadData;
    }

    /**
     * Requires free space of at least twice the source size, as UploaderNew does.
     */
    @Override
    protected void runImpl() throws Exception {
        final UploadFeature upload = getUploadFeature();
        if (uploadData.getSrc().length() * 2 > upload.getFreeSpace()) {
            throw new StorageFullException();
        }
        abstractFile = createFile(upload);
    }

    /**
     * Runs synchronously in the calling thread, without the free space check.
     */
    public AbstractFile createFile() throws Exception {
        abstractFile = createFile(getUploadFeature());
        return abstractFile;
    }

    /**
     * The destination is gone when its id builds no entity, or one that takes no uploads.
     */
    private UploadFeature getUploadFeature() throws Exception {
        entity = uploadData.getEntityId().buildEntity();
        final UploadFeature upload = UploadFeature.Util.getFeature(entity);
        if (upload == null) {
            throw new EntityNotFoundException();
        }
        return upload;
    }

    /**
     * createFile returns the existing file when the name is taken. A file of another size and
     * time that is not empty belongs to another source, so the name gets a suffix: photo.jpg,
     * then photo_1.jpg, photo_2.jpg.
     */
    private AbstractFile createFile(UploadFeature upload) throws Exception {
        final File source = uploadData.getSrc();
        final long creationTime = ExifInterface.getCreationTime(source);
        String fullFileName = source.getName();
        AbstractFile file = upload.createFile(source, fullFileName, creationTime);
        int iter = 0;
        while (file.getSize() != 0
                && file.getSize() != source.length()
                && source.lastModified() != file.getModificationTime()
                && !isCanceled()) {
            String extension = FilenameUtils.getExtension(source.getName());
            iter++;
            fullFileName = FilenameUtils.getBaseName(source.getName()) + "_" + iter;
            if (!extension.isEmpty()) {
                fullFileName += "." + extension;
            }
            file = upload.createFile(source, fullFileName, creationTime);
        }
        return file;
    }

    public Entity getEntity() {
        return entity;
    }

    public AbstractFile getAbstractFile() {
        return abstractFile;
    }
}
