/*
 * Loads importers.xml as a list of ImporterConfig entries and checks it in two passes. initialize
 * reports entries lacking an id or rules path and ids that repeat; buildDependencies, run later
 * with the build context, reports every importer whose import map the context does not have. The
 * list itself is handed out unchanged by getImporterConfigs.
 */
package com.calbetra.importers.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of importers.xml: the importers of a version. The version loads the import map of each
 * importer and builds it; this configuration only lists them.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "importersType")
public class ImportersConfig implements IInitializable, Configuration, AdapterBase
{
    @XmlElement(name = "importer", type = ImporterConfig.class)
    private List<ImporterConfig> m_importerConfigs = new ArrayList<ImporterConfig>();

    /**
     * Reports importers without id or rules file and repeated ids; of a repeated id, the last
     * importer is the one the version keeps.
     */
    @Override
    public void initialize()
    {
        // Local to this call, so duplicates are judged within one run only.
        Set<String> ids = new HashSet<String>();
        for (ImporterConfig importerConfig : m_importerConfigs)
        {
            // An entry missing either value is never added to the id set, so it cannot be counted
            // as a duplicate.
            if (importerConfig.getId() == null || importerConfig.getRulesPath() == null)
            {
                getLogger().error("importer {} needs an id and a rulesPath", importerConfig);
            }
            else if (!ids.add(importerConfig.getId()))
            {
                getLogger().error("importer id '{}' is declared more than once; the last declaration is used", importerConfig.getId());
            }
        }
    }

    /**
     * The import maps are built by the version (buildImportDependencies); this only reports
     * importers whose map could not be loaded.
     */
    @Override
    public void buildDependencies(BuildContext context, ParserProvider parserProvider)
    {
        for (ImporterConfig importerConfig : m_importerConfigs)
        {
            // Entries without an id are skipped here, having been reported by initialize; an
            // importer counts as missing when the context gives null for its id.
            if (importerConfig.getId() != null && context.getImporter(importerConfig.getId()) == null)
            {
                getLogger().error("import map of importer '{}' ({}) is not available in version {}",
                        importerConfig.getId(), importerConfig.getRulesPath(), context.getVersion());
            }
        }
    }

    public List<ImporterConfig> getImporterConfigs()
    {
        // The live list, not a copy.
        return m_importerConfigs;
    }
}
