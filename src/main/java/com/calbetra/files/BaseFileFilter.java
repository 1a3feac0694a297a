package com.calbetra.files;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Base class for file filters that act as both FileChooser and filename
 * filters.
 */
public abstract class BaseFileFilter extends FileFilter
        implements FilenameFilter {


    /**
     * Final, so the Swing chooser and java.io listings both go through the single accept(File)
     * that subclasses define.
     */
    @Override
    public final boolean accept(File dir, String name) {
        return accept(new File(dir, name));
    }


    /**
     * Adjusts a file name so that it fits this filter.
     */
    public abstract String transformName(String name);
}
