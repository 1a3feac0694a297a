/*
 * Declares what a document profile supplies to the rest of the application: its document extension
 * and aliases, a read-only check, the action ids run around each dialog, model adapters, form and
 * page titles and enablement, wizard definitions and sequences, and print, import, PDF417 and
 * clear settings. Beyond what BuildContext provides, most lookups are keyed by a dialog, form,
 * page or wizard id, and many also take the Document and Context they are asked about. Two nested
 * enums name the configuration sections and resource sections, and every constant in both reports
 * the CUSTOM category.
 */
package com.calbetra.core;

import com.calbetra.actions.ActionContext;
import com.calbetra.attachments.jaxb.AttachmentsConfigNode;
import com.calbetra.core.section.ConfigPart;
import com.calbetra.core.section.PartCategory;
import com.calbetra.core.section.ResourcePart;
import com.calbetra.core.section.StandardCategory;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.dialogs.DialogsFactory;
import com.calbetra.dialogs.jaxb.DialogConfigNode;
import com.calbetra.dialogsmenu.jaxb.DialogsMenuNode;
import com.calbetra.exports.pdf417.Pdf417Config;
import com.calbetra.forms.forms.jaxb.FormsConfiguration;
import com.calbetra.forms.printsequence.jaxb.PrintSequencesNode;
import com.calbetra.forms.vouchers.jaxb.VouchersConfig;
import com.calbetra.importtransfer.jaxb.ImportTransferConfig;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.adapter.IModelAdapter;
import com.calbetra.model.clearconfig.jaxb.ClearConfig;
import com.calbetra.model.validation.ValidationRule;
import com.calbetra.preferences.Preferences;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.validation.WizardValidation;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;


/**
 * ProfileRegistry registers implementations by name. When resolving an id, it matches getDocumentExtension and
 * the aliases without regard to case.
 */
public interface Profile extends BuildContext{

	//Version
	public String getDocumentExtension();
	/**
	 * ProfileRegistry.findByAlias calls equalsIgnoreCase on getDocumentExtension and loops over
	 * getAliases, skipping only null entries. An implementation must therefore return a non-null
	 * extension and a non-null list, which may be empty, or the lookup throws
	 * NullPointerException.
	 */
	public List<String> getAliases();
	public boolean isReadOnly(String fileName);

	//VoucherConfig
	public VouchersConfig getVouchersConfig();

	//Vouchers
	public List<String> getVoucherTitles(Document document, Locale locale);

	//Dialog actions
	public String getOnLoadActionId(String dialogId);
	public String getPreValidationActionId(String dialogId);
	public String getPreCancelActionId(String dialogId);
	/**
	 * The pre-save and post-close lookups also receive the ActionContext, unlike the load,
	 * pre-validation and pre-cancel lookups, which are keyed by the dialog id alone.
	 */
	public String getPreSaveActionId(String dialogId, ActionContext context);
	public String getPostCloseActionId(String dialogId, ActionContext context);

	//Model
	public IModelAdapter createAdapter(String adapterId, Document document);
	public IModelAdapter createSecondaryAdapter(String adapterId, Document document);
	public DialogConfigNode getDialogConfig();
	public AttachmentsConfigNode getAttachmentsConfig();
	public String getPathFor(String nodeName);
	public DialogsFactory getDialogsFactory();
	public ImportTransferConfig getImportTransferConfig();
	public boolean isPrintable();
	public DialogsMenuNode getDialogsMenu();
	public FormsConfiguration getFormsConfiguration();
	//resources
	public String getFormLabel(String formId, Locale locale)
		throws MissingResourceException;
	/**
	 * The short-title lookups, here and for pages, declare no MissingResourceException, while the
	 * label, hint, page title and entity dialog lookups do. That exception is unchecked, so in
	 * both cases the compiler never forces callers to catch it.
	 */
	public String getFormShortTitle(String formId, Locale locale);
	public String getFormHint(String formId, Locale locale)
		throws MissingResourceException;

	public String getDynamicFormPageTitle(String formId, String pageId, ModelConfiguration config,
			Document document, Context context, Locale locale) throws MissingResourceException;
	public String getFormPageTitle(String formId, String pageId, Locale locale) throws MissingResourceException;
	public String getFormPageShortTitle(String formId, String pageId, Locale locale);

	public String getDocumentTypeTitle(Locale locale);
	public String getEntityDialogId(String elementId) throws MissingResourceException;
	public List<String> getEntityDialogPath(String elementId);
	
	
	public WizardDefinition getWizardDefinition(String wizardId);
	public Iterable<String> getDialogSequence(String wizardId);
	public Iterable<String> getStateSequence(String wizardId);
	public Iterable<String> getMainDialogSequence();
	public WizardValidation createWizardValidation(List<ValidationRule> result, ModelConfiguration config);
	public boolean isDialogEnabled(String dialogId, Document document, Context context);
	public boolean isFormEnabled(String formId, Document document, Context context);
	public boolean isFormPageEnabled(String formId, String pageId, Document document, Context context);
	public boolean formPageHasContent(String formId, String pageId, ModelConfiguration config, Document document, Context context);
	/**
	 * Same check as the overload above, with an extra Set<String> of dependencies passed in.
	 */
	public boolean formPageHasContent(String formId, String pageId, ModelConfiguration config,
			Document document, Context context, Set<String> dependencies);
	public boolean formHasContent(String formId, ModelConfiguration config, Document document);
	public void refreshTransientNodes(ModelConfiguration config, Document document);
	public PrintSequencesNode getPrintSequences();
    /**
     * Returns a W3C DOM document, not the com.calbetra.data.Document taken by the other methods
     * here.
     */
    public org.w3c.dom.Document loadDocument(String path);
	public String getPdfFormsPath();
	public Pdf417Config getPdf417Config();
	public ClearConfig getClearConfig();

	public Preferences getPreferences();
	public List<String> listImportExtensions(String importerId, Document document, Context context);

    /**
     * Keys are readable phrases that may contain spaces or hyphens, such as "import validation
     * mapping", and getCategory returns StandardCategory.CUSTOM for every constant.
     */
    public enum ConfigSection implements ConfigPart {
		VOUCHERS ("vouchers"),
		IMPORT_VALIDATION_MAPPING ("import validation mapping"),
		IMPORT_TRANSFER ("import-transfer configuration"),
		DIALOGS ("dialogs"),
    	ATTACHMENTS ("attachments"),
		DIALOGS_MAIN_SEQUENCE ("main dialog sequence"),
		DIALOGS_MENU ("dialogs menu"),
		FORMS ("forms"),
		WIZARDS ("wizards"),
		PRINT_SEQUENCES ("print sequences"),
		PDF417 ("pdf417"),
		ADAPTERS ("adapters"),
		CLEAR_CONFIG("clear configuration");

		/**
		 * Set once by the constructor and only read through getKey.
		 */
		private String key;

		private ConfigSection(String key) {
			this.key = key;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public PartCategory getCategory() {
			return StandardCategory.CUSTOM;
		}
	}

	/**
	 * VOUCHERS here is a ResourcePart with the key "vouchers". It is a separate constant from
	 * ConfigSection.VOUCHERS, even though both use the same key string.
	 */
	public enum FormSection implements ResourcePart {
		FORM_TITLES ("form-titles"),
		VOUCHERS ("vouchers");

		private String key;

		private FormSection(String key) {
			this.key = key;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public PartCategory getCategory() {
			return StandardCategory.CUSTOM;
		}

	}

}
