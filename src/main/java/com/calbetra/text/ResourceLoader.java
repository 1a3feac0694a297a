/*
 * Turns a classpath XML file into an initialized configuration object. load finds the resource
 * through the owner's class and unmarshals it with a JAXB context cached per root class, in strict
 * mode when the option is on. It then unwraps and casts the root and calls initialize. Every
 * failure it catches ends in a log entry and null, and the stream is closed on every path.
 */
package com.calbetra.text;

import com.calbetra.core.BuildContext;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.jaxb.IInitializable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the XML configuration files of a version from the classpath with JAXB and initializes
 * what it read. The JAXB context of each root class is built from the class once and kept.
 */
public final class ResourceLoader {

	private static final Logger LOG = LoggerFactory.getLogger(ResourceLoader.class);

	/**
	 * A plain HashMap, touched only inside the synchronized getContext. Contexts are kept because
	 * a JAXBContext is costly to build and can be shared between threads, unlike an Unmarshaller,
	 * which load creates anew each time.
	 */
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new HashMap<Class<?>, JAXBContext>();

	private ResourceLoader() {
	}

	/**
	 * Reads the resource into an object of resourceClass and calls its initialize. An absent
	 * resource gives null, and so does a file that cannot be read, which is logged as an error.
	 * With the VALIDATE_CONFIGS option on, any element or attribute JAXB cannot place makes the
	 * file fail instead of being skipped.
	 *
	 * @param owner the version the resource belongs to; its class loader finds the resource
	 * @param resourceName the classpath resource, for example "/configsample/model.xml"
	 * @param resourceClass the root class of the file
	 * @param resourcePackageName the package of the file's classes, for the messages (may be null)
	 * @param version the version, for the messages
	 * @param label what the file is, for the messages, for example "model"
	 * @param detail more about the file, for the messages (may be null)
	 */
	public static <T extends IInitializable> T load(BuildContext owner, String resourceName, Class<T> resourceClass,
			String resourcePackageName, String version, String label, String detail) {
		// Without an owner the resource is looked up through this class; a name without a leading
		// slash resolves relative to the anchor's package.
		Class<?> anchor = owner != null ? owner.getClass() : ResourceLoader.class;
		InputStream stream = anchor.getResourceAsStream(resourceName);
		if (stream == null) {
			LOG.info("No {} for version {}: resource {} not found{}", label, version, resourceName,
					detail != null ? " (" + detail + ")" : "");
			return null;
		}
		try {
			Unmarshaller unmarshaller = getContext(resourceClass).createUnmarshaller();
			if (ToStringFormatter.isEnabled(ToStringFormatter.Option.VALIDATE_CONFIGS)) {
				// Without the option the unmarshaller keeps JAXB's default event handling.
				unmarshaller.setEventHandler(new StrictHandler(resourceName));
			}
			Object result = unmarshaller.unmarshal(stream);
			// Unmarshalling may return the root wrapped in a JAXBElement; unwrapping lets both
			// forms reach the cast.
			if (result instanceof JAXBElement) {
				result = ((JAXBElement<?>) result).getValue();
			}
			T resource = resourceClass.cast(result);
			// initialize runs before the object is handed out; a runtime exception from it is not
			// caught here and leaves load once the stream is closed.
			resource.initialize();
			return resource;
		} catch (JAXBException x) {
			LOG.error("Error reading {} of version {} from {} as {} (package {})", label, version, resourceName,
					resourceClass.getName(), resourcePackageName, x);
		} catch (ClassCastException x) {
			LOG.error("Error reading {} of version {} from {}: the root is not a {}", label, version, resourceName,
					resourceClass.getName(), x);
		} finally {
			try {
				stream.close();
			} catch (IOException x) {
				LOG.error("Failed to close {}", resourceName, x);
			}
		}
		return null;
	}

	private static synchronized JAXBContext getContext(Class<?> resourceClass) throws JAXBException {
		JAXBContext context = CONTEXTS.get(resourceClass);
		if (context == null) {
			context = JAXBContext.newInstance(resourceClass);
			CONTEXTS.put(resourceClass, context);
		}
		return context;
	}

	/**
	 * Logs every event and stops the reading at the first one.
	 */
	private static class StrictHandler implements ValidationEventHandler {

		private final String resourceName;

		StrictHandler(String resourceName) {
			this.resourceName = resourceName;
		}

		@Override
		public boolean handleEvent(ValidationEvent event) {
			// A missing locator shows as line -1.
			LOG.error("{} line {}: {}", resourceName,
					event.getLocator() != null ? event.getLocator().getLineNumber() : -1, event.getMessage());
			// Returning false makes JAXB abort with an UnmarshalException, a JAXBException that
			// load logs before it returns null.
			return false;
		}
	}
}
