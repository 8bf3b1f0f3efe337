/*
 * Process-wide holder of build settings as public string fields, each starting empty. getConfig
 * creates the single instance on first use, without synchronization.
 */
package com.dranetix;

public class Config
{

	private Config()
	{

	}

	static Config config;
	public String unZipDestDir = "";
	public String sourceAPK = "";
	public String apkName = "";
	public String keystoreLocation = "";
	public String keyPassword = "";
	public String storePassword = "";
	public String keystoreAlias = "";
	public String zipAlignDir = "";
	
	public final static Config getConfig()
	{
		if (config == null)
			config = new Config();
		return config;
	}

	

}
