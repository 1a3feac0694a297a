package com.calbetra.core;

/**
 * Centralized message keys.
 */
public interface MessageKeys {
	
	/*
	 * The title of the document
	 */
	public static final String DOCTYPE_TITLE = "doctype.title";
	/**
	 * Same string as ConfigKeys.DOCTYPE_APPLICATION, but the two constants are independent. One
	 * names a message and the other a configuration setting.
	 */
	public static final String DOCTYPE_APPLICATION = "doctype.application";
	public static final String IMPORT_CHOICE_LABEL = "import.choice.label";
	public static final String INSTANCES_HINT = "instances.hint";
	public static final String INSTANCES_HINT_TITLE = "instances.hint.title";
	public static final String NAVIGATION_HINT = "navigation.hint";
	public static final String HELP_ITEM = "help.item";
	public static final String HELP_TARGET = "help.target";
	public static final String HELP_TITLE = "help.title";
	/**
	 * The other icepdf help settings, the accelerator and the main help index, are configuration
	 * keys in ConfigKeys rather than messages.
	 */
	public static final String ICEPDF_HELP_ITEM = "icepdf.help.item";
	public static final String ICEPDF_HELP_FILE = "icepdf.help.file";
	public static final String ICEPDF_HELP_TARGET = "icepdf.help.target";
	public static final String ICEPDF_HELP_TITLE = "icepdf.help.title";
	public static final String PRINT_FILLED_TITLE = "print.filled.title";
	public static final String PRINT_FILLED_INFO = "print.filled.info";
	public static final String READONLY_WARNING = "readonly.warning";
	/**
	 * The label used to show that a document is untitled
	 */
	public static final String UNTITLED_NAME = "untitled.name";
	/**
	 * the short text describing that no file has been selected in the import
	 */
	public static final String IMPORT_NOFILE_TITLE = "import.nofile.title";
	/**
	 * the longer text linked to IMPORT_NOFILE_TITLE 
	 */
	public static final String IMPORT_NOFILE_MESSAGE = "import.nofile.message";
	/**
	 * the short text describing that no compatible entities have been imported
	 */
	public static final String IMPORT_NOIMPORT_TITLE = "import.noimport.title";
	/*
	 * the longer text linked to IMPORT_NOIMPORT_TITLE 
	 */
	public static final String IMPORT_NOIMPORT_MESSAGE = "import.noimport.message";
	/**
	 * These values are paths, but they are still message keys and are looked up like the other
	 * message texts.
	 */
	public static final String HELP_PDF_PATH = "help.pdf.path";
	public static final String FAQ_PATH = "faq.path";
	public static final String HELP_PDF_MESSAGE = "help.pdf.message";
	/**
	 * Id of the message that contains the path from which the import 
	 * file chooser must open by default
	 */
	public static final String INITIAL_IMPORTPATH = "initial.importpath";
	
	
	
}
