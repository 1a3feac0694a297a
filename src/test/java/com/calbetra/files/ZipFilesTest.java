/*
 * Round-trips archives between ZipFileCreator, ZipFileReader, ZipFileExtractor and
 * ZipStreamExtractor in a temporary directory. archive writes two files, one stored under sub/.
 * The tests check listing, single and full extraction, the error for a missing archive, and that
 * an entry with "../" is refused by all three readers with nothing written outside the target.
 */
package com.calbetra.files;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipFilesTest {

	@TempDir
	Path dir;

	private File archive() throws IOException {
		File a = Files.writeString(dir.resolve("a.txt"), "alpha").toFile();
		File b = Files.writeString(dir.resolve("b.txt"), "beta").toFile();
		String zip = dir.resolve("out.zip").toString();
		// The constructor writes the archive at once; the entry names pair up with the files by
		// position.
		new ZipFileCreator(zip, List.of(a, b), List.of("a.txt", "sub/b.txt"));
		return new File(zip);
	}

	@Test
	void createdArchiveIsListedAndReadBack() throws IOException {
		File zip = archive();
		File target = dir.resolve("read").toFile();
		ZipFileReader reader = new ZipFileReader(zip.getPath(), target.getPath());
		assertEquals(List.of("a.txt", "sub/b.txt"), reader.listEntries());
		// Extracting a nested entry also creates its sub folder under the target.
		reader.extractEntry("sub/b.txt");
		assertEquals("beta", Files.readString(target.toPath().resolve("sub/b.txt")));
	}

	@Test
	void extractorsExtractEverything() throws IOException {
		File zip = archive();
		File fromFile = dir.resolve("x1").toFile();
		ZipFileExtractor fileExtractor = new ZipFileExtractor(zip, fromFile);
		fileExtractor.extractAll();
		fileExtractor.close();
		assertEquals("alpha", Files.readString(fromFile.toPath().resolve("a.txt")));
		assertEquals("beta", Files.readString(fromFile.toPath().resolve("sub/b.txt")));

		File fromStream = dir.resolve("x2").toFile();
		try (InputStream in = new FileInputStream(zip)) {
			ZipStreamExtractor streamExtractor = new ZipStreamExtractor(in, fromStream);
			streamExtractor.extractAll();
		}
		assertEquals("beta", Files.readString(fromStream.toPath().resolve("sub/b.txt")));

		File missing = dir.resolve("missing.zip").toFile();
		// The constructor runs before assertThrows, so it must not fail for a missing file; only
		// extractAll throws.
		assertThrows(IOException.class, new ZipFileExtractor(missing, fromFile)::extractAll);
	}

	@Test
	void entryOutsideTheTargetIsRefused() throws IOException {
		File evil = dir.resolve("evil.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
			// An entry name that climbs out of the target folder.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write("x".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		File target = dir.resolve("t").toFile();
		target.mkdirs();
		ZipFileExtractor fileExtractor = new ZipFileExtractor(evil, target);
		assertThrows(IOException.class, fileExtractor::extractAll);
		fileExtractor.close();
		try (InputStream in = new FileInputStream(evil)) {
			assertThrows(IOException.class, () -> new ZipStreamExtractor(in, target).extractAll());
		}
		assertThrows(IOException.class, () -> new ZipFileReader(evil.getPath(), target.getPath()).extractAll());
		// No reader may leave the file above the target, even though each of them throws.
		assertFalse(dir.resolve("escaped.txt").toFile().exists());
	}
}
