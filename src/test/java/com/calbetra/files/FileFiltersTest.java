/*
 * Tests the file filters and the line-ending writer on real files in a JUnit temporary directory.
 * ExtensionFileFilter matches extensions regardless of case and trailing spaces, accepts
 * directories, and appends its first extension to names that have none. CrlfWriter has to turn
 * lone LF into CRLF while keeping CR state across separate write calls.
 */
package com.calbetra.files;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFiltersTest {

	@TempDir
	Path dir;

	@Test
	void filtersAcceptAndTransformNames() throws Exception {
		File sub = Files.createDirectory(dir.resolve("sub")).toFile();
		// The trailing space and upper case in the name must still match ".tax".
		File tax = Files.writeString(dir.resolve("Return.TAX "), "").toFile();
		File other = Files.writeString(dir.resolve("notes.txt"), "").toFile();

		ExtensionFileFilter filter = new ExtensionFileFilter("Tax files", new String[] { ".tax", ".tx2" });
		assertTrue(filter.accept(tax));
		// Directories pass the extension filter so that folders can still be browsed.
		assertTrue(filter.accept(sub));
		assertFalse(filter.accept(other));
		assertEquals(List.of("Return.TAX ", "sub"), List.of(dir.toFile().list(filter)).stream().sorted().toList());
		assertEquals("return.tax", filter.transformName("return"));
		// A name that already has an accepted extension keeps it and its case.
		assertEquals("return.TAX", filter.transformName("return.TAX"));

		DirectoryFileFilter dirs = new DirectoryFileFilter("Folders");
		assertTrue(dirs.accept(sub));
		assertFalse(dirs.accept(other));
		assertEquals("any", dirs.transformName("any"));
	}

	@Test
	void crlfWriterTurnsLfIntoCrlf() throws Exception {
		StringWriter target = new StringWriter();
		try (Writer out = new CrlfWriter(target)) {
			out.write("a\nb\r");
			// The CR at the end of the first write and the LF that starts this one must form one
			// CRLF, not two.
			out.write("\nc\n");
		}
		assertEquals("a\r\nb\r\nc\r\n", target.toString());
	}
}
