package com.calbetra.core;

/**
 * Centralized configuration keys.
 * 
 */
public interface ConfigKeys {
	
	/**
	 * Only the string values matter to stored settings. Renaming a constant is harmless, but
	 * changing its string loses every setting saved under the old key.
	 */
	public static final String TAXYEAR = "taxyear";

	public static final String WIZARD_START_ALWAYS = "wizard.start.always";
	
	public static final String PREWIZARD = "prewizard";
	
	/*
	 * if set to "yes" the document is opened
	 * read-only, otherwise no effect
	 */
	public static final String READONLY = "readonly";
	public static final String EXTERNAL = "external";
	
	/**
	 * ProfileRegistry.listVisible leaves out any profile that has this or READONLY set to "yes".
	 * Any other value, or no value, keeps the profile listed.
	 */
	public static final String OPENONLY = "openonly";
	
	
	/**
	 * MessageKeys.DOCTYPE_APPLICATION holds the same string, but the two constants are separate.
	 * Editing one does not change the other.
	 */
	public static final String DOCTYPE_APPLICATION = "doctype.application";
	/*
	 * if this is set to "yes" the icon
	 * to start a window for applications
	 * of this type will not be displayed
	 * as a frame.
	 */
	public static final String HIDE_DOCTYPE_FOR_FRAME = "doctype.hidden.for.frame";
	public static final String DOCTYPE_EXTENSION = "doctype.extension";
	public static final String DOCTYPE_AUX_EXTENSION = "doctype.auxextension";
	public static final String MACOS_TYPE = "macos.type";
	
	public static final String DELAYED_IMPORT = "import.delayed";
	/*
	 * If this is set to "yes" the wizard state stored in Context
	 * after the import will be also imported from the other context
	 */
	public static final String IMPORT_HASWIZARD_STATE = "import.haswizardstate";
	/*
	 * Show always initial form when a New Context is created
	 */
	public static final String IMPORT_SHOW_IMPORT_ON_CREATION = "import.showimportoncreation";
	
	public static final String RULES_ICON = "rules.icon";
	public static final String ICEPDF_HELP_ACCELERATOR = "icepdf.help.accelerator";
	public static final String ICEPDF_HELP_MAIN_HELP_INDEX = "icepdf.help.mainhelpindex";
	
	public static final String BROKEN_RULES_PATH = "broken.rules.path";
	public static final String PRINT_DIALOG_PATH = "print.dialog.path";
	public static final String IMPORT_DIALOG_PATH = "import.dialog.path";
	public static final String PRINT_ANALYSE_ONLY_ERRORS = "print.analyse.only.errors";
	/*
	 * If set to "yes" the errors and the warnings are included in the
	 * rules analyse report
	 */
	public static final String PRINT_ANALYSE_ONLY_ERRORS_AND_WARNINGS = "print.analyse.only.errors.and.warnings";
	public static final String PRINT_COPIES_MARKED = "print.copies.marked";
	public static final String INITIAL_DIALOG = "initial.dialog";
	public static final String PRINT_BLACK = "print.black";
	public static final String PRINT_FOR_SCANNING = "print.forscanning";
	public static final String PRINT_UNSELECTED_CHECKBOX = "print.unselected.checkbox";
	public static final String PRINT_PAGE_OFFSET = "print.page.offset";
	public static final String ALWAYS_OPEN_INITIAL_FORM = "always.open.initial.form";
	public static final String IMPORT_NOIMPORT_WARNING = "import.noimport.warning";
	
	public static final String INSTANCE_EMPTYVIEW_CLASS = "instance.emptyview.class";
	public static final String BACKGROUD_FRAME_CLASS = "background.frame.class";
	public static final String STORAGE_ITEM_NAME_PROVIDER = "storageitem.nameprovider";
	public static final String PRINT_AUTO_CREATE_PDF_NAME_PROVIDER = "print.autoCreatePDF.nameprovider";
	public static final String PRINT_EXPORT_PDF_CALCULATOR_NAME_PROVIDER = "print.export.pdf.calulator.nameprovider"; 
	public static final String EFILLING_AUTO_CREATE_PDF_NAME_PROVIDER = "eFilling.autoCreatePDF.nameprovider";
		
	public static final String INITIAL_DIALOG_ID_LIST= "intialDialogIdList";
	/*
	 * List containing identifier list to execute after the finish of the
	 * import process
	 */
	public static final String AFTER_IMPORT_ID_LIST= "afterImportIdList";
	/**
	 * These keys are camel case rather than dotted. Lookups match the exact string, so the
	 * spelling must stay as written.
	 */
	public static final String IMPORT_FOLDER = "importFolder";
	
	public static final String WIZARD_GO_TO_VISITED_STATE = "wizard.goto.visitedState.allowed";
	
	public static final String SKIP_BACKUP_ON_CONTEXTCHANGE = "skip.backup.on.contextchange";
	public static final String BARCODE_VERSION_ID = "barcode.version.id";
}
