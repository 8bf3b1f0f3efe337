/*
 * Static build helpers: a test for a null or empty string, joining path parts with the platform
 * separator, and rebuilding a jar under a replacement manifest.
 */
package cn.dortetra.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.gradle.api.GradleException;

public class Tools {
	public static boolean isEmpty(String s){
		if(s==null||s.length()==0){
			return true;
		}
		return false;
	}
	/**
	 * Joins parts with File.separator, e.g. ("a","b","C.class") gives a/b/C.class on Unix. A
	 * single part is returned alone, and null or no parts give null.
	 */
	public static String transPathWithOX(String... clzPath) {
		int length;
		if (clzPath != null && (length = clzPath.length) > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < length - 1; i++) {
				builder.append(clzPath[i]).append(File.separator);
			}
			builder.append(clzPath[length - 1]);
			return builder.toString();
		}
		return null;
	}
	
	public static void addManifest(File rawFile,File targetFile,File maniFile) {
		try {
			Manifest releaseManifest;
			try (FileInputStream maniIn = new FileInputStream(maniFile)) {
				releaseManifest = new Manifest(maniIn);
			}

			JarInputStream jarIn = new JarInputStream(
					new BufferedInputStream(new FileInputStream(rawFile)));
			JarOutputStream jarOut = new JarOutputStream(new BufferedOutputStream(
					new FileOutputStream(targetFile)),releaseManifest);
			byte[] bytes=new byte[1024];
			int len;
			while (true) { 
				// JarInputStream reads the source manifest itself and does not return it as an
				// entry, so only the manifest passed to the JarOutputStream constructor ends up in
				// targetFile.
				ZipEntry jarEntry = jarIn.getNextJarEntry();
				if(jarEntry==null){
					break;
				}
				// a copy whose compressed size is worked out again, as this stream may compress to
				// another size than the source did
				ZipEntry outEntry = new ZipEntry(jarEntry);
				outEntry.setCompressedSize(-1);
				jarOut.putNextEntry(outEntry);
				// Copies the current entry's bytes in 1 KB chunks; read returns -1 at the end of
				// this entry, not of the whole jar.
				len=jarIn.read(bytes, 0, bytes.length);
				while( len!=-1){
					jarOut.write(bytes,0,len);
					len=jarIn.read(bytes, 0, bytes.length);
				}
				 
			}
			jarIn.close();
			
			
			jarOut.finish();
			jarOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new GradleException("add manifest failed",e);
		}
	}
}
