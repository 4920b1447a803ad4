/*
 * Loads bitmaps for a remote AbstractFile or a local File through three chained Loader layers: a
 * memory map of soft references, a JPEG file cache in the external cache directory, and a source
 * loader. The source loader decodes the local file or downloads the remote file's preview or
 * thumbnail. Both cache layers key entries by a FileKey of name, length and Type, and each layer's
 * observer stores a successful result once its wrapped loader has been started. Tasks of the
 * memory layer run on the singleton's pool of 20 threads.
 */
package com.torvoza.android.util;

import android.graphics.Bitmap;
import android.util.Pair;

import com.fenvilix.torvoza.api.fs.AbstractFile;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Factory;
import info.fastpace.utils.Loader;
import info.fastpace.utils.Observer;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * Utility class for loading bitmaps for various URL.
 */
public class BitmapLoader {

    public static enum Type {
        /**
         * res is the size limit passed to ImageUtils.loadBitmap for local files. For remote files,
         * PV picks the preview URL and any other value picks the thumbnail URL.
         */
        PV(1024),
        TN(160);
        private final int res;

        private Type(int res) {
            this.res = res;
        }
    }

    private static BitmapLoader INSTANCE;

    private final static Object LOCK = new Object();

    /**
     * Soft references let the collector reclaim bitmaps under memory pressure, and a cleared
     * reference reads as a miss in create().
     */
    private final ConcurrentHashMap<FileKey, SoftReference<Bitmap>> cache = new ConcurrentHashMap<FileKey, SoftReference<Bitmap>>();

    private final ExecutorService threadPoolExecutor;

    public BitmapLoader() {
        threadPoolExecutor = Executors.newFixedThreadPool(20);
    }

    /**
     * Lazily creates the shared instance, using a second check under LOCK so that concurrent first
     * calls build only one.
     */
    public static BitmapLoader get() {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) INSTANCE = new BitmapLoader();
            }
        }
        return INSTANCE;
    }

    public Loader<Bitmap> createLoader(final AbstractFile file, final Type resolution) {
        // Entries are keyed by name, size and resolution, so two files that match in all three
        // share cache entries.
        FileKey fileKey = new FileKey(file.getName(), file.getSize(), resolution);
        BitmapLoaderRemoteFile bitmapLoaderFile = new BitmapLoaderRemoteFile(file, resolution);
        BitmapLoaderFilesystemCache bitmapLoaderFilesystemCache = new BitmapLoaderFilesystemCache(fileKey, bitmapLoaderFile);
        // Hands each memory-layer task to the shared thread pool.
        return new BitmapLoaderMemoryCache(fileKey, bitmapLoaderFilesystemCache, new Executor() {
            @Override
            public void execute(Runnable runnable) {
                threadPoolExecutor.execute(runnable);
            }
        });
    }

    public Loader<Bitmap> createLoader(final File file, final Type resolution) {
        FileKey fileKey = new FileKey(file.getName(), file.length(), resolution);
        BitmapLoaderFile bitmapLoaderFile = new BitmapLoaderFile(file, resolution);
        BitmapLoaderFilesystemCache bitmapLoaderFilesystemCache = new BitmapLoaderFilesystemCache(fileKey, bitmapLoaderFile);
        return new BitmapLoaderMemoryCache(fileKey, bitmapLoaderFilesystemCache, new Executor() {
            @Override
            public void execute(Runnable runnable) {
                threadPoolExecutor.execute(runnable);
            }
        });
    }


    public class BitmapLoaderMemoryCache extends Loader<Bitmap> {

        private FileKey fileKey;

        public BitmapLoaderMemoryCache(final FileKey fileKey, final Loader<Bitmap> loader, Executor executor) {
            super(loader, executor);
            this.fileKey = fileKey;
            addObserver(new Observer<CancelableTask>() {
                @Override
                public void update(CancelableTask args) {
                    // Stores the bitmap only after a successful run in which the wrapped loader
                    // was started.
                    if (isSuccessful() && loader.isStarted())
                        BitmapLoader.this.cache.put(fileKey, new SoftReference<Bitmap>(getResult()));
                }
            });
        }

        @Override
        public Bitmap create() {
            Bitmap bitmap = null;
            SoftReference<Bitmap> softReference = (SoftReference<Bitmap>) BitmapLoader.this.cache.get(fileKey);
            if (softReference != null) {
                bitmap = softReference.get();
            }
            return bitmap;
        }

    }
    
    public static class BitmapLoaderFilesystemCache extends Loader<Bitmap> {

        private FileKey fileKey;

        public BitmapLoaderFilesystemCache(final FileKey fileKey, final Loader<Bitmap> loader) {
            super(loader);
            this.fileKey = fileKey;
            addObserver(new Observer<CancelableTask>() {
                @Override
                public void update(CancelableTask args) {
                    // Failures while saving are logged and not rethrown, so a failed write does
                    // not fail the load.
                    if (isSuccessful() && loader.isStarted()) {
                        File file = null;
                        try {
                            file = getFile(fileKey);
                            if (getResult() != null)
                                ImageUtils.save(getResult(), file);

                        } catch (Exception e) {
                            Log.e("Error saving bitmap to filesystem cache: " + file, e);
                        }
                    }
                }
            });
        }

        @Override
        public Bitmap create() {
            Pair<Bitmap, File> pair = loadFile(fileKey);
            return pair == null ? null : pair.first;
        }

        /**
         * Returns null when there is no cache directory or no cached file. Otherwise it decodes
         * the file with Integer.MAX_VALUE as the limit.
         */
        public static Pair<Bitmap, File> loadFile(FileKey fileKey) {
            Pair<Bitmap, File> pair;
            File file = getFile(fileKey);
            if (file != null && file.exists()) {
                Bitmap bitmap = ImageUtils.loadFromImageFile(file, Integer.MAX_VALUE);
                pair = Pair.create(bitmap, file);
            }else {
                pair = null;
            }
            return pair;
        }

        public static File getFile(FileKey fileKey) {
            // Example: name photo.png, length 2048 and type TN give the file
            // photo.png_2048_TN.jpg.
            return get(fileKey.getName() + "_" + fileKey.getLength() + "_" + fileKey.getType() + ".jpg");
        }

        public static File get(String filename) {
            File externalCacheDir = DeviceUtils.getExternalCacheDir();
            // With no usable external cache directory, this returns null and the file cache is
            // treated as absent.
            if (externalCacheDir != null && externalCacheDir.isDirectory() && externalCacheDir.exists()) {
                return new File(externalCacheDir, filename);
            }
            return null;
        }
    }

    public static class BitmapLoaderFile extends Loader<Bitmap> {

        private final File file;

        private final Type resolution;

        public BitmapLoaderFile(final File file, Type resolution) {
            this.file = file;
            this.resolution = resolution;
        }

        @Override
        public Bitmap create() {
            Bitmap bitmap;
            List<Bitmap> cleanList = new LinkedList<Bitmap>();
            try {
                // A null resolution means Integer.MAX_VALUE as the limit.
                bitmap = ImageUtils.loadBitmap(file, resolution == null ? Integer.MAX_VALUE : resolution.res);
                // crop bitmap if required
                if (bitmap != null && Type.TN.equals(resolution)) {
                    cleanList.add(bitmap);
                    bitmap = ImageUtils.cropToSquare(bitmap);
                    if (bitmap == cleanList.get(0)) {
                        cleanList.remove(0);
                    }
                }
            } catch (Exception e) {
                // TODO better exception handling
                throw new RuntimeException("Error loading bitmap from file: " + file, e);
            } finally {
                for (Bitmap cleanedBitmap : cleanList) {
                    cleanedBitmap.recycle();
                }
            }
            return bitmap;
        }
    }

    public static class BitmapLoaderRemoteFile extends Loader<Bitmap> {

        private final AbstractFile file;

        private Type resolution;

        /**
         * Volatile because the loading thread sets the stream while cancelImpl closes it from
         * another thread.
         */
        private volatile InputStream inputStream;

        public BitmapLoaderRemoteFile(final AbstractFile file, final Type resolution) {
            this.file = file;
            this.resolution = resolution;
        }

        @Override
        public Bitmap create() {
            Bitmap bitmap = ImageUtils.loadFromImageStream(new Factory<InputStream>() {
                @Override
                public InputStream create() {
                    InputStream stream = null;
                    String url;
                    if (resolution == Type.PV) {
                        url = file.getPreviewUrl();
                    } else {
                        url = file.getThumbnailUrl();
                    }
                    if (url != null) {
                        try {
                            URL parsedUrl = new URL(url);
                            URLConnection conn = parsedUrl.openConnection();
                            conn.setUseCaches(true);
                            // The connect and read timeouts are each 10 seconds.
                            conn.setConnectTimeout(10000);
                            conn.setReadTimeout(10000);
                            // Cancellation is checked before connecting and again once the stream
                            // is open. If the load was canceled in between, the stream is closed
                            // and null is returned.
                            if (!isCanceled()) {
                                conn.connect();
                                inputStream = conn.getInputStream();
                                if (isCanceled()) {
                                    IOUtils.closeQuietly(inputStream);
                                } else {
                                    stream = inputStream;
                                }
                            }

                        } catch (Exception e) {
                            // Any connection failure is rethrown unchecked out of the factory.
                            throw new RuntimeException(e);
                        }

                    }
                    return stream;
                }
            }, Integer.MAX_VALUE);
            return bitmap;
        }

        @Override
        protected void cancelImpl() {
            super.cancelImpl();
            // The current stream is closed on a new thread, so cancelImpl returns without waiting
            // for the close.
            info.fastpace.utils.Thread.runInNewThread(new Runnable() {
                public void run() {
                    try {
                        IOUtils.closeQuietly(inputStream);
                    } catch (Exception e) {
                        Log.w("", e);
                    }
                }
            });
        }
    }
    
}
