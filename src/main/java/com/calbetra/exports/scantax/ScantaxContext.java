package com.calbetra.exports.scantax;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Klasse beinhaltet den Context welcher die ScantaxExport Objekte benötigen um
 * ein Scantax Formular / Struktur exportieren zu können. Er wird im Baum der
 * Elemente mit den Unterknoten geteilt.
 */
public class ScantaxContext {

	/**
	 * Counting modes are read from the configuration XML and handed down to copies unchanged.
	 */
	private FormCounterType formCounterMode;
	private FieldCounterType fieldCounterMode;

	/**
	 * Plain ints: a copy takes their current values, so later changes on a copy do not reach the
	 * parent context.
	 */
	private int formCounter;
	private int fieldCounter;
	private int blockCounter;

	private String identification;
	private String group;
	/**
	 * Fallbacks for a field's bref and seq attributes when the field node sets none itself.
	 */
	private String blockRef;
	private String sequenceRef;

	/**
	 * Picks the boolean text in BooleanNode: NJ, FalseTrue, falsetrue, 01, FT or NY, compared
	 * case-sensitively; any other value, including null, makes boolean fields export nothing.
	 */
	private String booleanFormat;
	/**
	 * skipZero drops numeric fields whose value is zero; omitFalse drops boolean fields whose
	 * value is false.
	 */
	private boolean skipZero;
	private boolean omitFalse;
	
	/**
	 * The copy constructor copies these references, so parent and copy share the same model,
	 * document and exporter objects; only reassigning one, as with setEntryContext, stays local to
	 * the copy.
	 */
	private Document document;
	private ModelConfiguration model;
	private Context entryContext;
	private FormExporter formExporter;
	
	public ScantaxContext() {
	}
	
    /**
     * Copy-Konstruktor
     */
    public ScantaxContext(ScantaxContext ctx) {
        // A null source leaves every field at its default: counters 0, flags false, modes, strings
        // and references null.
        if (ctx != null) {
            formCounterMode = ctx.getFormCounterMode();
            formCounter = ctx.getFormCounter();
            identification = ctx.getIdentification();
            group = ctx.getGroup();
            fieldCounterMode = ctx.getFieldCounterMode();
            fieldCounter = ctx.getFieldCounter();
            blockCounter = ctx.getBlockCounter();
            blockRef = ctx.getBlockRef();
            sequenceRef = ctx.getSequenceRef();
            booleanFormat = ctx.getBooleanFormat();
            skipZero = ctx.isSkipZero();
            omitFalse = ctx.isOmitFalse();
            model = ctx.getModel();
            document = ctx.getDocument();
            entryContext = ctx.getEntryContext();
            formExporter = ctx.getFormExporter();
        }
    }

    /**
     * The XmlEnumValue strings are the spellings accepted in the configuration XML: sequence and
     * group here, seq and bref below.
     */
    @XmlType(name = "formCounterType")
    public static enum FormCounterType {
        @XmlEnumValue("sequence")
        SEQUENCE, @XmlEnumValue("group")
        GROUP
    }

    @XmlType(name = "fieldCounterType")
    public static enum FieldCounterType {
        @XmlEnumValue("seq")
        SEQ, @XmlEnumValue("bref")
        BREF
    }

    /**
     * @return the formCounterMode
     */
    public FormCounterType getFormCounterMode() {
        return formCounterMode;
    }

    /**
     * @param value the formCounterMode to set
     */
    public void setFormCounterMode(FormCounterType value) {
        formCounterMode = value;
    }

    /**
     * @return the fieldCounterMode
     */
    public FieldCounterType getFieldCounterMode() {
        return fieldCounterMode;
    }

    /**
     * @param value the fieldCounterMode to set
     */
    public void setFieldCounterMode(FieldCounterType value) {
        fieldCounterMode = value;
    }

    /**
     * @return the formCounter
     */
    public int getFormCounter() {
        return formCounter;
    }

    /**
     * @param value the formCounter to set
     */
    public void setFormCounter(int value) {
        formCounter = value;
    }

    /**
     * @return the fieldCounter
     */
    public int getFieldCounter() {
        return fieldCounter;
    }

    /**
     * @param value the fieldCounter to set
     */
    public void setFieldCounter(int value) {
        fieldCounter = value;
    }

    /**
     * @return the blockCounter
     */
    public int getBlockCounter() {
        return blockCounter;
    }

    /**
     * @param value the blockCounter to set
     */
    public void setBlockCounter(int value) {
        blockCounter = value;
    }

    /**
     * @return the identification
     */
    public String getIdentification() {
        return identification;
    }

    /**
     * @param value the identification to set
     */
    public void setIdentification(String value) {
        identification = value;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * @param value the group to set
     */
    public void setGroup(String value) {
        group = value;
    }

    /**
     * @return the blockRef
     */
    public String getBlockRef() {
        return blockRef;
    }

    /**
     * @param value the blockRef to set
     */
    public void setBlockRef(String value) {
        blockRef = value;
    }

    /**
     * @return the sequenceRef
     */
    public String getSequenceRef() {
        return sequenceRef;
    }

    /**
     * @param value the sequenceRef to set
     */
    public void setSequenceRef(String value) {
        sequenceRef = value;
    }

    /**
     * @return the booleanFormat
     */
    public String getBooleanFormat() {
        return booleanFormat;
    }

    /**
     * @param value the booleanFormat to set
     */
    public void setBooleanFormat(String value) {
        booleanFormat = value;
    }

    /**
     * @return the skipZero
     */
    public boolean isSkipZero() {
        return skipZero;
    }

    /**
     * @param value the skipZero to set
     */
    public void setSkipZero(boolean value) {
        skipZero = value;
    }

    /**
     * @return the omitFalse
     */
    public boolean isOmitFalse() {
        return omitFalse;
    }

    /**
     * @param value the omitFalse to set
     */
    public void setOmitFalse(boolean value) {
        omitFalse = value;
    }

  	public Document getDocument() {
  		return document;
  	}
  
  	public void setDocument(Document document) {
  		this.document = document;
  	}
  
  	public ModelConfiguration getModel() {
  		return model;
  	}
  
  	public void setModel(ModelConfiguration model) {
  		this.model = model;
  	}
  
  	public Context getEntryContext() {
  		return entryContext;
  	}
  
  	public void setEntryContext(Context entryContext) {
  		this.entryContext = entryContext;
  	}
  
  	public FormExporter getFormExporter() {
  		return formExporter;
  	}
  
  	public void setFormExporter(FormExporter formExporter) {
  		this.formExporter = formExporter;
  	}
}
