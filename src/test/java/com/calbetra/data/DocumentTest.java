/*
 * Tests the in-memory document model: typed elements in groups keyed by contexts, and how contexts
 * match and combine. It also covers list containers whose counted rows follow each row's active
 * state, listeners on a context state, and map containers that convert keys and values to their
 * declared types. Each test builds its own document, so none depends on another.
 */
package com.calbetra.data;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.data.container.ContainerConstraintsException;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DocumentTest {

	@Test
	void buildsAndEditsADocument() throws Exception {
		Document doc = new DefaultDocument();
		doc.createGlobalGroup();
		// The global group is found through a context built from an empty JSON object.
		Group global = doc.getGroup(new MapContext("{}"));
		global.createElement("name", Document.ValueType.STRING).setValue("Muster");
		// Values given as strings are converted by the element's type: 1200 reads back as the Long
		// 1200L, and 0.25 as a Double.
		global.createElement("income", Document.ValueType.INTEGER).setValue("1200");
		global.createElement("rate", Document.ValueType.FLOAT).setValue("0.25");
		global.createElement("married", Document.ValueType.BOOLEAN).setValue("true");
		// The date string is day.month.year, so 1.12.2007 reads back as 1 December 2007.
		global.createElement("birth", Document.ValueType.DATE).setValue("1.12.2007");
		global.createElement("note", Document.ValueType.TEXT).setValue("line1\nline2");

		assertEquals("Muster", value(global, "name"));
		assertEquals(1200L, value(global, "income"));
		assertEquals(0.25, value(global, "rate"));
		assertEquals(Boolean.TRUE, value(global, "married"));
		// The dates are compared by getTime, because Calendar.equals also compares fields such as
		// the time zone, not just the instant.
		assertEquals(new GregorianCalendar(2007, Calendar.DECEMBER, 1).getTime(), ((Calendar) value(global, "birth")).getTime());
		assertEquals("line1\nline2", value(global, "note"));

		Context row = new MapContext("{\"child\":1}");
		Group childGroup = doc.createGroup(row);
		childGroup.createElement("age", Document.ValueType.INTEGER).setValue(7L);
		// The group made for child 1 is found again through a context built another way with the
		// same attributes, so lookup goes by attributes, not identity.
		assertSame(childGroup, doc.getGroup(new MapContext("{}").withAttribute("child", 1)));
		// No group exists for child 2, and getGroup throws GroupException instead of returning
		// null.
		assertThrows(GroupException.class, () -> doc.getGroup(row.withAttribute("child", 2)));
	}

	@Test
	void contextsCompareByAttributes() throws Exception {
		MapContext a = new MapContext("{\"a\":1}");
		MapContext ab = new MapContext("{\"a\":1,\"b\":\"x\"}");
		// matches holds only one way: a matches ab, which has all of a's attributes and more, but
		// ab does not match a.
		assertTrue(a.matches(ab));
		assertFalse(ab.matches(a));
		assertEquals(ab, a.withAttribute("b", "x"));
		assertEquals(a, ab.withoutAttribute("b"));
		// On merge the argument's values win, so a becomes 2 and b is added.
		assertEquals(new MapContext("{\"a\":2,\"b\":\"x\"}"), a.merge(new MapContext("{\"a\":2,\"b\":\"x\"}")));
		assertEquals(ab, new MapContext(ab.toJson()));
		// Setting b to null gives a context that still matches itself but no longer matches ab,
		// where b is x.
		Context noB = a.withAttribute("b", null);
		assertTrue(noB.matches(noB));
		assertFalse(noB.matches(ab));
	}

	@Test
	void listContainerKeepsRowsInOrderAndFollowsActivation() {
		Document doc = new DefaultDocument();
		doc.createGlobalGroup();
		Group global = doc.getGroups().get(MapContext.GLOBAL);
		ListContainer table = global.createListContainer("t");
		Context r0 = table.newItemContext(MapContext.GLOBAL);
		Context r1 = table.newItemContext(MapContext.GLOBAL);
		Context r2 = table.newItemContext(MapContext.GLOBAL);
		table.add(r0);
		table.add(r1);
		table.add(r2);
		// After three rows the id counter is 3, and r1 sits at index 1.
		assertEquals(3, table.getIdCounter());
		assertEquals(1, table.indexOf(r1));

		doc.getContextState(r1).setActive(false);
		// An inactive row drops out of size(), yet countItems(false) still counts all three; once
		// reactivated, r1 is back in its original place.
		assertEquals(2, table.size());
		assertEquals(3, table.countItems(false));
		doc.getContextState(r1).setActive(true);
		assertEquals(java.util.List.of(r0, r1, r2), table.getItems());

		// removeAt returns the removed context, and the remaining rows move up.
		assertSame(r0, table.removeAt(0));
		assertEquals(java.util.List.of(r1, r2), table.getItems());
	}

	@Test
	void removedListenerIsNoLongerTold() {
		DefaultContextState state = new DefaultContextState(MapContext.GLOBAL);
		int[] calls = new int[1];
		// The counter lives in an array because a lambda may only capture effectively final
		// locals.
		ContextListener listener = s -> calls[0]++;
		state.addListener(listener);
		state.setActive(false);
		// The one call comes from the first setActive; after removal the second change is not
		// reported, so the count stays 1.
		assertTrue(state.removeListener(listener));
		state.setActive(true);
		assertEquals(1, calls[0]);
	}

	@Test
	void mapContainerConvertsKeysAndValues() throws Exception {
		Group global = new DefaultDocument().createGroup(MapContext.GLOBAL);
		// Keys are declared INTEGER and values BOOLEAN.
		MapContainer dict = global.createMapContainer("d", Document.ValueType.INTEGER, Document.ValueType.BOOLEAN);
		dict.putEntry("3", "true");
		// The string key 3 and value true are stored as Long 3 and Boolean.TRUE, so lookup by 3L
		// finds the entry.
		assertEquals(Boolean.TRUE, dict.getEntry(3L));
		// Putting null removes the entry and returns the old value, and the int key 3 reaches the
		// same Long entry.
		assertEquals(Boolean.TRUE, dict.putEntry(3, null));
		assertTrue(dict.getEntries().isEmpty());
		// A null key and a key that is not a number are both rejected with
		// ContainerConstraintsException.
		assertThrows(ContainerConstraintsException.class, () -> dict.putEntry(null, "x"));
		assertThrows(ContainerConstraintsException.class, () -> dict.putEntry("not a number", "true"));
	}

	private static Object value(Group group, String name) {
		// Every element created here is a FlaggedValueElement, which is what exposes getValue.
		return ((FlaggedValueElement) group.getElement(name)).getValue();
	}
}
