package com.calbetra.files;

import com.calbetra.adapter.AdapterBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extract the contents of a zip archive read from an InputStream
 * into a target directory.
 */
public final class ZipStreamExtractor implements AdapterBase {

    private ZipInputStream zipStream;
    private File targetDir;

    // the allocation size for the copy buffer
    static final int BUFFER_SIZE = 1024;

    /**
     * Create a new ZIPExtractor to extract a zip archive into a target
     * directory
     *
     * @param inputStream an InputStream to extract from
     * @param targetDir   the directory that zip entries will be extracted into
     */
    public ZipStreamExtractor(InputStream inputStream, File targetDir) {
        this.zipStream = null;
        try {
            // On failure zipStream stays null, and extractAll then returns without reading.
            zipStream = new ZipInputStream(inputStream);
        } catch (Exception e) {
            getLogger().error("ZIPExtractor: error creating ZIP input stream", e);
        }
        this.targetDir = targetDir;
    }

    /**
     * Extract all entries from the .zip file into
     * the target directory.
     *
     * @throws java.io.IOException if an I/O error occurs
     */
    public void extractAll()
            throws IOException {
        if (zipStream == null) {
            return;
        }

        // Entries are handled in stream order. Each getNextEntry also skips any unread data of the
        // previous entry.
        ZipEntry entry = zipStream.getNextEntry();
        while (entry != null) {
            extractEntry(entry);
            entry = zipStream.getNextEntry();
        }
    }

    /**
     * Extract an individual entry to the target directory
     *
     * @throws java.io.IOException if an I/O error occurs
     */
    private void extractEntry(ZipEntry entry)
            throws IOException {
        File entryFile = new File(targetDir, entry.getName());
        // Rejects entries whose names, such as "../x", resolve outside the target directory once
        // canonicalized.
        if (!isInsideTargetDir(entryFile)) {
            throw new IOException("ZIPExtractor: entry is outside of the target directory: " + entry.getName());
        }
        // A directory entry that collides with an existing file, or that cannot be created, is
        // logged and skipped rather than thrown.
        if (entry.isDirectory()) {
            if (entryFile.exists()) {
                if (!entryFile.isDirectory()) {
                    getLogger().error("ZIPExtractor: file exists but is not a directory {}", entryFile);
                }
            } else {
                if (!entryFile.mkdirs()) {
                    getLogger().error("ZIPExtractor: could not create directory {}", entryFile);
                }
            }
        } else { // must be a file
            byte[] buffer = new byte[BUFFER_SIZE];
            File parent = entryFile.getParentFile();
            // Parents are created because a file entry can come before its directory entry, or
            // have none.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            OutputStream entryOutputStream = null;
            // if open, it will be closed in the finally
            // block; otherwise the FileNotFoundException propagates up to the
            // caller
            try {
                entryOutputStream = new FileOutputStream(entryFile);

                int nBytes;
                // read returns -1 at the end of the current entry, not the whole stream, so this
                // copies exactly one entry.
                while ((nBytes = zipStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    entryOutputStream.write(buffer, 0, nBytes);
                }
            }
            finally {
                // Only the output file is closed. Closing zipStream here would end extraction of
                // the remaining entries.
                if (entryOutputStream != null) {
                    entryOutputStream.close();
                }
            }
        }
    }

    private boolean isInsideTargetDir(File entryFile) throws IOException {
        // A null targetDir means the working directory, which is also where new File(null, name)
        // resolves.
        String base = (targetDir != null ? targetDir : new File("")).getCanonicalPath();
        String path = entryFile.getCanonicalPath();
        // The separator is appended so that a sibling such as "/data2" does not pass as inside
        // "/data".
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(basePrefix);
    }

    /**
     * Close the zip stream, if open.
     */
    public void close() {
        try {
            if (zipStream != null) {
                // Closing the ZipInputStream also closes the InputStream passed to the
                // constructor.
                zipStream.close();
            }
        } catch (java.io.IOException e) {
            // ignore
        }
        zipStream = null;
    }

    /**
     * Implement finalize() to ensure close() gets called when this object is
     * garbage collected.
     */
    @Override
    protected void finalize()
            throws Throwable {
        this.close();
        super.finalize();
    }
}
