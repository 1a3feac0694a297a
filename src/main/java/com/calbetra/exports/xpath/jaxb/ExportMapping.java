package com.calbetra.exports.xpath.jaxb;

/**
 * The export mapping of a version; the version makes a fresh one every time it attaches.
 */
public class ExportMapping
{
}
