/*
 * Accepts directories and files whose lower-cased, trimmed name ends with a stored extension;
 * transformName adds the first extension if missing.
 */
package com.calbetra.files;

import com.calbetra.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File filter with a description that accepts directories and files whose
 * names end with one of a list of allowed extensions.
 */
public class ExtensionFileFilter extends BaseFileFilter {
    private List<String> extensions;
    private String description;


    public ExtensionFileFilter(String description, String[] extension) {
        this.description = description;
        extensions = new ArrayList<String>(extension.length);
        for (int i = 0; i < extension.length; i++) {
            extensions.add(extension[i]);
        }
    }

    /**
     * The caller's list is kept by reference, so later changes to it change what this filter
     * accepts.
     */
    public ExtensionFileFilter(String description, List<String> extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        // Only the file name is lower-cased, so "Report.TXT " becomes "report.txt", matching
        // ".txt" but never ".TXT".
        String s = file.getName().toLowerCase().trim();
        for (String e : extensions) {
            if (s.endsWith(e)) {
                return true;
            }

        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String transformName(String filename) {
        String result = filename;
        // With an empty list the name is returned unchanged.
        if (extensions.size() > 0) {
            result = StringUtils.ensureSuffixIgnoreCase(result, extensions.get(0));
        }
        return result;
    }
}
