/*
 * Accepts only directories, both in a Swing file chooser and as a filename filter.
 */
package com.calbetra.files;

import java.io.File;

/**
 * File filter that accepts only directories.
 */
public class DirectoryFileFilter extends BaseFileFilter {
    private String description;


    public DirectoryFileFilter(String description) {
        this.description = description;
    }


    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }


    @Override
    public String getDescription() {
        return description;
    }


    /**
     * Directories need no suffix, so names pass through unchanged.
     */
    @Override
    public String transformName(String filename) {
        return filename;
    }
}
