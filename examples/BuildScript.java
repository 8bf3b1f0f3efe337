// What an Android project's Gradle build script does with the cn.dortetra.tools helpers.
// ProjectBuilder stands in for the Gradle host that hands the script its Project.
// Arguments: the Android project folder, then optionally a jar to shrink with its proguard.cfg.
import java.io.File;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;

import cn.dortetra.tools.ActivityManager;
import cn.dortetra.tools.GenerateFlagClass;
import cn.dortetra.tools.ProGuardTool;
import cn.dortetra.tools.FileDate.FileUpdateDateTools;

public class BuildScript {
	public static void main(String[] args) throws Exception {
		// Keeping the Gradle user home under the project's build folder keeps ProjectBuilder's
		// cache files inside the project tree.
		Project project = ProjectBuilder.builder().withProjectDir(new File(args[0]))
				.withGradleUserHomeDir(new File(args[0], "build/gradle")).build();
		File gen = project.file("build/gen");

		// rebuild only when src changed since the last run
		FileUpdateDateTools dates = new FileUpdateDateTools(project.file("build/filedate.record"), project.file("src"));
		// The state is only printed here; every step below runs whatever it reports. A folder
		// reads as outdated as soon as any file under it changed.
		System.out.println("src: " + dates.getState(project.file("src")));

		File index = new File(gen, "com/sina/weibo/activity/constants/ActivityIndex.java");
		// The parent folder must exist first, because generation throws a RuntimeException
		// wrapping an IOException when the index cannot be written.
		index.getParentFile().mkdirs();
		new ActivityManager(project.getProjectDir().getPath(), project.file("AndroidManifest.xml").getPath(),
				index.getPath()).generateActivityIndex();
		System.out.println("wrote " + index);
		System.out.println("wrote " + GenerateFlagClass.generateFlagClass(gen, true));

		if (args.length > 1) {
			ProGuardTool proguard = new ProGuardTool(System.getProperty("java.class.path"), project.file("build/proguard/proguard.cfg"));
			proguard.addConfig(project.file("proguard.cfg").getPath());
			proguard.addInJar(args[1]);
			proguard.addOutjar(project.file("build/proguard/classes.jar").getPath());
			// The JDK's own classes come from java.base.jmod as a library, so ProGuard can resolve
			// them; the filter skips nested jars and module-info.class.
			proguard.addLibjar(System.getProperty("java.home") + "/jmods/java.base.jmod(!**.jar;!module-info.class)");
			proguard.setPrintmapping(project.file("build/proguard/mapping.txt").getPath());
			proguard.runJar(project);
			System.out.println("wrote " + project.file("build/proguard/classes.jar"));
		}
		// The record is updated last, so a failure above leaves the old record and the next run
		// still sees src as changed.
		dates.update(project.file("src"));
	}
}
