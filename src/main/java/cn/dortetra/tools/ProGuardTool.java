/*
 * Collects ProGuard options, writes them to a temporary configuration file and runs
 * proguard.ProGuard from the given jar in a separate JVM. Options are added through the add and
 * set methods, or the public fields, before runJar is called. runJar writes includes, injars,
 * outjars and library jars in insertion order, then dump, printusage, printmapping and
 * applymapping only when they are set.
 */
package cn.dortetra.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;

public class ProGuardTool {
	
	public List<String> configFile=new ArrayList<String>();
	public List<String> injars=new ArrayList<String>();
	public List<String> outjars=new ArrayList<String>();
	public List<String> libjars=new ArrayList<String>();
	public String dump;
	public String printusage;
	public String printmapping;
	public String applymapping ;
	public String proguardjar;
	private final File tempCfgFile;
	
	public ProGuardTool(String proguardjar,File tempCfgFile){
		this.proguardjar=proguardjar;
		this.tempCfgFile=tempCfgFile;
	}
	
	
	
	public void addConfig(String cfgFile){
		configFile.add(cfgFile);
	}
	
	public void addInJar(String injar){
		injars.add(injar);
	}
	
	public void addOutjar(String outjar){
		outjars.add(outjar);
	}
	
	public void addLibjar(String libjar){
		libjars.add(libjar);
	}
	public void setDump(String dump){
		this.dump=dump;
	}
	public void setPrintmapping(String printmapping){
		this.printmapping=printmapping;
	}
	
	public void setPrintusage(String printusage){
		this.printusage=printusage;
	}
	public void setApllymapping(String applyMapping){
		this.applymapping=applyMapping;
	}
	
	public void runJar(Project project){
		JavaProcessBuilder javaProcessBuilder=new JavaProcessBuilder(project);
		javaProcessBuilder.setClasspath(proguardjar);
		javaProcessBuilder.setMain("proguard.ProGuard");
		StringBuilder stringBuilder=new StringBuilder();
		for(String cfg:configFile){
			// Each option sits on its own line, e.g. "-injars in.jar \n".
			stringBuilder.append("-include ")
			.append(cfg)
			.append(" \n");
		}
		
		for(String injar:injars){
			stringBuilder.append("-injars ")
			.append(injar)
			.append(" \n");
		}
		
		for(String outjar:outjars){
			stringBuilder.append("-outjars ")
			.append(outjar)
			.append(" \n");
		}
		
		for(String libjar:libjars){
			stringBuilder.append("-libraryjars ")
			.append(libjar)
			.append(" \n");
		}
		
		if(dump!=null){
			stringBuilder.append("-dump ")
			.append(dump)
			.append(" \n");
		}
		
		if(printusage!=null){
			stringBuilder.append("-printusage ")
			.append(printusage)
			.append(" \n");
		}
		
		if(printmapping!=null){
			stringBuilder.append("-printmapping ")
			.append(printmapping)
			.append(" \n");
		}
		if(applymapping!=null){
			stringBuilder.append("-applymapping ")
			.append(applymapping)
			.append(" \n");
		}
		try {
			// Parent directories are created first; a write failure is rethrown unchecked before
			// any process starts.
			tempCfgFile.getParentFile().mkdirs();
			FileOutputStream fileOutputStream=new FileOutputStream(tempCfgFile);
			fileOutputStream.write(stringBuilder.toString().getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Passes the file as "@path" so ProGuard reads its options from it, and sets a 1024 MB
		// heap. The file is rewritten on every call, and a nonzero exit surfaces as
		// GradleException from JavaProcessBuilder.run.
		javaProcessBuilder.addArgs("@"+tempCfgFile.getAbsolutePath());
		javaProcessBuilder.addJvmArg("-Xmx1024M");
		
		
		javaProcessBuilder.run();
		
		
		
	}
	
	
}
