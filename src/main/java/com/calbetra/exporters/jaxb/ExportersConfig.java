/*
 * Holds the unmarshalled exporter list and checks it at two stages. initialize checks the entries
 * themselves for missing attributes and repeated ids; buildDependencies, which has a BuildContext,
 * checks that each id resolves to an exporter there. Both only log errors and never remove
 * entries, so getExporterConfigs returns every entry, valid or not.
 */
package com.calbetra.exporters.jaxb;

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
 * Root of exporters.xml: the exporters of a version. The version loads the export map of each
 * exporter and builds it; this configuration only lists them.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exportersType")
public class ExportersConfig implements IInitializable, Configuration, AdapterBase
{
    @XmlElement(name = "exporter", type = ExporterConfig.class)
    private List<ExporterConfig> m_exporterConfigs = new ArrayList<ExporterConfig>();

    /**
     * Reports exporters without id or rules file and repeated ids; of a repeated id, the last
     * exporter is the one the version keeps.
     */
    @Override
    public void initialize()
    {
        // Collects the ids already seen; Set.add returns false for a repeat. Example: ids a, b, a
        // log one error, at the third entry.
        Set<String> ids = new HashSet<String>();
        for (ExporterConfig exporterConfig : m_exporterConfigs)
        {
            // An entry missing either attribute is never added to ids, so it cannot trigger the
            // repeat error later.
            if (exporterConfig.getId() == null || exporterConfig.getRulesPath() == null)
            {
                getLogger().error("exporter {} needs an id and a rulesPath", exporterConfig);
            }
            else if (!ids.add(exporterConfig.getId()))
            {
                getLogger().error("exporter id '{}' is declared more than once; the last declaration is used", exporterConfig.getId());
            }
        }
    }

    /**
     * The export maps are built by the version (buildExportDependencies); this only reports
     * exporters whose map could not be loaded.
     */
    @Override
    public void buildDependencies(BuildContext context, ParserProvider parserProvider)
    {
        for (ExporterConfig exporterConfig : m_exporterConfigs)
        {
            // Entries without an id were already reported by initialize and are skipped here. An
            // entry with an id but no rules path is still looked up.
            if (exporterConfig.getId() != null && context.getExporter(exporterConfig.getId()) == null)
            {
                getLogger().error("export map of exporter '{}' ({}) is not available in version {}",
                        exporterConfig.getId(), exporterConfig.getRulesPath(), context.getVersion());
            }
        }
    }

    public List<ExporterConfig> getExporterConfigs()
    {
        // Returns the live list, not a copy, so changes made by the caller are seen by the next
        // initialize or buildDependencies.
        return m_exporterConfigs;
    }
}
