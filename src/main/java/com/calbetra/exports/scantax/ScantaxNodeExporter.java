package com.calbetra.exports.scantax;

import java.util.Stack;

import javax.xml.stream.XMLStreamWriter;

import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;

/**
 * Interface beschreibt die Fähigkeit einer Entität einer Scantax Datenbasis ein
 * Scantax Feld mit Hilfe des XMLStreamWriters zu exportieren.
 */
public interface ScantaxNodeExporter
{
    /**
     * Literal element and attribute names of the Scantax file; changing a value changes the
     * written output.
     */
    String TAXPAYER = "Taxpayer";
    String TAXIDENTIFICATION = "TaxIdentification";
    String AHV_NUMBER = "SocialSecurityNumber";
    String SSNBR_MIDDLE_DIGITS = "SSNbrMiddleDigits";
    String SSNBR_END_DIGITS = "SSNbrEndDigits";
    String NAME = "Name";
    String FIRSTNAME = "Firstname";
    String BIRTHDAY = "DateOfBirth";
    String ADDRESS = "Address";
    String ZIP = "ZipCode";
    String CITY = "City";
    String YEAR_TAG = "Year";

    String TAXYEAR_TAG = "TaxYear";
    String DATE_TAG = "Date";
    String DATE_OF_ISSUE = "DateOfIssue";
    String SIGN_TAG = "Sign";
    String MINUS_ATTR = "MinusValue";
    String ENDNUMBER_TAG = "EndNumber";
    String NUMERIC_TAG = "NumericValue";
    String TAXTYPE_TAG = "TaxType";
    String REFERENCE_TAG = "Reference";
    String INTERFACE_TAG = "Interface";
    String DATE_OF_ISSUE_ATTR = "dateOfIssue";
    String SUBJECT_TAG = "Subject";

    String TAXIDENTIFICATION_ATTR = "taxIdentification";
    String NAME_ATTR = "name";
    String SSN_ATTR = "socialSecurityNumber";
    String FIRSTNAME_ATTR = "firstName";
    String BIRTH_ATTR = "dateOfBirth";
    String ADDRESS_ATTR = "address";
    String ZIP_ATTR = "zipCode";
    String CITY_ATTR = "city";

    String TAX_TYPE_ATTR = "taxType";
    String TAX_YEAR_ATTR = "taxYear";

    /**
     * Field element names, one per value type; BooleanNode writes FVB, DateNode FVD and FloatNode
     * FVN.
     */
    String STRING_FIELD_TAG = "FVS";
    String BOOL_FIELD_TAG = "FVB";
    String NUMBER_FIELD_TAG = "FVN";
    String REFERENCE_FIELD_TAG = "FVR";
    String DATE_FIELD_TAG = "FVD";
    String YEAR_FIELD_TAG = "FVY";

    /**
     * Written on every field element, and also used as the JAXB attribute names of the field nodes
     * in the configuration.
     */
    String BLOCK_REF_ATTR = "bref";
    String FIELD_REF_ATTR = "fref";
    String SEQ_NUMBER_ATTR = "seq";

    /**
     * Methode um ein Objekt nach Scantax zu exportieren
     * 
     * @param taxContextStack
     *            Der ScantaxContext was das Ziel des Export ist.
     * @param out
     *            Der Stream wohin der Export gehen soll.
     * @return Beinhaltet das der Export erfolgreich war. Im Fehlerfall muss
     *         kann der Stream auf dem Block zurückgesetzt werden! Falls dies
     *         nicht möglich ist können die Werte bereits in den Stream
     *         geschrieben worden sein.
     */
    boolean export(Stack<ScantaxContext> taxContextStack, boolean formOpen, XMLStreamWriter out);

    /**
     * Must be called before export so the node's condition is compiled.
     */
    void buildDependencies(ModelConfiguration model, ExpressionParser parser);
}
