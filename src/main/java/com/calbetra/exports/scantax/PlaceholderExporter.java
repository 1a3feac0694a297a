/*
 * Implements the Exporter lifecycle with initialization, preparation, stream export and dependency
 * building that do nothing; only generateData produces output, a fixed text block built in memory.
 * The class is marked deprecated.
 */
package com.calbetra.exports.scantax;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Document;
import com.calbetra.exports.Exporter;
import com.calbetra.exports.pdf417.Pdf417Options;
import com.calbetra.expression.ParserProvider;
import com.calbetra.model.ModelConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

@Deprecated
public class PlaceholderExporter implements Exporter {

    @Override
    public void initialize() {
        // Nix zu tun hier!
    }

    public void prepareExport(ModelConfiguration model, ParserProvider parser) {
        // Auch hier, nix, nothing, nada, rien ...
    }

    @Override
    public void exportData(ModelConfiguration model, Document data,
                           OutputStream stream) {
        // Nothing.
    }

    @Override
    public byte[] generateData(ModelConfiguration model,
                               Document data, Pdf417Options options) {
        // The PrintWriter wraps an in-memory buffer and keeps its own buffer, so the flush before
        // toByteArray is needed or lines could be missing from the returned array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(baos);
        for (int i = 0; i < 100; i++) {
            writer.println("I MUST IMPLEMENT THIS, I MUST IMPLEMENT THIS!");
        }
        writer.flush();
        writer.close();
        return baos.toByteArray();
    }

    @Override
    public void buildDependencies(BuildContext context, ParserProvider parser) {
    }

}
