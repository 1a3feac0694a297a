/*
 * Reads a preference value by key for "preference(key)", using the profile registered for the
 * document's major version. Each evaluation also registers a PreferenceListener bound to the
 * current document and context. A later preference change then reports this function's source as
 * changed, so the expression can be evaluated again.
 */
package com.calbetra.expression;

import com.calbetra.event.ChangeEvent;
import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.preferences.PreferenceChangeListener;
import com.calbetra.preferences.Preferences;
import com.calbetra.text.DataUtils;

import java.util.List;

public class FuncPreference extends AbstractFunction {
	public static final String FUNC_NAME = "preference";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 1) {
			throw new ParseError("preference: incorrect param count (1 expected: the key of the preference)",
				parser.currentInput(), parser.currentPosition());
		}
	}


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public Object evaluate(Document data, Context context) {
		Object result = null;
		try {
			Profile profile = ProfileRegistry.find(data.getMajorVersion());
			// A missing profile or preference store gives null without registering a listener.
			if (profile == null) {
				return null;
			}
			Preferences prefs = profile.getPreferences();
			if (prefs == null) {
				return null;
			}
			// The listener is registered before the key is evaluated, so a null key still leaves a
			// listener in place.
			prefs.addListener(new PreferenceListener(data, context));
			Object key = getParameter(0).evaluate(data, context);
			if (key == null) {
				return null;
			}
			// A missing key falls back to the null default.
			result = prefs.get(key.toString(), null);
			return result;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}

	
	/**
	 * Carries the document and context of one evaluation so the change notification is raised for
	 * the right data.
	 */
	protected class PreferenceListener implements PreferenceChangeListener{
		private Document document;
		private Context context;
	
		public PreferenceListener(Document document, Context context) {
			this.document = document;
			this.context = context;
		}
	
		
		@Override
		public void onChanged(String key, Object newValue) {
			// The changed key and value are ignored, so any preference change triggers the
			// notification.
			FuncPreference.this.sourceChanged(FuncPreference.this, document, context, new ChangeEvent());
		}
		
		
		@Override
		public boolean equals(Object obj) {
			// Two listeners are equal when their document and context compare equal via
			// DataUtils.isEqual, so repeated evaluations for the same data produce equal
			// listeners. hashCode below combines the same two fields to stay consistent with this.
			if(obj == null || !(obj instanceof PreferenceListener)) {
				return false;
			}
			
			PreferenceListener pl = (PreferenceListener)obj;
			return DataUtils.isEqual(document, pl.document)
				&& DataUtils.isEqual(context, pl.context);
		}
		
		
		@Override
		public int hashCode() {
			return document.hashCode() * 2 + context.hashCode();
		}
	}
}
