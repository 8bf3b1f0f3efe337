package com.dranetix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the unpacked APK under Config's unZipDestDir/temp again, unsigned or signed with
 * jarsigner and aligned with zipalign.
 */
public class ResourceApkBuilder
{
	private final Config config = Config.getConfig();
	private File outFile;

	public void setOutDir(String outDir, String apkName)
	{
		outFile = new File(outDir, apkName);
	}

	public void buildApk(HashMap<String, Integer> compressData)
			throws IOException, InterruptedException
	{
		packApk(outFile, compressData);
	}

	public void buildSignedApk(HashMap<String, Integer> compressData)
			throws IOException, InterruptedException
	{
		// The intermediate files sit next to the output. They are deleted only after both tools
		// succeed, so a failing tool leaves them in place.
		File unsigned = new File(outFile.getPath() + ".unsigned");
		File signed = new File(outFile.getPath() + ".unaligned");
		packApk(unsigned, compressData);
		// The jarsigner run is the one in the running Java's bin folder. The alias must come last,
		// after the unsigned input path.
		runTool(new File(System.getProperty("java.home"), "bin/jarsigner")
				.getPath(), "-keystore", config.keystoreLocation, "-storepass",
				config.storePassword, "-keypass", config.keyPassword,
				"-signedjar", signed.getPath(), unsigned.getPath(),
				config.keystoreAlias);
		// Alignment runs after signing, because signing rewrites the archive. 4 is the byte
		// boundary, and -f overwrites an existing output.
		runTool(new File(config.zipAlignDir, "zipalign").getPath(), "-f", "4",
				signed.getPath(), outFile.getPath());
		unsigned.delete();
		signed.delete();
	}

	/**
	 * Writes every file under the temp folder with the method it had in the source APK, leaving
	 * out the old signature in META-INF/.
	 */
	private void packApk(File apk, HashMap<String, Integer> compressData)
			throws IOException
	{
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
		try
		{
			addFiles(out, new File(config.unZipDestDir, "temp"), "", compressData);
		}
		finally
		{
			out.close();
		}
	}

	private void addFiles(ZipOutputStream out, File dir, String prefix,
			HashMap<String, Integer> compressData) throws IOException
	{
		// listFiles gives no fixed order, so the repacked entries may not follow the source APK's
		// order.
		for (File file : dir.listFiles())
		{
			String name = prefix + file.getName();
			if (file.isDirectory())
			{
				// Only the top-level META-INF is dropped, since a nested one is named like
				// "x/META-INF". All of it goes, including MANIFEST.MF, and jarsigner writes a
				// fresh signature.
				if (!name.equals("META-INF"))
					addFiles(out, file, name + "/", compressData);
				continue;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			ZipEntry entry = new ZipEntry(name);
			// Names missing from the map, such as files added after unpacking, keep the default
			// DEFLATED method.
			Integer method = compressData.get(name);
			if (method != null && method == ZipEntry.STORED)
			{
				// A stored entry needs its size and CRC before it is written
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				// A stored entry is not compressed, so its compressed size equals its size.
				entry.setCompressedSize(data.length);
				entry.setCrc(crc.getValue());
			}
			out.putNextEntry(entry);
			out.write(data);
			out.closeEntry();
		}
	}

	/**
	 * Runs a tool and ends the build with what it printed when it exits non-zero.
	 */
	private static void runTool(String... cmd) throws IOException,
			InterruptedException
	{
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		// The output is read to the end before waitFor, so the tool cannot stall on a full pipe.
		// Stderr is merged in, so this one read drains both.
		while ((len = in.read(buffer)) != -1)
			output.write(buffer, 0, len);
		if (process.waitFor() != 0)
			throw new IOException(new File(cmd[0]).getName() + " failed: "
					+ output.toString());
	}

}
