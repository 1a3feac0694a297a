/*
 * Marker subtype of wizard element that adds no members of its own.
 */
package com.calbetra.wizard;

public interface VisitableElement extends WizardElement {
}
