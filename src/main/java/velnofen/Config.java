/*
 * Loads a properties file into public fields, throwing ConfigException when SERVER or KEY is
 * absent, while NAME falls back to "Project Manager" when not set.
 */
package velnofen;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Config
{
	/**
	 * Holds the loaded properties; after the constructor returns, only the three public fields
	 * carry its values.
	 */
	private final Properties p = new Properties();
	
	public String SERVER;
	
	public String KEY;
	
	public String NAME;
	
	public Config(File file) throws IOException, ConfigException{
		try(FileInputStream in = new FileInputStream(file)){
			p.load(in);
		}
		SERVER = p.getProperty("SERVER");
		if(SERVER == null)
			throw new ConfigException();
		KEY = p.getProperty("KEY");
		if(KEY == null)
			throw new ConfigException();
		NAME = p.getProperty("NAME", "Project Manager");
	}
	
	public class ConfigException extends Exception{
		
	}
}
