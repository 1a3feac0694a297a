package com.calbetra.exports.scantax;

import java.util.Stack;

import javax.xml.stream.XMLStreamWriter;

import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;

/**
 * Interface beschreibt die Fähigkeit einer Entität einer Scantax Datenbasis
 * eine Scantax Formularkomponente ( beispielsweise: Optionale Lohndaten
 * Hauptformular Person oder ähnliches) mit Hilfe des XMLStreamWriters zu
 * exportieren. Die IFormExporterNode geben die Möglichkeit eine fix vordefinierte Struktur
 * nicht Objektorientiert zu beschreiben, wobei dabei ein Formular einen völlig
 * eigenständigen Teil der Scantax Datei darstellt.
 */
public interface FormExporter {
    /**
     * Names of the FormInfo element and its attributes, shared as constants by every form
     * exporter.
     */
    String FORM_TAG = "FormInfo";
    String FORM_IDENTIFICATION_ATTR = "identification";
    String FORM_GROUP_ATTR = "group";
    String FORM_SEQUENCE_ATTR = "sequence";
    String FORM_DESCRIPTION_ATTR = "description";

    /**
     * Methode um ein Objekt nach Scantax zu exportieren
     * 
     * @param taxContextStack
     *            Der ScantaxContext was das Ziel des Export ist.
     * @param formOpen
     * @param out
     *            Der Stream wohin der Export gehen soll.
     * @return Beinhaltet das der Export erfolgreich war. Im Fehlerfall muss
     *         kann der Stream auf dem Block zurückgesetzt werden! Falls dies
     *         nicht möglich ist können die Werte bereits in den Stream
     *         geschrieben worden sein.
     */
    boolean export(Stack<ScantaxContext> taxContextStack, boolean formOpen, XMLStreamWriter out);
    
    /**
     * Field nodes call this right before writing their first field when formOpen is false, so a
     * form without any exported value writes no header.
     */
    void open(ScantaxContext context, XMLStreamWriter out);

    /**
     * Must run before export: conditions stay uncompiled until then, and a node with no compiled
     * condition always exports.
     */
    void buildDependencies(ModelConfiguration model, ExpressionParser parser);
}
