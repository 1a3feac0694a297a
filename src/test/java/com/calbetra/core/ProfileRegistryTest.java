/*
 * Tests the static ProfileRegistry and SupportedVersions. It covers which names register, lookup
 * by name and by dotted extension or alias, the current profile, unregistering, re-registering,
 * clearing, and the platform check that guards registration. All of this state is static, so each
 * test registers the four names afresh. The after-each hook clears both the profiles and the
 * current selection.
 */
package com.calbetra.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.runtime.Platform;
import com.calbetra.runtime.Startup;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The registries, with the sample version and two tiny test versions (src/test/resources): sampleold is
 * read-only, sampleview open-only; "nosuch" has no configuration at all.
 */
class ProfileRegistryTest {

	@BeforeEach
	void register() {
		// nosuch is passed deliberately: registerAll skips it without failing, which the name list
		// in the second test shows.
		ProfileRegistry.registerAll("sample", "sampleold", "nosuch", "sampleview");
	}

	@AfterEach
	void clear() {
		ProfileRegistry.clear();
		// The current selection is static state as well and must not carry into the next test.
		ProfileRegistry.setCurrent(null);
	}

	@Test
	void sampleVersionIsRegisteredWithAllItsParts() {
		Profile profile = ProfileRegistry.find("sample");
		assertNotNull(profile);
		// The same profile object is used as AbstractVersion here and as ProductResources below,
		// so both casts must hold for the sample.
		AbstractVersion version = (AbstractVersion) profile;
		assertNotNull(version.getModel());
		assertNotNull(version.getModel().getNode("income"));
		assertNotNull(version.getValidator());
		assertNotNull(version.getModelActionRegistry());
		assertNotNull(((ProductResources) profile).getWizardDefinition("wizard.main"));
		// Importers and exporters are looked up by a format key, xml and scantax here.
		assertNotNull(version.getImporter("xml"));
		assertNotNull(version.getExporter("scantax"));
	}

	@Test
	void registryFindsVersionsByNameAndByExtensionOrAliasIgnoringCase() {
		// a name whose configuration cannot be loaded is left out; the others keep their order
		assertEquals(List.of("sample", "sampleold", "sampleview"), ProfileRegistry.names());
		assertNull(ProfileRegistry.find("nosuch"));
		// getVersion returns the name the profile was registered under.
		assertEquals("sampleold", ProfileRegistry.find("sampleold").getVersion());
		// read-only and open-only versions are not offered for new documents
		assertEquals(List.of("sample"), ProfileRegistry.listVisible());

		// findByAlias returns a name, not a profile; aliases need their leading dot and match
		// regardless of case, so .SMP and .Sample both give sample while smp gives null.
		assertEquals("sample", ProfileRegistry.findByAlias(".SMP"));
		assertEquals("sample", ProfileRegistry.findByAlias(".Sample"));
		assertEquals("sampleold", ProfileRegistry.findByAlias(".smo"));
		assertEquals("sampleview", ProfileRegistry.findByAlias(".VIEW"));
		assertNull(ProfileRegistry.findByAlias("smp"));
		assertNull(ProfileRegistry.findByAlias(".tax"));
	}

	@Test
	void currentVersionUnregisterAndClear() {
		assertNull(ProfileRegistry.getCurrent());
		ProfileRegistry.setCurrent("sampleold");
		assertSame(ProfileRegistry.find("sampleold"), ProfileRegistry.getCurrent());
		// Selecting an unregistered name leaves no current profile; the previous one is not kept.
		ProfileRegistry.setCurrent("nosuch");
		assertNull(ProfileRegistry.getCurrent());

		// the first profile registered under a name stays
		Profile sample = ProfileRegistry.find("sample");
		ProfileRegistry.register(null, "sample", new ProductResources("sampleview"));
		assertSame(sample, ProfileRegistry.find("sample"));

		Profile old = ProfileRegistry.find("sampleold");
		// unregister reports whether it removed anything: true the first time, false for the same
		// name again.
		assertTrue(ProfileRegistry.unregister("sampleold"));
		assertFalse(ProfileRegistry.unregister("sampleold"));
		assertNull(ProfileRegistry.find("sampleold"));
		assertEquals(List.of("sample", "sampleview"), ProfileRegistry.names());
		// Registering the same object again appends its name at the end, so names() follows
		// registration order, not the earlier position.
		ProfileRegistry.register(null, "sampleold", old);
		assertEquals(List.of("sample", "sampleview", "sampleold"), ProfileRegistry.names());

		ProfileRegistry.setCurrent("sample");
		// clear empties the names, the lookups and the visible list, and also drops the current
		// profile selected just before.
		ProfileRegistry.clear();
		assertTrue(ProfileRegistry.names().isEmpty());
		assertNull(ProfileRegistry.find("sample"));
		assertNull(ProfileRegistry.getCurrent());
		assertTrue(ProfileRegistry.listVisible().isEmpty());
	}

	@Test
	void supportedVersionsRegisterOnlyLoadableVersions() {
		// As with ProfileRegistry, an unloadable name is skipped without failing registration of
		// the other.
		SupportedVersions.registerVersions(new String[] { "sampleold", "nosuch" });
		SupportedVersion old = SupportedVersions.findVersion("sampleold");
		assertNotNull(old);
		assertEquals("name", old.getModel().getNode("name").getId());
		// The read-only marking of sampleold is a version property whose value is yes.
		assertEquals("yes", old.getVersionProperty(ConfigKeys.READONLY));
		assertNull(SupportedVersions.findVersion("nosuch"));
		// A null name answers null instead of throwing.
		assertNull(SupportedVersions.findVersion(null));
		assertTrue(SupportedVersions.listVersions().contains("sampleold"));
		assertFalse(SupportedVersions.listVersions().contains("nosuch"));
	}

	@Test
	void registrationNeedsASupportedPlatform() {
		// ProfileRegistry.register runs this check first; the running JVM passes it
		Startup.check(Platform.current());
		// Each of these two platforms differs from the other in one argument, and both fail with
		// IllegalStateException, as does a null platform.
		assertThrows(IllegalStateException.class, () -> Startup.check(new Platform(11, "Linux", "amd64", true)));
		assertThrows(IllegalStateException.class, () -> Startup.check(new Platform(17, "Linux", "amd64", false)));
		assertThrows(IllegalStateException.class, () -> Startup.check(null));
	}
}
