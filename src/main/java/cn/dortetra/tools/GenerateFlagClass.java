/*
 * Writes an empty marker class, named with a Debug or Release suffix, as Java source under a fixed
 * package directory. It also gives the matching source and compiled .class paths.
 * generateFlagClass and getTargetFile resolve the same path, so callers can find the file without
 * writing it again.
 */
package cn.dortetra.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenerateFlagClass {
	private static final String pkgPath="com/sina/weibo/";
	private static final String pkgName="com.sina.weibo";
	private static final String pattern="package %s;\n" +
			"\n" +
			"public class WeiboFlag%s{" +
			"}";
	public static File generateFlagClass(File targetDir,boolean isDebug){
		String debugflag=isDebug?"Debug":"Release";
		File targetFile=new File(targetDir,pkgPath+"WeiboFlag"+debugflag+".java");
		// Package directories are created first; an existing file is overwritten.
		targetFile.getParentFile().mkdirs();
		try {
				FileOutputStream fileOutputStream=new FileOutputStream(targetFile);
				String out =String.format(pattern, pkgName,debugflag);
				fileOutputStream.write(out.getBytes());
				fileOutputStream.close();
				return targetFile;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
	}
	public static File getTargetFile(File targetDir,boolean isDebug){
		String debugflag=isDebug?"Debug":"Release";
		return new File(targetDir,pkgPath+"WeiboFlag"+debugflag+".java");
	}
	public static File getFlagClassFile(File classDir,boolean isDebug){
		String debugflag=isDebug?"Debug":"Release";
		return new File(classDir,pkgPath+"WeiboFlag"+debugflag+".class");
		
	}
}
