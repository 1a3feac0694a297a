/*
 * Checked exception that importData and custom importers throw to stop an import. The two-argument
 * form keeps the underlying XPath or constraint error as its cause.
 */
package com.calbetra.imports.exception;

/**
 * Raised when an import cannot go on: the source document is not acceptable to the import map, or
 * a value could not be taken over and the map is not lenient. It aborts the whole import.
 */
@SuppressWarnings("serial")
public class ImportException extends Exception
{
    public ImportException(String message)
    {
        super(message);
    }

    public ImportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
