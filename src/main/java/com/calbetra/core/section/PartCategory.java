package com.calbetra.core.section;

/**
 * The category a configuration or resource part belongs to.
 */
public interface PartCategory {
}
