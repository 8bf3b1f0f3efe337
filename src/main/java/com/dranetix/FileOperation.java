package com.dranetix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers for taking an APK apart.
 */
public class FileOperation
{

	/**
	 * Unpacks every entry of the APK into destDir and returns each entry's name mapped to its
	 * compression method in the APK (ZipEntry.STORED or ZipEntry.DEFLATED), in the APK's order.
	 */
	public static HashMap<String, Integer> unZipAPk(String apkPath,
			String destDir) throws IOException
	{
		// A LinkedHashMap keeps the APK's entry order. Keys are entry names exactly as stored,
		// with "/" separators, because the packer looks names up that way.
		HashMap<String, Integer> compressData = new LinkedHashMap<String, Integer>();
		ZipFile zipFile = new ZipFile(apkPath);
		try
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// The method is recorded before extraction, so directory entries are in the map
				// too.
				compressData.put(entry.getName(), entry.getMethod());
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Parent folders are created here because an APK need not hold directory entries
				// for them.
				file.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);
				out.close();
				in.close();
			}
		}
		finally
		{
			zipFile.close();
		}
		return compressData;
	}

}
