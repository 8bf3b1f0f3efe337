/*
 * Checks two helpers: Tools.addManifest, which copies a jar to a new file with a replaced
 * manifest, and GenerateFlagClass, which writes an empty marker class whose name depends on the
 * debug flag. Results are read back with JarFile and Files and compared exactly.
 */
package cn.dortetra.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Drains the stream into a byte array and closes it, so entry contents can be compared byte
	 * for byte.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void addManifestReplacesManifestAndKeepsEntries() throws Exception {
		// 5000 bytes span several reads of the helper's 1024-byte buffer, and the i*31 pattern
		// varies, so a truncated or reordered copy would not match.
		byte[] big = new byte[5000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i * 31);
		Manifest rawManifest = new Manifest();
		rawManifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		rawManifest.getMainAttributes().putValue("Main-Class", "demo.Old");
		File raw = tmp.newFile("raw.jar");
		// The source jar already has a manifest naming demo.Old, so the Main-Class assertion shows
		// the manifest was replaced rather than kept.
		JarOutputStream out = new JarOutputStream(new FileOutputStream(raw), rawManifest);
		out.putNextEntry(new ZipEntry("demo/App.class"));
		out.write(big);
		out.putNextEntry(new ZipEntry("demo/app.properties"));
		out.write("name=demo".getBytes());
		out.close();
		File maniFile = tmp.newFile("MANIFEST.MF");
		FileOutputStream mani = new FileOutputStream(maniFile);
		mani.write("Manifest-Version: 1.0\nMain-Class: demo.App\n".getBytes());
		mani.close();
		File target = new File(tmp.getRoot(), "release.jar");

		Tools.addManifest(raw, target, maniFile);

		JarFile jar = new JarFile(target);
		assertEquals("demo.App", jar.getManifest().getMainAttributes().getValue("Main-Class"));
		assertArrayEquals(big, read(jar.getInputStream(jar.getEntry("demo/App.class"))));
		assertArrayEquals("name=demo".getBytes(), read(jar.getInputStream(jar.getEntry("demo/app.properties"))));
		jar.close();
	}

	@Test
	public void generatesDebugAndReleaseFlagClass() throws Exception {
		File dir = tmp.getRoot();
		File debug = GenerateFlagClass.generateFlagClass(dir, true);
		// Both calls share one folder; the flag alone picks the class and file name, so the two
		// files exist side by side.
		File release = GenerateFlagClass.generateFlagClass(dir, false);
		assertEquals(new File(dir, "com/sina/weibo/WeiboFlagDebug.java"), debug);
		assertEquals("package com.sina.weibo;\n\npublic class WeiboFlagDebug{}",
				new String(Files.readAllBytes(debug.toPath())));
		assertEquals("package com.sina.weibo;\n\npublic class WeiboFlagRelease{}",
				new String(Files.readAllBytes(release.toPath())));
	}
}
