/*
 * Assembles a java command line from JVM options, a classpath, a main class and program arguments,
 * then runs it as a child process and logs its output through the Gradle project logger. The
 * setters must be called before run, because getCmd reads the fields at that moment. A nonzero
 * exit or a launch failure ends in GradleException.
 */
package cn.dortetra.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.gradle.api.GradleException;
import org.gradle.api.Project;

public class JavaProcessBuilder {
	private StringBuilder jvmArgs;
	private StringBuilder args;
	private String classpath;
	private String mainClass;
	private Project project;
	public JavaProcessBuilder(Project project) {
		super();
		this.project = project;
	}
	public  void setClasspath(String cp){
		this.classpath=cp;
	}
	public void setMain(String mainClz){
		this.mainClass=mainClz;
	}
	public void addJvmArg(String arg){
		if(jvmArgs==null){
			jvmArgs=new StringBuilder();
		}
		jvmArgs.append(' ').append(arg);
	}
	
	public void addArgs(String args){
		if(this.args==null){
			this.args=new StringBuilder();
		}
		this.args.append(' ').append(args);
	}
	
	public String getCmd(){
		// Each option is added with a leading space: addJvmArg("-Xmx1024M"), classpath p.jar, main
		// M and addArgs("@cfg") give "java  -Xmx1024M -cp p.jar M @cfg". The doubled space does no
		// harm because exec splits the string on whitespace.
		StringBuilder cmdLine=new StringBuilder("java ");
		if(jvmArgs!=null){
			cmdLine.append(jvmArgs);
		}
		cmdLine.append(" -cp ")
		.append(classpath)
		.append(' ')
		.append(mainClass);
		if(args!=null){
			cmdLine.append(args);
		}
		return cmdLine.toString();
		
	}
	
	public void run(){
		try {
			
			
			Process process = Runtime.getRuntime().exec(getCmd());
            // 2: 标准输出按info级别输出，1: 错误输出按error级别输出
            StreamPumper inputPumper = new StreamPumper(process.getInputStream(),
            		2);

            StreamPumper errorPumper =  new StreamPumper(process.getErrorStream(),
            		1);

            inputPumper.start();
            errorPumper.start();

            process.waitFor();

            process.destroy();
            
            
            int err = process.exitValue();
			if (err != 0) {
				this.project.getLogger().error("Result: " + err);
		
				throw new GradleException("Exec returned: " + err);
			}
			
			
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new GradleException("cant run dx.jar");
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new GradleException("cant run dx.jar");
		}
	}
	
	private class StreamPumper extends Thread {
		private BufferedReader din;
		private int messageLevel;
		private boolean endOfStream = false;
		private static final int SLEEP_TIME = 5;

		public StreamPumper(InputStream is, int messageLevel) {
			this.din = new BufferedReader(new InputStreamReader(is));
			this.messageLevel = messageLevel;
		}

		/**
		 * Reads at most one line per call and marks end of stream on null; level 1 logs at error,
		 * any other level at info.
		 */
		public void pumpStream() throws IOException {
			if (!endOfStream) {
				String line = din.readLine();
				if (line != null) {
					if (this.messageLevel == 1)
						project.getLogger().error(line);
					else project.getLogger().info(line);
						
				} else {
					endOfStream = true;
				}
			}
		}

		@Override
		public void run() {
			try {
				try {
					while (!endOfStream) {
						pumpStream();
						// Pauses 5 ms between lines. An interrupt ends the loop, and the reader is
						// still closed.
						sleep(SLEEP_TIME);
					}
				} catch (InterruptedException ie) {
					// ignore
				}
				din.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}

	
	
}
