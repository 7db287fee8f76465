/*
 * Copies data between streams or files and reports the result as a boolean instead of throwing.
 * The File overload opens both files and passes the streams to the stream overload, which copies
 * in chunks and closes them. Callers give up ownership of any streams they pass in.
 */
package com.caltetix.vr.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    /**
     * Copies srcStream to desStream in 1 KB chunks and closes both streams once the copy ends.
     * Returns false if either stream is null or any IOException occurs. On an IOException both
     * streams are closed as well.
     */
    public static boolean copy(final InputStream srcStream, final OutputStream desStream) {
        if (srcStream != null && desStream != null) {
            try {
                byte[] buff = new byte[1024];
                int len = -1;
                // read returns -1 only at end of stream, and len may be under 1024, so only the
                // first len bytes of buff are written.
                while ((len = srcStream.read(buff)) != -1) {
                    desStream.write(buff, 0, len);
                    desStream.flush();
                }
                desStream.close();
                srcStream.close();
                return true;
            } catch (IOException e) {
                try {
                    desStream.close();
                    srcStream.close();
                } catch (IOException ignored) {
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * srcFile must exist, and FileOutputStream creates or truncates desFile. If desFile cannot be
     * opened, the source stream opened just before is closed here and false is returned. On
     * success the stream overload closes both streams.
     */
    public static boolean copy(File srcFile, File desFile) {
        if (srcFile != null && desFile != null && srcFile.exists()) {
            FileInputStream srcStream = null;
            try {
                srcStream = new FileInputStream(srcFile);
                return copy(srcStream, new FileOutputStream(desFile));
            } catch (FileNotFoundException e) {
                try {
                    if (srcStream != null) srcStream.close();
                } catch (IOException ignored) {
                }
                return false;
            }
        } else {
            return false;
        }
    }

}
