/*
 * Command-line entry point that picks a signed or unsigned build by argument count. Eight
 * arguments give a signed build. Four give an unsigned build with empty signing fields. Any other
 * count prints usage. Both paths copy their arguments into the shared Config and unpack sourceAPK
 * into a "temp" folder under unZipDestDir with FileOperation.unZipAPk. The map that call returns
 * is passed unchanged to ResourceApkBuilder after its output is set to unZipDestDir and apkName.
 */
package com.dranetix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * a simple tool to build a apk file with only resources
 */
public class Main
{
	public static void main(String[] args) throws IOException,
			InterruptedException
	{
		// Argument order: sourceAPK, apkName, zipAlignDir, unZipDestDir, then keystoreLocation,
		// keyPassword, storePassword, keystoreAlias.
		if (args.length == 8)
			buildSignedApk(args[0], args[1], args[2], args[3], args[4],
					args[5], args[6], args[7]);
		else if (args.length == 4)
			buildUnsignedApk(args[0], args[1], args[2], args[3], "", "", "", "");
		else
			System.out.println("usage: sourceAPK apkName zipAlignDir unZipDestDir [keystoreLocation keyPassword storePassword keystoreAlias]");
	}

	public static void buildSignedApk(String sourceAPK, String apkName,
			String zipAlignDir, String unZipDestDir, String keystoreLocation,
			String keyPassword, String storePassword, String keystoreAlias)
			throws IOException, InterruptedException
	{
		// Settings go into the shared Config singleton rather than being passed along, so any
		// later reader of Config sees this run's values.
		Config.getConfig().unZipDestDir = unZipDestDir;
		Config.getConfig().sourceAPK = sourceAPK;
		Config.getConfig().apkName = apkName;

		Config.getConfig().zipAlignDir = zipAlignDir;
		Config.getConfig().keystoreLocation = keystoreLocation;
		Config.getConfig().keyPassword = keyPassword;
		Config.getConfig().storePassword = storePassword;
		Config.getConfig().keystoreAlias = keystoreAlias;

		ResourceApkBuilder builder = new ResourceApkBuilder();

		// For example, unZipDestDir "out" unpacks into the absolute path of out/temp.
		String unZipDest = new File(Config.getConfig().unZipDestDir, "temp")
				.getAbsolutePath();
		HashMap<String, Integer> compressData = FileOperation.unZipAPk(
				Config.getConfig().sourceAPK, unZipDest);

		builder.setOutDir(Config.getConfig().unZipDestDir, Config.getConfig().apkName);
		// This call is the only step that differs from buildUnsignedApk.
		builder.buildSignedApk(compressData);
	}

	public static void buildUnsignedApk(String sourceAPK, String apkName,
			String zipAlignDir, String unZipDestDir, String keystoreLocation,
			String keyPassword, String storePassword, String keystoreAlias)
			throws IOException, InterruptedException
	{
		Config.getConfig().unZipDestDir = unZipDestDir;
		Config.getConfig().sourceAPK = sourceAPK;
		Config.getConfig().apkName = apkName;

		Config.getConfig().zipAlignDir = zipAlignDir;
		Config.getConfig().keystoreLocation = keystoreLocation;
		Config.getConfig().keyPassword = keyPassword;
		Config.getConfig().storePassword = storePassword;
		Config.getConfig().keystoreAlias = keystoreAlias;

		ResourceApkBuilder builder = new ResourceApkBuilder();

		String unZipDest = new File(Config.getConfig().unZipDestDir, "temp")
				.getAbsolutePath();
		HashMap<String, Integer> compressData = FileOperation.unZipAPk(
				Config.getConfig().sourceAPK, unZipDest);

		builder.setOutDir(Config.getConfig().unZipDestDir, Config.getConfig().apkName);
		// When called from main, the signing fields set above are all empty strings.
		builder.buildApk(compressData);
	}

}
