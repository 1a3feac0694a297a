package com.calbetra.files;

import com.calbetra.adapter.AdapterBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extract the contents of a zip file represented by a java.util.zip.ZipFile
 * into a target directory.
 */
public final class ZipFileExtractor implements AdapterBase {

    private ZipFile zipFile;
    private File targetDir;

    // the allocation size for the copy buffer
    static final int BUFFER_SIZE = 1024;

    /**
     * Create a new ZIPExtractor to extract a zip archive into a target
     * directory
     *
     * @param file      the zip file being extracted
     * @param targetDir the directory that zip entries will be extracted into
     */
    public ZipFileExtractor(File file, File targetDir) {
        this.zipFile = null;
        try {
            zipFile = new ZipFile(file);
        } catch (Exception e) {
            // The failure is logged here. zipFile stays null, and extractAll then throws.
            getLogger().error("ZIPExtractor: error opening ZIP file {}", file, e);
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
        if (zipFile == null) {
            throw new IOException("ZIPExtractor: no open ZIP file to extract");
        }
        Enumeration enumes = zipFile.entries();
        while (enumes.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) enumes.nextElement();
            extractEntry(entry);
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
            // Parents are created here because a file entry can come before its directory entry,
            // or have none.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream zipInputStream = null;
            OutputStream entryOutputStream = null;
            // the streams that were opened are closed in the finally
            // block; an exception from opening them propagates up to the
            // caller
            try {
                zipInputStream = zipFile.getInputStream(entry);
                entryOutputStream = new FileOutputStream(entryFile);

                int nBytes;
                while ((nBytes = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    entryOutputStream.write(buffer, 0, nBytes);
                }
            }
            finally {
                // Every stream that was opened is closed, whether the copy finished or threw.
                if (entryOutputStream != null) {
                    entryOutputStream.close();
                }
                if (zipInputStream != null) {
                    zipInputStream.close();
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
        // "/data". A root path already ends with one.
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(basePrefix);
    }

    /**
     * Close the zip file, if open.
     */
    public void close() {
        try {
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (java.io.IOException e) {
            // ignore
        }
        // Clearing the field makes close idempotent, and makes a later extractAll throw.
        zipFile = null;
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
