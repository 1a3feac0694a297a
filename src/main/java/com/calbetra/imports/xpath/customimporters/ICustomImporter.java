package com.calbetra.imports.xpath.customimporters;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ParserProvider;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;

import java.util.Map;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * A hand-written importer for a value that no xpath and adapter can take over. Implementations
 * are named in importexport-xpath-importer-mappings and used by the importer nodes of an import
 * map; they need a public no-argument constructor.
 */
public interface ICustomImporter
{
    /**
     * @param params the param entries of the importer node (may be null)
     * @return false if the importer cannot work with these params; it is then not used
     */
    boolean validate(Map<String, String> params);

    /**
     * Called once after a successful validate, while the import map builds its dependencies.
     * 
     * @param xpath the xpath compiler of the import map, with its namespaces
     */
    void init(XPath xpath, ModelConfiguration modelConfig, ParserProvider provider, Map<String, String> params);

    /**
     * @param source the context node of the importer node
     * @param target the id of the model node the value is written into
     * @return the value to write into the target, or null
     */
    Object importValue(Node source, ModelConfiguration modelConfig, Document model, Context activeContext,
            String target, Map<String, String> params) throws ImportException, ConstraintsException;
}
