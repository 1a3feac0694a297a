/*
 * Defines the contract of a document: a dirty flag, a String major and a Long minor version, an
 * id, a password, and a map of groups keyed by Context. Group lifecycle runs through
 * createGlobalGroup, createGroup, getGroup, hasGroup and removeGroup, while clearGroups and reset
 * clear the document at two depths. ValueType lists the simple element types, and each constant
 * pairs its label with a conversion into the stored form by delegating to the matching container
 * class. accept hands the whole document to a visitor.
 */
package com.calbetra.data;

import com.calbetra.data.container.BooleanContainer;
import com.calbetra.data.container.ContainerConstraintsException;
import com.calbetra.data.container.DateContainer;
import com.calbetra.data.container.DoubleContainer;
import com.calbetra.data.container.IntegerContainer;
import com.calbetra.data.container.StringContainer;
import com.calbetra.data.container.TextContainer;

import java.io.IOException;
import java.util.Map;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Groups and context states are keyed by Context, so the equals and hashCode of Context decide
 * which group a lookup finds.
 */
public interface Document {

	void setDirty(boolean dirty);

	boolean isDirty();

	void setMajorVersion(String version);

	/**
	 * The minor version is a boxed Long, so unlike a primitive it can be null.
	 */
	void setMinorVersion(Long version);

	String getMajorVersion();

	Long getMinorVersion();

	void accept(DocumentVisitor visitor) throws IOException;

	void createGlobalGroup();

	/**
	 * Clears all the {@link Group groups}, but preserves the id, password and
	 * document version
	 */
	void clearGroups();

	/**
	 * Resets the document State. It removes all the groups, drops the id, the
	 * password and version
	 */
	void reset();

	void removeGroup(Context context);

	void setId(String id);

	String getId();

	/**
	 * The password travels as a char array, not as a String.
	 */
	char[] getPassword();

	void setPassword(char[] password);

	/**
	 * Simple value types of {@link DataElement data elements}.
	 */
	@XmlType(name = "simpleValueType")
	public enum ValueType implements ValueTypeHandler {

		/**
		 * Each label equals both its constant name and its XML value; fromLabel matches labels
		 * ignoring case.
		 */
		@XmlEnumValue("INTEGER")
		INTEGER("INTEGER") {
			// Integer values are held as longs.
			@Override
			public Object convert(Object input) throws ContainerConstraintsException {
				return IntegerContainer.toLong(input);
			}
		},
		@XmlEnumValue("FLOAT")
		FLOAT("FLOAT") {
			@Override
			public Object convert(Object input) throws ContainerConstraintsException {
				return DoubleContainer.toDouble(input);
			}
		},
		@XmlEnumValue("STRING")
		STRING("STRING") {
			@Override
			public Object convert(Object input) throws ContainerConstraintsException {
				return StringContainer.toStringValue(input);
			}
		},
		@XmlEnumValue("TEXT")
		TEXT("TEXT") {
			@Override
			public Object convert(Object input) throws ContainerConstraintsException {
				return TextContainer.toTextValue(input);
			}
		},
		@XmlEnumValue("BOOLEAN")
		BOOLEAN("BOOLEAN") {
			@Override
			public Object convert(Object input) throws ContainerConstraintsException {
				return BooleanContainer.toBoolean(input);
			}
		},
		@XmlEnumValue("DATE")
		DATE("DATE") {
			@Override
			public Object convert(Object input) throws ContainerConstraintsException {
				return DateContainer.toDate(input);
			}

		};

		/**
		 * Set once by the constructor. It serves both getLabel and the case-insensitive matching
		 * in fromLabel.
		 */
		private String label;

		private ValueType(String label) {
			this.label = label;
		}

		@Override
		public String getLabel() {
			return label;
		}
		
		/**
		 * Case-insensitive lookup. Returns null for an unknown or null label rather than throwing.
		 */
		public static ValueType fromLabel(String label) {
			// Linear scan over the six constants in declaration order. Example:
			// fromLabel("Boolean") finds BOOLEAN, while fromLabel(null) falls through to null
			// because equalsIgnoreCase(null) is false.
			for (ValueType next : ValueType.values()) {
				if (next.label.equalsIgnoreCase(label)) {
					return next;
				}
			}
			return null;
		}

	}

	/**
	 * Pairs a label with a conversion. MapContainer uses one handler for keys and another for
	 * values.
	 */
	public interface ValueTypeHandler {

		String getLabel();

		/**
		 * ValueType's constants implement this by delegating to their container's static
		 * converter, for example INTEGER goes through IntegerContainer.toLong. A rejected input
		 * surfaces as ContainerConstraintsException.
		 */
		Object convert(Object input) throws ContainerConstraintsException;

	}

	Group createGroup(Context context);

	/**
	 * @return the whole map of groups
	 */
	Map<Context, Group> getGroups();

	/**
	 * Throws GroupException, not null, when no group has that context.
	 */
	Group getGroup(Context context) throws GroupException;

	/**
	 * Lets a caller test for a group first, because getGroup throws instead of returning null.
	 */
	boolean hasGroup(Context context);

	/**
	 * In DefaultDocument this creates and stores a state on first request instead of failing.
	 */
	ContextState getContextState(Context context);

}
