/*
 * Checks that required parameter names are present, builds Configurable implementations from a
 * class name looked up in Properties, and wraps model reads and updates. Creation runs from
 * createFromMappings to createFromClassName and ClassInstantiator, then checkParams, and configure
 * only once checkParams accepts the config. Each failure along that path, and each caught model
 * exception, is turned into a null result or a plain return instead of being thrown, with most of
 * them logged.
 */
package com.calbetra.text;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelHelper {
	private static final Logger logger = LoggerFactory.getLogger(ModelHelper.class);

	/**
	 * Checks that all mandatory parameters are contained in the map. A missing
	 * parameter is logged as an error and {@code false} is returned; no
	 * exception is thrown.
	 */
	public static boolean checkMandatoryParams(Map<String, ?> params, String... mandatoryParams) {
		return checkMandatoryParamsFull(true, false, params, mandatoryParams);
	}

	public static boolean checkMandatoryParamsFull(boolean log, boolean throwExceptionIfMissing, Map<String, ?> params,
			String... mandatoryParams) throws IllegalArgumentException {
		// Keys only need to be present, so a key mapped to null passes; an empty mandatory list
		// passes even with a null params map.
		if (mandatoryParams == null || mandatoryParams.length == 0) {
			return true;
		}
		String error = null;
		if (params == null) {
			error = "The following parameters are mandatory: " + Arrays.toString(mandatoryParams);
		} else {
			// The loop does not stop at the first gap, so the message names the last missing
			// parameter: with mandatory a, b, c and only b present, it reports 'c'.
			for (String paramName : mandatoryParams) {
				if (!params.containsKey(paramName)) {
					error = "Parameter '" + paramName + "' is mandatory";
				}
			}
		}
		if (error != null) {
			if (log) {
				logger.error("#checkParameters: error for params:{} - mandatoryParams:{} - {}", params, mandatoryParams,
						error);
			}
			// After optional logging, throwing takes precedence over the false return.
			if (throwExceptionIfMissing) {
				throw new IllegalArgumentException(error);
			}
			return false;
		}
		return true;
	}


	public static <T extends Configurable> T createFromMappings(Properties mappings, String keyName, Map<String, String> config, Class<T> interfaceClass) {
		T result = null;
		// Throwable is caught, so class-loading errors and any failure escaping
		// createFromClassName also end as a logged null.
		try {
			if (mappings == null) {
				logger.error("Mappings are null => no mapping could be found for {} with key {}", interfaceClass.getName(), keyName);
			} else {
				String className = mappings.getProperty(keyName);
				if (className == null) {
					logger.error("No mapping could be found for {} with key {} in mappings {}", 
							new Object[] {interfaceClass.getName(), keyName, mappings});
				} else {
					result = createFromClassName(className, config, interfaceClass);
				}
			}
		} catch (Throwable e) {
			logger.error("Error creating {} with key {}", interfaceClass.getName(), keyName, e);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Configurable> T createFromClassName(String className, Map<String, String> config, Class<T> interfaceClass) {
		T result = null;
		try {
			// The cast only checks Configurable, the erasure of T, so an instance of another
			// Configurable type is not rejected here; a non-Configurable class fails with
			// ClassCastException, caught below.
			result = (T) ClassInstantiator.instantiate(className);
			// A false checkParams yields null without logging, and configure is never called on
			// that instance.
			if (!result.checkParams(config)) {
				result = null;
			} else {
				result.configure(config);
			}
		} catch (Throwable e) {
			logger.error("Error creating {} implemented by class {}", interfaceClass.getName(), className, e);
			result = null;
		}
		return result;
	}


	public static Object getValue(ModelConfiguration model, Document doc, Context context, String id) {
		Exception error = null;
		try {
			// A null return is ambiguous: it is either the model's value or the result of a caught
			// ContextException or GroupException, which is logged.
			return model.getValue(doc, context, id);
		} catch (ContextException | GroupException e) {
			error = e;
		}
		if (error != null) {
			logger.error("#getValue: error for context:{} and modelId:{}", context, id, error);
		}
		return null;
	}

	public static void updateValue(ModelConfiguration model, Document doc, Context context, String id, Object value, ChangeEvent update) {
		Exception error = null;
		try {
			// Updates are always flagged as USER; any of the three checked exceptions is logged
			// and swallowed, so the caller gets no failure signal.
			model.updateValue(doc, context, id, value, update, ModelInstance.UpdateFlags.USER);
		} catch (ConstraintsException | ContextException | GroupException e) {
			error = e;
		}
		if (error != null) {
			logger.error("#updateValue: error for context:{} - modelId:{} - value:{} - updates:{}", context, id, value,
					update, error);
		}
	}

}
