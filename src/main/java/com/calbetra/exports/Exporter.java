/*
 * Contract for document exporters. It ties the two-step setup of IInitializable and Configuration
 * to two ways of producing output: written to a stream, or returned as barcode bytes. ExportMap
 * implements both on one shared write routine.
 */
package com.calbetra.exports;

import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.data.Document;
import com.calbetra.exports.pdf417.Pdf417Options;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the data of a document in an external format. An exporter is read from its rules file
 * (initialize), then built against the version (buildDependencies), and then used for any number
 * of exports.
 */
public interface Exporter extends IInitializable, Configuration
{
    /**
     * Runs first, right after the rules file is read; buildDependencies and the exports rely on
     * what it sets up.
     */
    @Override
    void initialize();

    @Override
    void buildDependencies(BuildContext context, ParserProvider parser);

    /**
     * Writes the export of the document to the stream; the stream is left open.
     */
    void exportData(ModelConfiguration model, Document data, OutputStream stream) throws IOException;

    /**
     * @return the export of the document as the bytes to encode in a 2D (PDF417) barcode
     */
    byte[] generateData(ModelConfiguration model, Document data, Pdf417Options options) throws IOException;
}
