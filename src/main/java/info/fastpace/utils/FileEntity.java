package info.fastpace.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;

/**
 * A file request body that counts how much of the file has been written.
 */
public class FileEntity extends org.apache.http.entity.FileEntity {

	private volatile long written;

	/**
	 * @param contentType may be null
	 */
	public FileEntity(File file, String contentType) {
		super(file, (ContentType) null);
		setContentType(contentType);
	}

	/**
	 * @return percent of the file written so far, 0..100
	 */
	public int getProgress() {
		long length = file.length();
		if (length <= 0) return written > 0 ? 100 : 0;
		return (int) Math.min(100, written * 100 / length);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (outstream == null) throw new IllegalArgumentException("Output stream may not be null");
		written = 0;
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[OUTPUT_BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				outstream.write(buffer, 0, n);
				written += n;
			}
			outstream.flush();
		} finally {
			in.close();
		}
	}
}
