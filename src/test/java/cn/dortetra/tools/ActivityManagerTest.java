/*
 * Runs the index generator on a small source tree in a temporary folder and compares the written
 * file character for character. The manifest, the sources and the expected text together fix which
 * activities are listed, how their names are qualified, which constants are copied and with which
 * line endings. The same case then checks appending through writeFile and how an output path that
 * cannot be written is reported.
 */
package cn.dortetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActivityManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes UTF-8 text to a path relative to the temporary root, creating parent folders first so
	 * nested source paths need only one call.
	 */
	private void write(String path, String content) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("utf-8"));
		out.close();
	}

	@Test
	public void generatesIndexOfActivitiesAndConstants() throws IOException {
		// There are three activities: one with a leading dot, one without (the expected NAME shows
		// it is still qualified with the manifest package), and one with no source file, which
		// gets no class in the index.
		write("AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.sina.weibo\">\n"
				+ "<application>\n"
				+ "<activity android:name=\".MainActivity\"/>\n"
				+ "<activity android:name=\"DetailActivity\"/>\n"
				+ "<activity android:name=\".MissingActivity\"/>\n"
				+ "</application>\n</manifest>\n");
		// Exercises the constant filter: line and block comments hide declarations, a trailing
		// comment is cut from the copied line, modifiers keep their written order, and a value
		// taken from another class (DROPPED) is left out.
		write("src/com/sina/weibo/MainActivity.java", "package com.sina.weibo;\n"
				+ "import com.sina.weibo.base.BaseActivity;\n"
				+ "public class MainActivity extends BaseActivity {\n"
				+ "\tpublic static final String KEY_UID = \"uid\";\n"
				+ "\tpublic static final String HOME = \"http://weibo.com\"; // the start page\n"
				+ "\t// public static final String KEY_OLD = \"old\";\n"
				+ "\t/* public static final String KEY_GONE = \"gone\";\n"
				+ "\t*/\n"
				+ "\tstatic final public int MAX = 3;\n"
				+ "\tpublic static final int DROPPED = Other.VALUE;\n"
				+ "}\n");
		write("src/com/sina/weibo/DetailActivity.java", "package com.sina.weibo;\n"
				+ "public class DetailActivity extends Activity {\n}\n");
		// BaseActivity is not named in the manifest, yet the expected index lists it after the
		// manifest's activities, qualified with its own package.
		write("src/com/sina/weibo/base/BaseActivity.java", "package com.sina.weibo.base;\n"
				+ "public class BaseActivity extends Activity {\n"
				+ "\tpublic static final String ACTION = \"com.sina.weibo.action\";\n"
				+ "}\n");
		String out = new File(tmp.getRoot(), "ActivityIndex.java").getPath();

		ActivityManager manager = new ActivityManager(tmp.getRoot().getPath(),
				new File(tmp.getRoot(), "AndroidManifest.xml").getPath(), out);
		manager.generateActivityIndex();

		// The header is followed by \n\r pairs and every class line ends in a lone \r, so changing
		// the generator's line endings breaks this comparison.
		String expected = "//本文件由脚本自动生成，请勿手动修改\n\r\n\r"
				+ "package com.sina.weibo.activity.constants;\n\r"
				+ "public final class ActivityIndex {\r"
				+ "\tpublic static final class _MainActivity {\r"
				+ "\t\tpublic static final String NAME = \"com.sina.weibo.MainActivity\";\r"
				+ "\t\tpublic static final String KEY_UID = \"uid\";\r"
				+ "\t\tpublic static final String HOME = \"http://weibo.com\";\r"
				+ "\t\tstatic final public int MAX = 3;\r"
				+ "\t}\r"
				+ "\tpublic static final class _DetailActivity {\r"
				+ "\t\tpublic static final String NAME = \"com.sina.weibo.DetailActivity\";\r"
				+ "\t}\r"
				+ "\tpublic static final class _BaseActivity {\r"
				+ "\t\tpublic static final String NAME = \"com.sina.weibo.base.BaseActivity\";\r"
				+ "\t\tpublic static final String ACTION = \"com.sina.weibo.action\";\r"
				+ "\t}\r"
				+ "}";
		assertEquals(expected, new String(Files.readAllBytes(Paths.get(out)), "utf-8"));

		// writeFile appends when asked to
		manager.writeFile(out, "\n", true);
		assertEquals(expected + "\n", new String(Files.readAllBytes(Paths.get(out)), "utf-8"));

		// an index that cannot be written fails the generation
		try {
			new ActivityManager(tmp.getRoot().getPath(), new File(tmp.getRoot(), "AndroidManifest.xml").getPath(),
					new File(tmp.getRoot(), "missing/ActivityIndex.java").getPath()).generateActivityIndex();
			// Reaching fail() means generation accepted a path whose parent folder does not exist.
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}
}
