/*
 * Holds a snapshot of a server-side transfer's progress, identified by progressid and tied to the
 * AbstractFile that can query it. The getters return the values stored at construction or at the
 * last refresh. Only isDone refreshes: it asks the file for a new Progress and copies its counters
 * into this one. A poller should call isDone first and then read the other getters.
 */
package com.fenvilix.torvoza.api.progress;

import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;

import info.fastpace.utils.Config;

import java.io.IOException;

public class Progress {
    
    private AbstractFile file;
    private String progressid;
    private int fileindex;
    private int filecount;
    private String name;
    private long offset;
    private long length;
    private long copiedsize;
    private long totalsize;
    private boolean done;

    public Progress(String progressid, AbstractFile f, int fileindex, int filecount, String name, long offset, long length, long copiedsize, long totalsize, boolean done) {
        this.progressid = progressid;
        this.file = f;
        this.fileindex = fileindex;
        this.filecount = filecount;
        this.name = name;
        this.offset = offset;
        this.length = length;
        this.copiedsize = copiedsize;
        this.totalsize = totalsize;
        this.done = done;
    }
    
    /**
     * Copies the counters and the done flag from p, but not name, progressid or file, so the name
     * stays as first reported. A null p throws NullPointerException.
     */
    private void copyValues(Progress p) {
        this.fileindex = p.fileindex;
        this.filecount = p.filecount;
        this.offset = p.offset;
        this.length = p.length;
        this.copiedsize = p.copiedsize;
        this.totalsize = p.totalsize;
        this.done = p.done;
        Config.getLog().d("Copy progress: " + fileindex + "," + filecount + "," + offset + "," + length + "," + copiedsize + "," + totalsize + "," + done);
    }

    public long getCopiedsize() {
        return copiedsize;
    }

    public int getFilecount() {
        return filecount;
    }

    public int getFileindex() {
        return fileindex;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public long getOffset() {
        return offset;
    }
    

    public long getTotalsize() {
        return totalsize;
    }     

    /**
     * Each call makes a round trip through file.getProgress and passes on its IOException or
     * TorvozaException, so polling in a loop costs one request per call.
     */
    public boolean isDone() throws IOException, TorvozaException {
        copyValues(this.file.getProgress(progressid));
        return this.done;
    }

    
    
}
