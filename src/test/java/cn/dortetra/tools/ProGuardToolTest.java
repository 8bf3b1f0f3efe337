/*
 * Drives ProGuard through ProGuardTool on a jar built from this project's own compiled classes,
 * and starts a child JVM through JavaProcessBuilder. Each test creates one Gradle project in a
 * temporary folder, and a rejected configuration is expected to surface as a GradleException.
 */
package cn.dortetra.tools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dranetix.Main;

public class ProGuardToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the test class path holds ProGuard and what it depends on
	private static final String PROGUARD_CP = System.getProperty("java.class.path");
	/**
	 * The folder or jar the main classes were loaded from; class files are copied out of it by
	 * their package paths.
	 */
	private static final File CLASSES = new File(Main.class.getProtectionDomain()
			.getCodeSource().getLocation().getPath());

	/**
	 * newFolder fails if the folder already exists, so each test may call this only once.
	 */
	private Project project() throws IOException {
		return ProjectBuilder.builder().withProjectDir(tmp.newFolder("project")).build();
	}

	/**
	 * Writes the given rules to app.pro and registers them; the tool's own generated configuration
	 * goes to build/proguard.cfg under the temporary root.
	 */
	private ProGuardTool proGuardTool(String config) throws IOException {
		File cfg = tmp.newFile("app.pro");
		FileOutputStream out = new FileOutputStream(cfg);
		out.write(config.getBytes());
		out.close();
		ProGuardTool tool = new ProGuardTool(PROGUARD_CP, new File(tmp.getRoot(), "build/proguard.cfg"));
		tool.addConfig(cfg.getPath());
		return tool;
	}

	@Test
	public void shrinksJarAndWritesMapping() throws Exception {
		// FileOperation is kept; Config, which it never uses, goes
		File in = tmp.newFile("in.jar");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(in));
		for (String name : new String[] { "com/dranetix/FileOperation.class", "com/dranetix/Config.class" }) {
			jar.putNextEntry(new ZipEntry(name));
			jar.write(Files.readAllBytes(new File(CLASSES, name).toPath()));
		}
		jar.close();
		File out = new File(tmp.getRoot(), "out.jar");
		File mapping = new File(tmp.getRoot(), "mapping.txt");
		ProGuardTool tool = proGuardTool("-keep public class com.dranetix.FileOperation { public *; }\n");
		tool.addInJar(in.getPath());
		tool.addOutjar(out.getPath());
		// The JDK's java.base module is the library, so references to platform classes resolve;
		// the filter skips nested jars and module-info.class.
		tool.addLibjar(System.getProperty("java.home") + "/jmods/java.base.jmod(!**.jar;!module-info.class)");
		tool.setPrintmapping(mapping.getPath());

		tool.runJar(project());

		JarFile result = new JarFile(out);
		assertNotNull(result.getEntry("com/dranetix/FileOperation.class"));
		assertNull(result.getEntry("com/dranetix/Config.class"));
		result.close();
		assertTrue(mapping.length() > 0);
	}

	@Test(expected = GradleException.class)
	public void rejectedConfigurationFails() throws Exception {
		proGuardTool("-notanoption\n").runJar(project());
	}

	@Test
	public void runsChildWithoutArguments() throws Exception {
		// Main with no arguments prints its usage and exits 0
		JavaProcessBuilder builder = new JavaProcessBuilder(project());
		builder.setClasspath(CLASSES.getPath());
		builder.setMain("com.dranetix.Main");
		// The test passes when run returns without throwing.
		builder.run();
	}
}
