package com.calbetra.files;

import com.calbetra.adapter.AdapterBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Create a ZIP file containing the supplied files and folders.
 */
public final class ZipFileCreator implements AdapterBase {
    public final static int DEFAULT_COMPRESSION = Deflater.DEFAULT_COMPRESSION;
    public final static int NO_COMPRESSION = Deflater.NO_COMPRESSION;
    public final static int BEST_COMPRESSION = Deflater.BEST_COMPRESSION;

    private String zipPath = null;
    private List<File> sourceFiles = null;
    private List<String> entryNames = null;

    // instance'd compression level values must be within the int range of
    // NO_COMPRESSION..BEST_COMPRESSION, else set to default
    private int compressionLevel = DEFAULT_COMPRESSION;

    // the buffer size
    private static final int BUFFER_SIZE = 1024;

    /**
     * Create a new ZipFileCreator, setting default compression level.
     *
     * @param inZipPath   a String specifying the full path of the archive
     *                    to be created
     * @param inFileList  a List containing java.io.File
     *                    objects, representing the files and/or directories
     *                    to be archived
     * @param inEntryList a List containing Strings representing the
     *                    names of the files or directories, as they will
     *                    appear in the zip file. Entries in this List
     *                    correspond to the entries in inFileList
     * @throws java.io.IOException         if the zip file creation fails
     * @throws java.io.FileNotFoundException if one of the
     *                                     elements in inFileList is a file which doesn't exist.
     */
    public ZipFileCreator(String inZipPath, List<File> inFileList, List<String> inEntryList) throws IOException {
        this(inZipPath, inFileList, inEntryList, DEFAULT_COMPRESSION);
    }

    /**
     * Create a new ZipFileCreator, setting compression level.
     *
     * @param inZipPath          a String specifying the full path of the archive
     *                           to be created
     * @param inFileList         a List containing java.io.File
     *                           objects, representing the files and/or directories
     *                           to be archived
     * @param inEntryList        a List containing Strings representing the
     *                           names of the files or directories, as they will
     *                           appear in the zip file. Entries in this List
     *                           correspond to the entries in inFileList
     * @param inCompressionLevel an int representing the compression
     *                           level to be used. The value must be between NO_COMPRESSION
     *                           and BEST_COMPRESSION. If the value is outside these
     *                           bounds it is ignored, and the default
     *                           compression level is used instead.
     * @throws java.io.IOException         if the zip file creation fails
     * @throws java.io.FileNotFoundException if one of the
     *                                     elements in inFileList is a file which doesn't exist.
     */
    public ZipFileCreator(String inZipPath,
                          List<File> inFileList,
                          List<String> inEntryList,
                          int inCompressionLevel) throws IOException {
        // The lists are kept, not copied, and the whole archive is written inside this
        // constructor.
        zipPath = inZipPath;
        sourceFiles = inFileList;
        entryNames = inEntryList;

        // use the compression level if within 0..9, else
        // the default compression level
        if (inCompressionLevel >= NO_COMPRESSION &&
                inCompressionLevel <= BEST_COMPRESSION) {
            compressionLevel = inCompressionLevel;
        } else {
            compressionLevel = DEFAULT_COMPRESSION;
            getLogger().error("provided compressionLevel {} not valid. Using default.", inCompressionLevel);
        }

        // Files and names are paired by index, so a size mismatch writes no archive at all and
        // only logs.
        if (sourceFiles.size() == entryNames.size()) {
            writeZip();
        } else {
            getLogger().error("provided Vectors not of the same size.");
        }
    }

    /**
     * Run a simple demo of this class.
     */
    public static void runDemo(String[] args) {
        // Relative paths resolve against the working directory. Entry names are stored exactly as
        // given, backslashes included.
        List<File> filesToArchive =
                new ArrayList<File>();
        filesToArchive.add(new File("ziptest\\duke.gif"));
        filesToArchive.add(new File("ziptest\\troll.txt"));
        filesToArchive.add(new File("ziptest\\dir1\\terragen.txt"));
        filesToArchive.add(new File("ziptest\\dir2"));
        List<String> zipEntries =
                new ArrayList<String>();
        zipEntries.add("ziptest\\duke.gif");
        zipEntries.add("ziptest\\troll.txt");
        zipEntries.add("ziptest\\dir1\\terragen.txt");
        zipEntries.add("ziptest\\dir2");
        String zipPath = "test.zip";

        // compress the archive using default compression
        try {
            new ZipFileCreator(zipPath, filesToArchive, zipEntries);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Write the zip file.
     */
    private void writeZip() throws IOException {
        // zipPath is created or truncated before any source is checked. A missing source stops the
        // loop, and the entries written so far remain in the closed archive.
        OutputStream fileStream = new FileOutputStream(zipPath);
        ZipOutputStream zipStream = new ZipOutputStream(fileStream);

        try {
            zipStream.setLevel(compressionLevel);
            byte[] data = new byte[BUFFER_SIZE];

            // iterate through the List of files
            for (int filesProcessed = 0; filesProcessed < sourceFiles.size(); filesProcessed++) {
                File entryFile = sourceFiles.get(filesProcessed);
                String entryFileName = entryNames.get(filesProcessed);

                // Checked before putNextEntry, so no empty entry is added for a missing file.
                if (!entryFile.exists()) {
                    throw new FileNotFoundException(entryFile.getPath());
                }

                // Directories get an entry with no data. They read back as directories only if the
                // name ends with '/'.
                zipStream.putNextEntry(new ZipEntry(entryFileName));

                if (!entryFile.isDirectory()) {
                    // the source file is closed however the copy ends
                    try (FileInputStream fileStream2 = new FileInputStream(entryFile)) {
                        int n;
                        while ((n = fileStream2.read(data, 0, BUFFER_SIZE)) != -1) {
                            zipStream.write(data, 0, n);
                        }
                    }
                }

                zipStream.closeEntry();
            }

        } finally {
            // Closing the ZipOutputStream writes the central directory and also closes fileStream.
            // The second close then has no further effect.
            if (zipStream != null) {
                zipStream.close();
            }
            if (fileStream != null) {
                fileStream.close();
            }
        }
    }

}
