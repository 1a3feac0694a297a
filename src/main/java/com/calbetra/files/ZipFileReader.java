package com.calbetra.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Get the list of entries from a ZIP file and extract them.
 */
public final class ZipFileReader {

    private String zipPath = null;
    private String prefix = null;
    // the buffer size
    private static final int BUFFER_SIZE = 1024;

    /**
     * Create a new ZipFileReader
     *
     * @param path a String specifying the full path of the archive
     *             to be read
     */
    public ZipFileReader(String path) {
        this(path, null);
    }

    /**
     * Create a new ZipFileReader
     *
     * @param path   a String specifying the full path of the archive
     *               to be read
     * @param prefix an optional path to a directory where to extract
     */
    public ZipFileReader(String path, String prefix) {
        zipPath = path;
        this.prefix = prefix;
        // The trailing separator lets the prefix be joined to entry names by plain concatenation.
        // On Unix, "old" becomes "old/".
        if (this.prefix != null && !this.prefix.endsWith(File.separator)) {
            this.prefix = this.prefix + File.separator;
        }
    }

    /**
     * List all the entries in a zip file
     *
     * @return a <CODE>List</CODE> of <CODE>String</CODE> objects. Each
     *         element in the list is an entry in the zip file.
     * @throws java.io.IOException in case the specified archive wasn't found
     */
    public List<String> listEntries() throws IOException {
        // The archive is opened afresh on each call, and names come back in the archive's own
        // order.
        ZipFile zipFile = new ZipFile(zipPath);
        Enumeration zipEntries = zipFile.entries();
        List<String> elements = new ArrayList<String>();
        while (zipEntries.hasMoreElements()) {
            elements.add(((ZipEntry) zipEntries.nextElement()).getName());
        }
        zipFile.close();
        return elements;
    }

    /**
     * Run a simple demo of this class.
     */
    public static void runDemo(String[] args) {
        try {
            ZipFileReader zr = new ZipFileReader("test.zip", "old");
            List<String> li = zr.listEntries();
            for (String e : li) {
                System.out.println(e);
            }
            zr.extractAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * extract all entries in a zip file into default path
     */
    public void extractAll() throws IOException {
        // The archive is opened once for the listing and once more for every entry.
        List<String> li = listEntries();
        for (String zipName : li) {
            extractEntry(zipName);
        }
    }

    /**
     * extract a file entry
     */
    public void extractEntry(String zipName) throws IOException {
        // zip entries are looked up by their name inside the archive
        String entryName = zipName;
        // Zip entry names always use '/', so they are converted for the local file system.
        // entryName keeps the original for getEntry.
        if (File.separatorChar != '/') {
            zipName = zipName.replace('/', File.separatorChar);
        }
        String fileName = ((prefix != null) ? prefix : "") + zipName;

        File f = new File(fileName);
        // Rejects names such as "../x" that resolve outside the prefix directory, or outside the
        // working directory when there is no prefix.
        if (!isInsideBaseDir(f)) {
            throw new IOException("zip entry is outside of the extraction directory: " + entryName);
        }
        // A missing path ending in a separator is a directory entry. An existing directory is
        // skipped, while an existing file is overwritten.
        if (!f.exists()) {
            if (fileName.endsWith(File.separator)) {
                // its a dir
                f.mkdirs();
                return;
            }
        } else {
            if (f.isDirectory()) {
                return;
            }
        }

        ZipFile zipFile = new ZipFile(zipPath);
        ZipEntry zipEntry = zipFile.getEntry(entryName);

        InputStream zipEntryStream;
        OutputStream fileStream;
        byte[] data = new byte[BUFFER_SIZE];

        // Parents are created because a file entry can come before its directory entry, or have
        // none.
        if (zipEntry != null) {
            // create directories if needed.
            String lp = f.getParent();
            // lp could be null if the entry is a Top Level file with no prefix
            if (lp != null) {
                f = new File(lp);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        }

        // extract the entry
        zipEntryStream = zipFile.getInputStream(zipEntry);
        fileStream = null;
        // the output file, the entry stream and the archive are closed however the copy ends
        try {
            // fileName is used rather than f, since f may now point at the parent directory.
            fileStream = new FileOutputStream(fileName);
            int n;
            while ((n = zipEntryStream.read(data, 0, BUFFER_SIZE)) != -1) {
                fileStream.write(data, 0, n);
            }
        } finally {
            if (fileStream != null) {
                fileStream.close();
            }
            zipEntryStream.close();
            zipFile.close();
        }
    }

    private boolean isInsideBaseDir(File file) throws IOException {
        // With no prefix, entries are checked against the working directory.
        String base = new File((prefix != null) ? prefix : "").getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "old2" does not pass as inside
        // "old".
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(basePrefix);
    }
}
