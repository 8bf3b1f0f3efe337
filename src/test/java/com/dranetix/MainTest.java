/*
 * Runs the whole repack from Main.main on a small generated APK: once signed and aligned, once
 * unsigned, and once with a wrong password. Each result is checked from outside with jarsigner
 * -verify, zipalign -c and by reading the entries' compression methods, which must match the
 * source APK for every entry outside META-INF. The tests expect keytool and jarsigner in the JDK
 * and zipalign in /usr/bin.
 */
package com.dranetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Maps each non-META-INF entry that put writes to its method; Map.equals ignores order, so
	 * comparisons against it check names and methods only.
	 */
	private final Map<String, Integer> expected = new LinkedHashMap<String, Integer>();

	/**
	 * Writes an APK with a stored resources.arsc, deflated files and an old signature.
	 */
	private String writeApk() throws IOException
	{
		File apk = tmp.newFile("source.apk");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
		put(out, "AndroidManifest.xml", ZipEntry.DEFLATED, "<manifest package=\"demo\"/>");
		put(out, "resources.arsc", ZipEntry.STORED, "table of resources");
		put(out, "res/layout/main.xml", ZipEntry.DEFLATED, "<LinearLayout/><LinearLayout/>");
		put(out, "classes.dex", ZipEntry.DEFLATED, "dex\n035");
		put(out, "META-INF/MANIFEST.MF", ZipEntry.DEFLATED, "Manifest-Version: 1.0\r\n");
		put(out, "META-INF/OLD.SF", ZipEntry.DEFLATED, "old signature");
		out.close();
		return apk.getPath();
	}

	private void put(ZipOutputStream out, String name, int method, String text)
			throws IOException
	{
		byte[] data = text.getBytes("UTF-8");
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(method);
		// ZipOutputStream needs the size and CRC of a stored entry before its data is written;
		// deflated entries get them computed.
		if (method == ZipEntry.STORED)
		{
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
		}
		out.putNextEntry(entry);
		out.write(data);
		// META-INF entries are left out of expected because the repack drops the old signature
		// folder.
		if (!name.startsWith("META-INF/"))
			expected.put(name, method);
	}

	/**
	 * With withMetaInf false, signature entries are hidden so the map can be compared with
	 * expected after jarsigner has added its own.
	 */
	private Map<String, Integer> methods(File apk, boolean withMetaInf) throws IOException
	{
		Map<String, Integer> methods = new LinkedHashMap<String, Integer>();
		ZipFile zip = new ZipFile(apk);
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
		{
			ZipEntry entry = e.nextElement();
			if (withMetaInf || !entry.getName().startsWith("META-INF/"))
				methods.put(entry.getName(), entry.getMethod());
		}
		zip.close();
		return methods;
	}

	/**
	 * Runs a command, asserts that it exits 0 and returns what it printed.
	 */
	private static String run(String... cmd) throws Exception
	{
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			output.write(buffer, 0, len);
		// Output is read to the end before waitFor so a full pipe cannot stall the child; it also
		// serves as the failure message.
		assertEquals(output.toString(), 0, process.waitFor());
		return output.toString();
	}

	private String keystore() throws Exception
	{
		File keystore = new File(tmp.getRoot(), "release.jks");
		// Creates one RSA key under alias release, with the same password for store and key, so
		// the signed test can pass it twice.
		run(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", keystore.getPath(), "-storepass",
				"secret1", "-keypass", "secret1", "-alias", "release", "-dname",
				"CN=Release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30");
		return keystore.getPath();
	}

	@Test
	public void buildsSignedAndAlignedApk() throws Exception
	{
		String apk = writeApk();
		String outDir = tmp.newFolder("out").getPath();
		Main.main(new String[] { apk, "signed.apk", "/usr/bin", outDir,
				keystore(), "secret1", "secret1", "release" });

		File signed = new File(outDir, "signed.apk");
		assertTrue(run(new File(System.getProperty("java.home"), "bin/jarsigner")
				.getPath(), "-verify", signed.getPath()).contains("jar verified."));
		run("/usr/bin/zipalign", "-c", "4", signed.getPath());
		assertEquals(expected, methods(signed, false));
		// jarsigner names the signature file after the upper-cased alias, so RELEASE.SF shows the
		// new signature is present and the missing OLD.SF shows the old one was dropped.
		assertTrue(methods(signed, true).containsKey("META-INF/RELEASE.SF"));
		assertTrue(!methods(signed, true).containsKey("META-INF/OLD.SF"));
	}

	@Test
	public void buildsUnsignedApk() throws Exception
	{
		String apk = writeApk();
		String outDir = tmp.newFolder("out").getPath();
		Main.main(new String[] { apk, "unsigned.apk", "/usr/bin", outDir });

		// Compared with META-INF included, so the unsigned build must contain no META-INF entries
		// at all.
		assertEquals(expected, methods(new File(outDir, "unsigned.apk"), true));
	}

	@Test(expected = IOException.class)
	public void wrongStorePasswordFails() throws Exception
	{
		String apk = writeApk();
		// One password differs from the keystore's; the expected IOException is what a failing
		// signing step raises.
		Main.main(new String[] { apk, "signed.apk", "/usr/bin",
				tmp.newFolder("out").getPath(), keystore(), "secret1", "wrong12",
				"release" });
	}
}
