package com.calbetra.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProfileRegistryTest {

	@AfterEach
	void clear() {
		ProfileRegistry.clear();
	}

	@Test
	void sampleVersionIsRegisteredWithAllItsParts() {
		ProfileRegistry.registerAll("sample");
		Profile profile = ProfileRegistry.find("sample");
		assertNotNull(profile);
		AbstractVersion version = (AbstractVersion) profile;
		assertNotNull(version.getModel());
		assertNotNull(version.getModel().getNode("income"));
		assertNotNull(version.getValidator());
		assertNotNull(version.getModelActionRegistry());
		assertNotNull(((ProductResources) profile).getFormSettings("wizard.main"));
		assertNotNull(version.getImporter("xml"));
		assertNotNull(version.getExporter("scantax"));
	}
}
