/*
 * Describes the configuration resources of one product version on top of AbstractVersion and
 * answers the lookups built on them: form and page titles, dialogs, wizards, vouchers,
 * attachments, import extensions and model adapters. The array-building overrides put the
 * superclass's entries first and this class's enums after them, and each can be overridden again
 * by subclasses. Each typed accessor casts what getConfiguration returns for a ConfigSection to
 * the class that the matching ConfigFile constant registers for that section's XML file. Most
 * lookups log a problem and return null, false, true or a fallback title rather than throw.
 * getEntityDialogId throws MissingResourceException when a lookup fails.
 */
package com.calbetra.core;

import com.calbetra.actions.ActionContext;
import com.calbetra.attachments.jaxb.AttachmentsConfigNode;
import com.calbetra.core.ConfigTypes.BundleDescriptor;
import com.calbetra.core.ConfigTypes.BundleKind;
import com.calbetra.core.ConfigTypes.ConfigDescriptor;
import com.calbetra.core.ConfigTypes.ConfigDescriptorImpl;
import com.calbetra.core.ConfigTypes.ConfigKind;
import com.calbetra.core.ConfigTypes.ConfigLoader;
import com.calbetra.core.ConfigTypes.PropertiesDescriptor;
import com.calbetra.core.ConfigTypes.PropertiesKind;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.dialogs.DialogRegistry;
import com.calbetra.dialogs.jaxb.DialogConfigNode;
import com.calbetra.dialogs.jaxb.DialogNode;
import com.calbetra.dialogsmenu.jaxb.DialogsMenuNode;
import com.calbetra.exports.pdf417.Pdf417Config;
import com.calbetra.exports.ExportMap;
import com.calbetra.forms.fieldlocations.locators.PageLocator;
import com.calbetra.forms.fieldlocations.DialogLocation;
import com.calbetra.forms.fieldlocations.FormFieldLocation;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.forms.fieldlocations.LocationRef;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.forms.PageDescriptor;
import com.calbetra.forms.forms.jaxb.FormNode;
import com.calbetra.forms.forms.jaxb.FormPageSequenceNode;
import com.calbetra.forms.forms.jaxb.FormsConfiguration;
import com.calbetra.forms.printsequence.jaxb.PrintSequencesNode;
import com.calbetra.forms.vouchers.model.Voucher;
import com.calbetra.forms.vouchers.jaxb.VouchersConfig;
import com.calbetra.forms.wizardsview.jaxb.WizardViewConfig;
import com.calbetra.importers.jaxb.ImportableExtensionNode;
import com.calbetra.importtransfer.jaxb.ImportTransferConfig;
import com.calbetra.itemsequence.jaxb.ItemSequence;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ContentNode;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelNode;
import com.calbetra.model.adapter.IModelAdapter;
import com.calbetra.model.adapter.jaxb.ModelAdapterConfig;
import com.calbetra.model.adapter.jaxb.ModelAdaptersConfig;
import com.calbetra.model.clearconfig.jaxb.ClearConfig;
import com.calbetra.model.validation.ValidationRule;
import com.calbetra.preferences.Preferences;
import com.calbetra.text.ClassInstantiator;
import com.calbetra.text.DataUtils;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.jaxb.WizardNode;
import com.calbetra.wizard.jaxb.WizardsNode;
import com.calbetra.wizard.validation.WizardValidation;
import com.calbetra.xml.XmlReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * <h1>ProductResources</h1>
 * The ProductResources class represents the set of configuration resources which need to be loaded for a product version.
 * 
 */
public class ProductResources extends AbstractVersion implements Profile, ConfigKeys, MessageKeys {
    /**
     * Joined to the major version with no separator between them: major version "v5" gives the
     * image path "/imagesv5/".
     */
    public static final String IMAGE_ROOT = "/images";
    /**
     * Appended to getResourcePath() by loadDocument to build the path of a ".form2" page file.
     */
    public static final String RES_FORMS_ROOT = "forms/";
    /**
     * Appended to getResourcePath() by getPdfFormsPath.
     */
    public static final String RES_PDF_FORMS_ROOT = "pdfforms/";
    
    /**
     * Key of a short title in the FORM_TITLES bundle: form "F1" gives "F1.short", and page "P2" of
     * that form gives "F1.P2.short" through pageKey.
     */
    public static final String FORM_SHORT_TITLE_KEY_FORMAT = "%s.short";
    /**
     * Key of a form hint: form "F1" gives "F1.description". If that message is missing,
     * getFormHint falls back to the form label under the plain key "F1".
     */
    public static final String FORM_DESCRIPTION_KEY_FORMAT = "%s.description";

    /**
     * Set by the constructor from IMAGE_ROOT and the major version. setImagePath can replace it
     * later.
     */
    private String imagePath;

    /**
     * Each instance has its own registry, and getDialogsFactory returns that same object on every
     * call.
     */
    private DialogRegistry dialogRegistry = new DialogRegistry();

    /** The preferences of this profile, read by the expression function preference(key). */
    private final Preferences preferences = new Preferences();

    /**
     * The superclass receives the major version first. Only then is the image path derived from
     * it.
     */
    public ProductResources(String majorVersion) {
        super(majorVersion);
        setImagePath(IMAGE_ROOT + majorVersion + '/');
    }

    @Override
    public String getPdfFormsPath() {
        // Plain concatenation: a resource path of "res/v5/" gives "res/v5/pdfforms/".
        return getResourcePath() + RES_PDF_FORMS_ROOT;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public String getDefaultVersionFor(ConfigKind key) {
        // The superclass answer wins whenever it is not null.
        String result = super.getDefaultVersionFor(key);
        if (result == null && ProductResources.isKnownKey(key)) {
            // Used only when the superclass has no answer and isKnownKey accepts the key. Unknown
            // keys keep the null result.
            result = getDefaultVersion();
        }
        return result;
    }

    /**
     * Calculates the configuration types supported by this version of the resources:
     * those of the superclass followed by the keys of {@link ConfigFile}.<br />
     * Inheritors might enrich this array by overriding this method.
     *
     * @return The array of all the configuration types for specific version resources.
     */
    @Override
    protected ConfigKind[] getConfigurationTypes() {
        // The superclass kinds come first, then the thirteen sections in ConfigFile.coreKeys, in
        // that order.
        return DataUtils.concatArrays(
                ConfigKind.class,
                super.getConfigurationTypes(),
                ConfigFile.coreKeys
        );
    }
    
    /**
     * Calculates the dependency configuration types supported by this version of the resources:
     * those of the superclass followed by the keys of {@link ConfigFile}.<br />
     * Inheritors might enrich this array by overriding this method.
     *
     * @return The array of dependency configuration types for specific version resources.
     */
    @Override
    protected ConfigKind[] getDependencyConfigurationTypes() {
        // allKeys is the same array as coreKeys, so this adds exactly the kinds that
        // getConfigurationTypes adds.
        return DataUtils.concatArrays(
                ConfigKind.class,
                super.getDependencyConfigurationTypes(),
                ConfigFile.allKeys
        );
    }

    /**
     * This method is responsible for calculating all the descriptors of the configuration resources (files) which need to be loaded.<br />
     * The base resource descriptors might be extended by the inheritors by overriding this.
     *
     * @return The array of resource descriptors
     * @see #getConfigurationTypes()
     * @see #getDependencyConfigurationTypes()
     */
    @Override
    protected ConfigTypes.ConfigFile[] getConfigFileTypes() {
        // Each ConfigFile constant carries the descriptor built from its file name, JAXB class and
        // section.
        return DataUtils.concatArrays(
                ConfigTypes.ConfigFile.class,
                super.getConfigFileTypes(),
                ConfigFile.values()
        );
    }

    /**
     * Calculates the message key types of this version: those of the superclass, which are
     * {@link BuildContext.MessageKey}.<br />
     * Inheritors might further extend this array by overriding this method.
     *
     * @return An array containing all the message key types.
     */
    @Override
    public PropertiesKind[] getPropertiesTypeValues() {
        // Only the superclass array is passed in, so this level adds no properties kinds of its
        // own.
        return DataUtils.concatArrays(
                PropertiesKind.class,
                super.getPropertiesTypeValues()
        );
    }

    /**
     * Calculates the form section types of this version: those of the superclass followed by
     * {@link Profile.FormSection}.<br />
     * Inheritors might further extend this array by overriding this method.
     *
     * @return An array containing all the form section types
     */
    @Override
    public BundleKind[] getBundleTypeValues() {
        // Appends the FormSection constants, which isKnownKey also checks for BundleKind keys.
        return DataUtils.concatArrays(
                BundleKind.class,
                super.getBundleTypeValues(),
                FormSection.values()
        );
    }

    /**
     * Calculates the properties key types of this version: those of the superclass followed by
     * {@link AbstractVersion.PropertiesType}.<br />
     * Inheritors might further extend this array by overriding this method.
     *
     * @return An array containing the properties key types
     */
    @Override
    protected PropertiesDescriptor[] getPropertiesTypes() {
        // Appends every PropertiesType constant after the superclass descriptors.
        return DataUtils.concatArrays(
                PropertiesDescriptor.class,
                super.getPropertiesTypes(),
                PropertiesType.values()
        );
    }

    /**
     * Calculates the bundle resource kinds of this version: those of the superclass followed by
     * {@link ResourceKind}.<br />
     * Inheritors might further extend this array by overriding this method.
     *
     * @return An array containing identifiers of the bundle resources
     */
    @Override
    protected BundleDescriptor[] getBundleTypes() {
        // Appends the two ResourceKind bundles, form-titles and vouchers, after the superclass
        // bundles.
        return DataUtils.concatArrays(
                BundleDescriptor.class,
                super.getBundleTypes(),
                ResourceKind.values()
        );
    }

    /**
     * Checks whether the configuration key is known to this version of the resources.
     *
     * @param mk Configuration key type to use
     * @return True or false depending if the configuration key is known to this version of the resources.
     * @see ConfigKind
     */
    public static boolean isKnownKey(final ConfigKind mk) {
        // The first matching branch decides. A key that is both a PropertiesKind and a
        // BundleKind is checked only against BuildContext.MessageKey. Keys of any other type
        // are checked against ConfigSection.
        if (mk instanceof PropertiesKind) {
            return DataUtils.arrayContains(BuildContext.MessageKey.values(), mk);
        } else if (mk instanceof BundleKind) {
            return DataUtils.arrayContains(FormSection.values(), mk);
        }
        return DataUtils.arrayContains(ConfigSection.values(), mk);
    }

    @Override
    public void buildDependencies() {
        // Adds nothing to the superclass behaviour. The override only gives subclasses a place to
        // extend dependency building.
        super.buildDependencies();
    }

    @Override
    public DialogsMenuNode getDialogsMenu() {
        // Like the accessors below, the cast assumes the stored object is the class that
        // ConfigFile registers for this section. A section with nothing stored gives null, since
        // null passes any cast.
        return (DialogsMenuNode) getConfiguration(ConfigSection.DIALOGS_MENU);
    }

    @Override
    public VouchersConfig getVouchersConfig() {
        return (VouchersConfig) getConfiguration(ConfigSection.VOUCHERS);
    }

    @Override
    public PrintSequencesNode getPrintSequences() {
        return (PrintSequencesNode) getConfiguration(ConfigSection.PRINT_SEQUENCES);
    }

    @Override
    public Pdf417Config getPdf417Config() {
        return (Pdf417Config) getConfiguration(ConfigSection.PDF417);
    }

    @Override
    public FormsConfiguration getFormsConfiguration() {
        return (FormsConfiguration) getConfiguration(ConfigSection.FORMS);
    }

    @Override
    public ClearConfig getClearConfig() {
        return (ClearConfig) getConfiguration(ConfigSection.CLEAR_CONFIG);
    }

    /**
     * Returns the resource containing the model adapter configs for secondary adapters
     *
     * @return Model adapters configuration object
     */
    public ModelAdaptersConfig getModelAdaptersConfig() {
        return (ModelAdaptersConfig) getConfiguration(ConfigSection.ADAPTERS);
    }

    @Override
    public String getFormLabel(String formId, Locale locale) throws MissingResourceException {
        // The key is the plain form id, the same key getFormHint falls back to.
        return getBundleMessage(locale, FormSection.FORM_TITLES, formId, true);
    }

    @Override
    public String getFormShortTitle(String formId, Locale locale) {
        // This helper takes its arguments in a different order (section, key, locale) than
        // getBundleMessage (locale, section, key).
        return getMessage(FormSection.FORM_TITLES, String.format(FORM_SHORT_TITLE_KEY_FORMAT, formId), locale, true);
    }

    @Override
    public String getFormHint(String formId, Locale locale) throws MissingResourceException {
        // Looked up with the false flag; a null result is replaced by the form label on the next
        // line.
        String hint = getBundleMessage(locale, FormSection.FORM_TITLES, String.format(FORM_DESCRIPTION_KEY_FORMAT, formId), false);
        return hint != null ? hint : getFormLabel(formId, locale);
    }

    @Override
    public String getDynamicFormPageTitle(String formId, String pageId, ModelConfiguration model, Document doc, Context pageContext, Locale locale) throws MissingResourceException {
        FormPageSequenceNode sequence = null;
        try {
            // A missing forms configuration, form or page makes this chain throw. The catch logs
            // it and leaves sequence null, so the page gets its static title. A page without a
            // sequence also ends with null here.
            sequence = getFormsConfiguration().getForm(formId).getPage(pageId).getPageSequence();
        } catch (Exception e) {
            getLogger().error("#getDynamicFormPageTitle: error - formId:{} - pageId:{} - pageContext:{} - locale:{}", formId, pageId, pageContext, locale, e);
        }
        if (sequence != null) {
            EntryModel table = null;
            Context tableContext = null;
            // The sequence names the model node whose entries decide which number this page
            // instance gets in its title.
            String tableId = sequence.getMasterTableId();
            try {
                // A node that is not an EntryModel throws ClassCastException, and a missing node
                // leaves table null so that indexOf throws NullPointerException. Both are caught
                // below.
                table = (EntryModel) model.getNode(tableId);
                // The index is looked up with the attribute named after the table removed from the
                // page context, while the full page context is passed as a second argument.
                tableContext = pageContext.withoutAttribute(tableId);
                int index = table.indexOf(doc, tableContext, pageContext);
                if (index >= 0) {
                    // indexOf is zero-based and the title is one-based: index 2 formats the
                    // message under pageKey(formId, pageId) with the argument 3.
                    return formatBundleMessage(locale, FormSection.FORM_TITLES, pageKey(formId, pageId), false, new Object[] {index + 1});
                } else {
                    // A negative index is only logged at debug level, and the method goes on to
                    // the static title.
                    getLogger().debug("Page with context:{} was not found in table:{} with context:{}", pageContext, tableId, tableContext);
                }
            } catch (ClassCastException ex) {
                // table is still null only if the cast failed, so getNode is called again to name
                // the node's actual class. An exception from a later step leaves the cause empty.
                String cause = table == null ? ": '" + tableId + "' is not a table node (it is a " + model.getNode(tableId).getClass().getName() + ")" : "";
                getLogger().error("#getDynamicFormPageTitle: {} - formId:{} - pageId:{} - pageContext:{} - locale:{}", cause, formId, pageId, pageContext, locale, ex);
            } catch (NullPointerException ex) {
                // With table still null, the NullPointerException is reported as the table missing
                // from the model. Any other source gives an empty cause.
                String cause = table == null ? ": '" + tableId + "' was not found in model " + model.getMajorVersion() : "";
                getLogger().error("#getDynamicFormPageTitle: {} - formId:{} - pageId:{} - pageContext:{} - locale:{}", cause, formId, pageId, pageContext, locale, ex);
            } catch (ContainerException ex) {
                getLogger().error("Error looking for index of page with context:{} in table:{} with context:{}", pageContext, tableId, tableContext, ex);
            } catch (GroupException ex) {
                getLogger().error("Error looking for index of page with context:{} in table:{} with context:{}", pageContext, tableId, tableContext, ex);
            }
        }
        // Every failure path above, and a page without a sequence, ends here with the non-numbered
        // title.
        return getFormPageTitle(formId, pageId, locale);
    }

    @Override
    public String getFormPageTitle(String formId, String pageId, Locale locale) throws MissingResourceException {
        // Throws MissingResourceException up to the caller, unlike getDynamicFormPageTitle, which
        // catches model errors but not this.
        return getBundleMessage(locale, FormSection.FORM_TITLES, pageKey(formId, pageId), true);
    }

    protected String pageKey(String formId, String pageId) {
        // ("F1", "P2") gives "F1.P2". A null page id gives "F1", the form's own key.
        return pageId != null ? formId + "." + pageId : formId;
    }

    @Override
    public String getFormPageShortTitle(String formId, String pageId, Locale locale) {
        return getMessage(FormSection.FORM_TITLES, String.format(FORM_SHORT_TITLE_KEY_FORMAT, pageKey(formId, pageId)), locale, true);
    }

    public String getVoucherTitle(String key, Locale locale, Object... args) throws MissingResourceException {
        // args are passed to the bundle message as formatting arguments, with the false flag,
        // unlike the form label lookups.
        return formatBundleMessage(locale, FormSection.VOUCHERS, key, false, args);
    }

    @Override
    public List<String> getVoucherTitles(Document document, Locale locale) {
        List<String> codes = new ArrayList<String>();
        // Expects the vouchers configuration to be loaded. Titles come back in the order of the
        // generated voucher list, one per voucher, keyed by its id and formatted with its
        // arguments.
        for (Voucher v : getVouchersConfig().generateVoucherList(document)) {
            codes.add(getVoucherTitle(v.getId(), locale, v.getArguments()));
        }
        return codes;
    }

    @Override
    public String getEntityDialogId(String elementId) throws MissingResourceException {
        String message;
        // A missing locations map and a missing id both end in the same exception, but with
        // different messages. getEntityDialogPath returns null in both cases instead of throwing.
        if (getFieldLocationsMap() != null) {
            DialogLocation location = getFieldLocationsMap().getMainDialogLocation(elementId);
            if (location != null) {
                // Only the first dialog of the main location's path is returned.
                // getEntityDialogPath returns the whole path.
                return location.getFirstDialogId();
            }
            message = String.format("Error looking for location of '%s' in resource '%s%s': id not found",
                    elementId, getResourcePath(), getConfigResourceName(ConfigKey.FIELD_LOCATIONS_MAP));
        } else {
            message = String.format("Resource '%s%s' not found", getResourcePath(), getConfigResourceName(ConfigKey.FIELD_LOCATIONS_MAP));
        }
        getLogger().error("#getEntityDialogId: {}", message);
        // The exception's key is the version string, and its class name is ModelConfiguration's,
        // not this class's.
        throw new MissingResourceException(message, ModelConfiguration.class.getName(), getVersion());
    }

    @Override
    public List<String> getEntityDialogPath(String elementId) {
        if (getFieldLocationsMap() == null) {
            return null;
        }
        DialogLocation location = getFieldLocationsMap().getMainDialogLocation(elementId);
        if (location != null) {
            // The same main-location lookup as getEntityDialogId, but it returns the whole dialog
            // path.
            return location.getDialogPath();
        }
        return null;
    }

    @Override
    public String getLocationTitle(LocationRef fieldLocation, Locale locale, Document doc, Context context) {
        // Only FORM locations are handled here. All other types go straight to the superclass at
        // the end.
        if (fieldLocation.getType() == LocationType.FORM) {
            try {
                // A location whose type says FORM but whose class is not FormFieldLocation fails
                // here and falls through to the superclass title.
                FormFieldLocation formFieldLocation = (FormFieldLocation) fieldLocation;
                String formName = getFormLabel(formFieldLocation.getFormId(), locale);
                String pageName = getFormPageTitle(formFieldLocation.getFormId(), formFieldLocation.getPageId(),locale);
                // The FORM_PAGE message is formatted with two arguments: the form label and then
                // the page title.
                return getMessageText(locale, LocationTitleType.FORM_PAGE.getKey(), formName, pageName);
            } catch (ClassCastException ex) {
                String cause;
                // instanceof tells a failed cast of the location apart from a ClassCastException
                // thrown by a deeper call. Only the first gets an explanatory cause.
                if (fieldLocation instanceof FormFieldLocation) {
                    cause = "";
                } else {
                    cause = fieldLocation + " has type " + fieldLocation.getType() + " but doesn't implement " + FormFieldLocation.class.getName();
                }
                getLogger().error("#getLocationTitle: {}", cause, ex);
            }
        }
        // A MissingResourceException from the two title lookups above is not caught, so it reaches
        // the caller instead of this fallback.
        return super.getLocationTitle(fieldLocation, locale, doc, context);
    }

    @Override
    public List<String> getAliases() {
        List<String> result = new ArrayList<String>();
        // Properties DOCTYPE_AUX_EXTENSION + 0, + 1 and so on are read until the first one
        // missing. With 0 and 1 set and 2 missing, two aliases are returned and any key 3 is never
        // read.
        for (int i = 0; ; i++) {
            String s = getVersionProperty(DOCTYPE_AUX_EXTENSION + i);
            if (s == null) {
                break;
            }
            result.add(s);
        }
        return result;
    }

    @Override
    public String getDocumentExtension() {
        String extension = getVersionProperty(DOCTYPE_EXTENSION);
        // The fallback applies only when the version property is absent. An empty value would be
        // returned as it is.
        return extension != null ? extension : ".tax";
    }

    @Override
    public boolean isReadOnly(String fileName) {
        int k = fileName.lastIndexOf('.');
        // k > 0 skips names with no dot and names whose only dot is the first character, such as
        // ".tax". Those go straight to the READONLY property.
        if (k > 0) {
            // The extension keeps its dot and is compared case-insensitively: "a.TAX" matches
            // ".tax", while "a.bak" is always read-only.
            if (!fileName.substring(k).equalsIgnoreCase(getDocumentExtension())) {
                return true;
            }
        }
        // Only the exact lowercase value "yes" makes a matching file read-only.
        return "yes".equals(getVersionProperty(READONLY));
    }

    @Override
    public boolean isDialogEnabled(String dialogId, Document doc, Context context) {
        try {
            // A context with no group in the document is logged and treated as disabled.
            if (doc.hasGroup(context)) {
                DialogNode dialog = getDialogConfig().getDialogNode(dialogId);
                // Any exception here, such as a missing dialog config or an unknown dialog id, is
                // swallowed by the empty catch and yields false.
                return dialog.isEnabled(doc, context);
            }
            getLogger().error("Context:{} doesn't exist. This may be ok if the context has recently been deleted.", context);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean isFormEnabled(String formId, Document doc, Context context) {
        try {
            // A missing forms configuration or any exception yields true. isFormPageEnabled below follows
            // the same default.
            FormsConfiguration config = getFormsConfiguration();
            if (config == null) {
                return true;
            }
            return config.isFormEnabled(formId, doc, context);
        } catch (Exception e) {
            getLogger().error("VersionDescriptor.isFormEnabled", e);
            return true;
        }
    }

    @Override
    public boolean isFormPageEnabled(String formId, String pageId, Document doc, Context context) {
        try {
            FormsConfiguration config = getFormsConfiguration();
            if (config == null) {
                return true;
            }
            return config.isPageEnabled(formId, pageId, doc, context);
        } catch (Exception e) {
            getLogger().error("#isFormPageEnabled: formId:{} - pageId:{} - context:{}", formId, pageId, context, e);
            return true;
        }
    }

    @Override
    public boolean formPageHasContent(String formId, String pageId, ModelConfiguration model, Document doc, Context pageContext) {
        // Delegates with a null exclusion filter.
        return formPageHasContent(formId, pageId, model, doc, pageContext, null);
    }

    @Override
    public boolean formPageHasContent(String formId, String pageId, ModelConfiguration model, Document doc,
            Context pageContext, Set<String> exclusionFilter) {
        // Collects the value references that the page locator finds for this form page with the
        // CONTENT purpose. Each reference pairs a node id with its context.
        Collection<ContextKey> locations = getControlledValueReferences(model, doc, pageContext, 
                new PageLocator(formId, pageId), false, LocationPurpose.CONTENT);
        if (locations != null) {
            for (ContextKey ck : locations) {
                // Ids in the filter are skipped before the node is even looked up.
                if (DataUtils.collectionContains(exclusionFilter, ck.getId())) continue;
                ModelNode node = model.getNode(ck.getId());
                try {
                    // Only ContentNode nodes can count. The first one with content in its
                    // reference's own context makes the result true.
                    if (node != null && node instanceof ContentNode && 
                            ((ContentNode) node).hasContent(doc, ck.getContext())) {
                        return true;
                    }
                } catch (GroupException e) {
                    getLogger().error("#formPageHasContent: formId:{} - pageId:{} - context:{} - exclusionFilter:{}",
                            formId, pageId, pageContext, exclusionFilter, e);
                }
            }
            
        }
        return false;
    }

    @Override
    public boolean formHasContent(String formId, ModelConfiguration model, Document doc) {
        // The result is true if any page of the form has content.
        FormNode form = getFormsConfiguration().getForm(formId);
        if (form != null) {
            // Page descriptors carry their own context, so a page that occurs several times is
            // checked once per context.
            List<PageDescriptor> descriptors = form.getPageDescriptors(model, doc);
            if (descriptors != null) {
                for (PageDescriptor d : descriptors) {
                    if (formPageHasContent(formId, d.getPageId(), model, doc, d.getContext())) {
                        return true;
                    }
                }
            }
        } else {
            // A form missing from the forms configuration is logged and reported as having no
            // content.
            getLogger().error("No form:{} found in:{}", formId, getVersion());
        }
        return false;
    }

    @Override
    public org.w3c.dom.Document loadDocument(String referenceName) {
        try {
            // Reference "main" reads getResourcePath() + "forms/main.form2".
            String resource = getResourcePath() + RES_FORMS_ROOT + referenceName + ".form2";
            return new XmlReader().read(resource, false, true);
        } catch (FileNotFoundException e) {
            getLogger().error("#getPageDescriptor: id:{}", referenceName, e);
        } catch (IOException e) {
            getLogger().error("#getPageDescriptor: id:{}", referenceName, e);
        } catch (SAXException e) {
            getLogger().error("#getPageDescriptor: id:{}", referenceName, e);
        }
        return null;
    }

    protected WizardsNode getWizardsNode() {
        return (WizardsNode) getConfiguration(ConfigSection.WIZARDS);
    }


    @Override
    public WizardDefinition getWizardDefinition(String wizardId) {
        WizardsNode wizards = getWizardsNode();
        if (wizards == null) {
            // A missing wizards configuration is logged at warn level, while an unknown wizard id
            // below is only logged at info level.
            getLogger().warn("Wizard {} not found, wizard config not loaded", wizardId);
            return null;
        }
        WizardNode wizard = wizards.getWizard(wizardId);
        if (wizard == null) {
            getLogger().info("Requested wizard not found:{}", wizardId);
        }
        // The WizardNode itself is returned as the definition, or null when the id is unknown.
        return wizard;
    }

    @Override
    public Iterable<String> getDialogSequence(String wizardId) {
        // The view config's sequence takes precedence. The wizard definition is used when there is
        // no view config or when it yields null. getStateSequence follows the same rule.
        WizardViewConfig wizard = getWizardConfig(wizardId);
        Iterable<String> answer = null;
        if (wizard != null) {
            // The view config gets this object so it can resolve its sequence against these
            // resources.
            answer = wizard.getDialogSequence(this);
        }
        if (answer == null) {
            WizardDefinition cfg = getWizardDefinition(wizardId);
            if (cfg != null) {
                answer = cfg.getDialogSequence();
            }
        }
        return answer;
    }

    @Override
    public Iterable<String> getStateSequence(String wizardId) {
        WizardViewConfig wizard = getWizardConfig(wizardId);
        Iterable<String> answer = null;
        if (wizard != null) {
            // Same precedence as getDialogSequence: the view config's answer first, and the wizard
            // definition only if that is null.
            answer = wizard.getStateSequence(this);
        }
        if (answer == null) {
            WizardDefinition cfg = getWizardDefinition(wizardId);
            if (cfg != null) {
                answer = cfg.getStateSequence();
            }
        }
        return answer;
    }

    @Override
    public Iterable<String> getMainDialogSequence() {
        ItemSequence seq = (ItemSequence) getConfiguration(ConfigSection.DIALOGS_MAIN_SEQUENCE);
        // null when no main dialog sequence file was loaded.
        return seq != null ? seq.getItemIds() : null;
    }

    @Override
    public WizardValidation createWizardValidation(List<ValidationRule> rules, ModelConfiguration model) {
        // A new validation is built on every call, and nothing is cached.
        return new WizardValidation(rules, model);
    }

    public List<String> getWizardIds() {
        WizardsNode wizards = getWizardsNode();
        if (wizards == null) {
            getLogger().info("No wizards found, wizard config not loaded.");
            // An unloaded wizard configuration gives a new empty list, not null, so callers can
            // iterate it directly.
            return new ArrayList<String>();
        }
        return wizards.getWizardIds();
    }

    @Override
    public String getDocumentTypeTitle(Locale locale) {
        // Only the exact value "yes" hides the title, and it gives an empty string rather than
        // null.
        if ("yes".equals(getVersionProperty(HIDE_DOCTYPE_FOR_FRAME))) {
            return "";
        }
        return getVersionNlsMessage(DOCTYPE_TITLE, locale);
    }

    @Override
    public DialogConfigNode getDialogConfig() {
        return (DialogConfigNode) getConfiguration(ConfigSection.DIALOGS);
    }

    @Override
    public String getPathFor(String attachmentId) {
        AttachmentsConfigNode conf = getAttachmentsConfig();
        // null when no attachments configuration is loaded. Otherwise the configuration decides
        // the result for unknown ids.
        return conf != null ? conf.getAttachmentPath(attachmentId) : null;
    }

    @Override
    public AttachmentsConfigNode getAttachmentsConfig() {
        return (AttachmentsConfigNode) getConfiguration(ConfigSection.ATTACHMENTS);
    }

    @Override
    public DialogRegistry getDialogsFactory() {
        return dialogRegistry;
    }

    public boolean isCustomStorage() {
        // Fixed answer at this level. Subclasses can override it.
        return false;
    }

    @Override
    public boolean isPrintable() {
        return false;
    }

    @Override
    public IModelAdapter createSecondaryAdapter(String configId, Document document) {
        // Each of the three failure points below logs its own message and the method returns null.
        ModelAdaptersConfig adaptersConfig = getModelAdaptersConfig();
        if (adaptersConfig != null) {
            ModelAdapterConfig adapterConfig = adaptersConfig.getAdapter(configId);
            if (adapterConfig != null) {
                // The mapping class named in the adapter config is instantiated by name.
                IModelAdapter adapter = (IModelAdapter) ClassInstantiator.instantiate(adapterConfig.getMappingClass());
                if (adapter != null) {
                    // The adapter is configured from its config first, then given the model and
                    // finally the document as its context.
                    adapterConfig.configure(adapter);
                    adapter.setModel(getModel());
                    adapter.setContext(document);
                    return adapter;
                }
                // Reached when instantiation gave null. The method falls through to the final
                // null.
                getLogger().error("Could not create adapter for id:{}", configId);

            } else {
                getLogger().error("No adapter found for id:{}", configId);
            }
        } else {
            getLogger().error("Adapter registry does not exist for id:{}", configId);
        }
        return null;
    }

    /**
     * Returns the specific value of the storage name based on a model value
     */
    public String getStorageItemName(Document document) {
        try {
            // The property holds the id of a model node whose value at the global context names
            // the storage item.
            String storageItemNameProvider = getVersionProperty(STORAGE_ITEM_NAME_PROVIDER);
            if (storageItemNameProvider == null) {
                return null;
            }
            // A missing node or one that is not a ModelInstance throws, and the catch below turns
            // that into a logged null.
            ModelInstance storageItemNameProviderInstance = (ModelInstance) getModel().getNode(storageItemNameProvider);
            String storageItemName = (String) storageItemNameProviderInstance.getValue(document, MapContext.GLOBAL);
            if (storageItemName != null) {
                // Each of the characters / \ : * ? " < > | becomes an underscore: "A/B:C" gives
                // "A_B_C".
                storageItemName = storageItemName.replaceAll("[/\\\\:*?\"<>|]", "_");
            }
            return storageItemName;
        } catch (Exception e) {
            getLogger().error("#getStorageItemName: error", e);
            return null;
        }
    }

    @Override
    public void refreshTransientNodes(ModelConfiguration model, Document doc) {
        Iterable<String> transientNodes = model.getTransientNodesIds();
        if (transientNodes != null) {
            // The changed indicator's value is read before the refresh and written back at the
            // end, so the indicator ends with the value it had before the refresh.
            String changedIndicatorId = model.getChangedIndicatorId();
            Object changedIndicatorValue = null;
            if (changedIndicatorId != null) {
                try {
                    changedIndicatorValue = model.getValue(doc, MapContext.GLOBAL, changedIndicatorId);
                } catch (Exception e) {
                    getLogger().error("#refreshTransientNodes: error retrieving value of changed-indicator:{} at the global context", changedIndicatorId, e);
                }
            }
            for (String nodeId : transientNodes) {
                try {
                    ModelNode node = model.getNode(nodeId);
                    // Instances that are overridden or not calculated are reset through
                    // updateValue with null values and the INTERNAL flag. Other nodes, including
                    // non-instance nodes, are recalculated.
                    if (node instanceof ModelInstance && (((ModelInstance) node).isOverridden(doc, MapContext.GLOBAL) || !((ModelInstance) node).isCalculated(doc, MapContext.GLOBAL))) {
                        ModelInstance instance = (ModelInstance) node;
                        instance.updateValue(doc, MapContext.GLOBAL, null, null, ModelInstance.UpdateFlags.INTERNAL);
                    } else {
                        node.recalculate(doc, MapContext.GLOBAL);
                    }
                } catch (Exception e) {
                    getLogger().error("#refreshTransientNodes: error recalculating node:{}", nodeId, e);
                }
            }
            if (changedIndicatorId != null) {
                try {
                    // If the earlier read failed, changedIndicatorValue is still null and null is
                    // written back.
                    model.updateValue(doc, MapContext.GLOBAL, changedIndicatorId, changedIndicatorValue, null, ModelInstance.UpdateFlags.NONE);
                } catch (Exception e) {
                    getLogger().error("#refreshTransientNodes: error updating value of changed-indicator:{} at the global context", changedIndicatorId, e);
                }
            }
        }
    }
    
    @Override
    public ImportTransferConfig getImportTransferConfig() {
        return (ImportTransferConfig) getConfiguration(ConfigSection.IMPORT_TRANSFER);
    }

    protected DialogNode getDialogNode(String dialogId, String action) {   
        // action is used only in the log messages, to say which dialog attribute was being looked
        // up.
        String cause;
        if (getDialogConfig() == null) {
            cause = ": resource not found";
            getLogger().error("Error looking for {} of dialog '{}' in resource '{}{}'{}", 
                    action, dialogId, getResourcePath(), getConfigResourceName(ConfigSection.DIALOGS), cause);
            // A missing dialogs configuration is logged and gives null.
            return null;
        }
        DialogNode node = getDialogConfig().getDialogNode(dialogId);
        if (node == null) {
            // An unknown dialog id is logged the same way, and the null node is returned.
            cause = ": id not found";
            getLogger().error("Error looking for {} of dialog '{}' in resource '{}{}'{}", 
                    action, dialogId, getResourcePath(), getConfigResourceName(ConfigSection.DIALOGS), cause);            
        }
        return node;
    }

    @Override
    public String getOnLoadActionId(String dialogId) {
        DialogNode node = getDialogNode(dialogId, "on-load-action");
        // This getter and the four below share getDialogNode and return null when the dialog or
        // its configuration is missing.
        return node == null ? null : node.getOnLoadActionId();
    }

    @Override
    public String getPreValidationActionId(String dialogId) {
        DialogNode node = getDialogNode(dialogId, "pre-validation-action");
        return node == null ? null : node.getPreValidationActionId();
    }

    @Override
    public String getPreCancelActionId(String dialogId) {
        DialogNode node = getDialogNode(dialogId, "pre-cancel-action");
        return node == null ? null : node.getPreCancelActionId();
    }

    @Override
    public String getPreSaveActionId(String dialogId, ActionContext actionContext) {
        DialogNode node = getDialogNode(dialogId, "pre-save-action");
        // The pre-save action may depend on the action context, so the dialog node gets it to
        // choose the id.
        return node == null ? null : node.getPreSaveActionId(actionContext);
    }

    @Override
    public String getPostCloseActionId(String dialogId, ActionContext actionContext) {
        DialogNode node = getDialogNode(dialogId, "post-close-action");
        return node == null ? null : node.getPostCloseActionId(actionContext);
    }

    @Override
    public IModelAdapter createAdapter(String dialogId, Document doc) {
        DialogNode node = getDialogNode(dialogId, "model-adapter-key");
        // A missing dialog is logged by getDialogNode, but a dialog without an adapter key returns
        // null without logging.
        if (node == null) return null;
        String modelAdapterKey =  node.getModelAdapterKey();
        if (modelAdapterKey == null) return null;
        // The dialog's adapter key serves as the adapter config id, so this goes through the same
        // lookup, instantiation and wiring as other secondary adapters.
        return createSecondaryAdapter(modelAdapterKey, doc);
    }

    @Override
    public Preferences getPreferences() {
        return preferences;
    }

    @Override
    public List<String> listImportExtensions(String importerId, Document doc, final Context ctx){
        // The importer's extension nodes are filtered by whether each is included for this
        // document and context, and their order is kept.
        List<ImportableExtensionNode> list = getImporter(importerId).getImportableExtensionNodes();
        List<String> answer = new ArrayList<String>();

        for (int i=0; i<list.size(); i++){
            if (list.get(i).isIncluded(doc, ctx)){
                // extensions are returned with a leading dot
                if (list.get(i).getValue().charAt(0) != '.') {
                    // "pdf" becomes ".pdf", while ".xml" is added unchanged.
                    answer.add("." + list.get(i).getValue());
                } else answer.add(list.get(i).getValue());
            }
        }
        return answer;
    }


    /**
     * Pairs each bundle path with its FormSection kind. getBundleTypes appends these constants.
     */
    protected static enum ResourceKind implements BundleDescriptor {
        FORM_TITLES("form-titles", FormSection.FORM_TITLES),
        VOUCHERS("vouchers", FormSection.VOUCHERS);

        private String key;
        private BundleKind keyType;

        ResourceKind(String key, BundleKind keyType) {
            this.key = key;
            this.keyType = keyType;
        }

        @Override
        public String getPath() {
            // Returns the short bundle key, such as "form-titles", not a full resource path.
            return key;
        }

        @Override
        public BundleKind getType() {
            return keyType;
        }
    }


    /**
     * File descriptor for the configuration resources to be loaded by
     *   {@link ProductResources#getConfigurationTypes()}, {@link ProductResources#getDependencyConfigurationTypes()}.
     */
    protected enum ConfigFile implements ConfigTypes.ConfigFile {

        /**
         * Each constant binds a configuration file name, the IInitializable class it is read into
         * and the ConfigSection under which getConfiguration returns it.
         */
        VOUCHERS(
            "vouchers.xml",
            VouchersConfig.class,
            ConfigSection.VOUCHERS
        ),
        /**
         * This file is read into an ExportMap and stored under its own section. No accessor in
         * this class reads it back.
         */
        IMPORT_VALIDATION_MAPPING(
            "import/rules/echValidationMapping.xml",
            ExportMap.class,
            ConfigSection.IMPORT_VALIDATION_MAPPING
        ),
        IMPORT_TRANSFER(
            "import-transfer.xml",
            ImportTransferConfig.class,
            ConfigSection.IMPORT_TRANSFER
        ),
        DIALOGS(
            "dialogs.xml",
            DialogConfigNode.class,
            ConfigSection.DIALOGS
        ),
        ATTACHMENTS(
            "attachments.xml",
            AttachmentsConfigNode.class,
            ConfigSection.ATTACHMENTS
        ),
        DIALOGS_MAIN_SEQUENCE(
            "dialogs-main-sequence.xml",
            ItemSequence.class,
            ConfigSection.DIALOGS_MAIN_SEQUENCE
        ),
        DIALOGS_MENU(
            "dialogs-menu.xml",
            DialogsMenuNode.class,
            ConfigSection.DIALOGS_MENU
        ),
        FORMS(
            "forms.xml",
            FormsConfiguration.class,
            ConfigSection.FORMS
        ),
        WIZARDS(
            "wizards.xml",
            WizardsNode.class,
            ConfigSection.WIZARDS
        ),
        PRINT_SEQUENCES(
            "print-sequences.xml",
            PrintSequencesNode.class,
            ConfigSection.PRINT_SEQUENCES
        ),
        PDF417(
            "pdf417.xml",
            Pdf417Config.class,
            ConfigSection.PDF417
        ),
        ADAPTERS(
            "adapters.xml",
            ModelAdaptersConfig.class,
            ConfigSection.ADAPTERS
        ),
        CLEAR_CONFIG(
            "clear-config.xml",
            ClearConfig.class,
            ConfigSection.CLEAR_CONFIG
        );

        /**
         * Lists the thirteen sections in the same order as the enum constants above. Adding a
         * constant without adding its section here leaves it out of getConfigurationTypes.
         */
        protected final static ConfigKind[] coreKeys = new ConfigKind[] {
            ConfigSection.VOUCHERS, ConfigSection.IMPORT_VALIDATION_MAPPING,
            ConfigSection.IMPORT_TRANSFER, ConfigSection.DIALOGS,
            ConfigSection.ATTACHMENTS, ConfigSection.DIALOGS_MAIN_SEQUENCE, ConfigSection.DIALOGS_MENU, ConfigSection.FORMS,
            ConfigSection.WIZARDS, ConfigSection.PRINT_SEQUENCES, ConfigSection.PDF417, ConfigSection.ADAPTERS, ConfigSection.CLEAR_CONFIG
        };
        /**
         * Refers to the same array object as coreKeys, not a copy, so a change to an element of
         * one shows in the other.
         */
        protected final static ConfigKind[] allKeys = coreKeys;

        /**
         * Built once per constant in the constructor and returned unchanged by getDescriptor.
         */
        private ConfigDescriptor descriptor;

        ConfigFile(String fileName, Class<? extends IInitializable> cls, ConfigKind type) {
            // Every constant above uses this three-argument form, so each descriptor gets a null
            // loader.
            this(fileName, cls, type, null);
        }

        ConfigFile(String fileName, Class<? extends IInitializable> cls, ConfigKind type, ConfigLoader options) {
            descriptor = new ConfigDescriptorImpl(fileName, cls, type, options);
        }

        @Override
        public ConfigDescriptor getDescriptor() {
            return descriptor;
        }
    }
}
