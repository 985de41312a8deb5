/*
 * Checks how BundleSymbolicName reads a bundle's symbolic name: from a folder holding
 * META-INF/MANIFEST.MF, from a workspace project whose manifest PDEProject locates, and from a
 * header value or a manifest stream. Each case expects only the name, or null where none can be
 * read.
 */
package org.eclipse.e4.tools.emf.ui.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.pde.internal.core.project.PDEProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

class BundleSymbolicNameTest {

	/**
	 * The singleton directive after the semicolon must be dropped, so each expected value is plain
	 * com.example.app.
	 */
	private static final String MANIFEST = "Manifest-Version: 1.0\nBundle-SymbolicName: com.example.app;singleton:=true\n";

	@Test
	void bundleDirectory(@TempDir Path dir) throws Exception {
		assertNull(BundleSymbolicName.of(dir.toFile()));

		Path manifest = Files.createDirectory(dir.resolve("META-INF")).resolve("MANIFEST.MF");
		Files.writeString(manifest, "Manifest-Version: 1.0\n");
		// A manifest without Bundle-SymbolicName yields null, as does passing the manifest file
		// itself instead of its folder.
		assertNull(BundleSymbolicName.of(dir.toFile()));

		Files.writeString(manifest, MANIFEST);
		assertEquals("com.example.app", BundleSymbolicName.of(dir.toFile()));
		assertNull(BundleSymbolicName.of(manifest.toFile()));
	}

	@Test
	void workspaceProject() throws Exception {
		IProject project = mock(IProject.class);
		IFile manifest = mock(IFile.class);
		// The static stub holds only inside this block; the bare manifest mock answers exists()
		// with false, so the first call expects null.
		try (MockedStatic<PDEProject> pde = mockStatic(PDEProject.class)) {
			pde.when(() -> PDEProject.getManifest(project)).thenReturn(manifest);
			assertNull(BundleSymbolicName.of(project));

			when(manifest.exists()).thenReturn(true);
			when(manifest.getContents()).thenReturn(new ByteArrayInputStream(MANIFEST.getBytes(StandardCharsets.UTF_8)));
			assertEquals("com.example.app", BundleSymbolicName.of(project));

			// A CoreException from reading the contents is expected to yield null.
			when(manifest.getContents()).thenThrow(new CoreException(Status.error("unreadable")));
			assertNull(BundleSymbolicName.of(project));
		}
	}

	@Test
	void header() throws Exception {
		assertNull(BundleSymbolicName.fromHeader(null));
		// The header name is matched ignoring case, and its directive is dropped too.
		assertEquals("com.example.app", BundleSymbolicName.parse(new ByteArrayInputStream(
				"bundle-symbolicname: com.example.app; fragment-attachment:=never\n".getBytes(StandardCharsets.UTF_8))));
	}
}
