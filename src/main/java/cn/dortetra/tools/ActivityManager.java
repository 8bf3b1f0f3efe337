/*
 * Builds a Java index source file of activity constants from an Android manifest and the project's
 * source tree. generateActivityIndex first parses the manifest with SAXHandler, which fills
 * mListActivity with qualified activity names. scanSourceFiles then reads each listed activity's
 * .java file, strips comments and records its eligible constants. It also appends non-framework
 * superclasses to the same list so they are scanned too, and drops entries with no source file.
 * generateIndexFile then writes one nested class per remaining entry, so the order parse, scan,
 * write must hold.
 */
package cn.dortetra.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ActivityManager {
	private String mWeiboProjectPath;
	private final String mManifestPath;
	private String mOutPath;
	private List<ActivityData> mListActivity;
	private static final String SRC_PATH = "src";
	private static final String ACTIVITY_TAG = "activity";
	private static final String ACTIVITY_NAME = "android:name";
	private static final String MANIFEST_TAG = "manifest";
	private static String WEIBO_PACKAGE = "com.sina.weibo";
	private static final String JAVA_MODIFIER_PUBLIC = "public";
	private static final String JAVA_MODIFIER_STATIC = "static";
	private static final String JAVA_MODIFIER_FINAL = "final";
	private static final String JAVA_MODIFIER_CLASS = "class";
	private static final String JAVA_MODIFIER_EXTENDS = "extends";
	private static final String JAVA_MODIFIER_IMPORT = "import";

	private static final String MODIFIER = "(" + JAVA_MODIFIER_PUBLIC + "|" + JAVA_MODIFIER_FINAL + "|" +
											 JAVA_MODIFIER_STATIC + ")"; //用于在正则表达式中表示java关键字，如public,final,static等
	
	// 匹配java注释的正则表达式; group 1 is a string or char literal, which is kept
	private static final String COMMENT_REGEX = "(\"(?:\\\\.|[^\"\\\\\r])*\"|'(?:\\\\.|[^'\\\\\r])*')|//[^\r]*|/\\*.*?\\*/";
	/**
	 * Matches three modifiers drawn from public, final and static, then a type, a name, "=" and
	 * the shortest text up to the next ";". Group 1 is the whole declaration, e.g. public static
	 * final String KEY = "k";.
	 */
	private static final String KEY_STRING_REGEX = "((" + MODIFIER + "\\s+?){3}?\\w+?\\s+?\\w+?\\s*?=.+?;)";
	
	
	/**
	 * 
	 * @param projectPath
	 * @param manifestPath
	 * @param outPath
	 */
	public ActivityManager(String projectPath, String manifestPath, String outPath) {
		mWeiboProjectPath = projectPath;
		mManifestPath = manifestPath;
		mOutPath = outPath;
		mListActivity = new ArrayList<ActivityData>();
	}
	
	/**
	 * 生成activity的索引文件
	 */
	public void generateActivityIndex() {
		scanSourceFiles();
		generateIndexFile();
	}
	
	/**
	 * 扫描xml文件，解析出其中的activity,并取出activity类中定义的最新的intent-fitler
	 */
	private void scanSourceFiles() {
		File manifestFile = new File(mManifestPath);
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = parserFactory.newSAXParser();
			parser.parse(manifestFile, new SAXHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// 解析每个activity java源文件
		for (int i = 0 ; i < mListActivity.size() ; )	{
			ActivityData activityData = mListActivity.get(i);
			boolean result = analyseActivityFile(activityData);			
			if(!result) { //解析失败，则将其从列表中删除
				mListActivity.remove(activityData);
			} else {
				i++;
			}
		}
	}
	
	/**
	 * 生成索引类的文件
	 */
	private void generateIndexFile() {
		// With no activities left nothing is written, and any earlier file at mOutPath stays as it
		// was.
		if(mListActivity.isEmpty())
			return;
		
		File indexFile = new File(mOutPath);
		// Drops the last five characters, so the file name must end in an extension such as .java;
		// "ActivityIndex.java" gives class ActivityIndex.
		String className = indexFile.getName().
				                     substring(0, indexFile.getName().length() - 5);
		
		StringBuffer indexFileContent = new StringBuffer();
		// 封面
		indexFileContent.append("//本文件由脚本自动生成，请勿手动修改\n\r\n\r");
		indexFileContent.append("package " + WEIBO_PACKAGE + ".activity.constants" +";\n\r");
		indexFileContent.append( "public final class " + className + " {\r");
		for(ActivityData activityData : mListActivity) {
			// 对于每个activity生成
			indexFileContent.append(activityData.getJavaClassContent());
		}
		
		// 封底
		indexFileContent.append("}");
		
		writeFile(mOutPath, indexFileContent.toString(), false);
	}
	
	/**
	 * 解析activity类文件，找出其中定义的常量和要继承的类
	 * @param activityData
	 * @return
	 */
	private boolean analyseActivityFile(ActivityData activityData) {
		if(activityData == null) 
			return false;
		
		String activityName = activityData.getActivityName();
		if(activityName == null) 
			return false;
		
		// 找到activity java源文件
		String activityPath = mWeiboProjectPath + 
							  File.separatorChar + 
							  SRC_PATH +
							  File.separatorChar+
							  activityName.replaceAll("\\.", "\\" + File.separator) + 
							  ".java";
		File activityFile = new File(activityPath);
		if(activityFile.exists()) { //如果java源文件存在
			String content = readStringFromFile(activityFile);
			
			// 对java源文件进行预处理，以利于解析
			// 过滤注释
			content = trimComment(content);
			
			// 找到要继承的类
			String canonicalName = activityName.substring(activityName.lastIndexOf(".") + 1);
			// Needs a dot in the name, which SAXHandler and the superclass branch below both
			// supply.
			String packageName = activityName.substring(0, activityName.lastIndexOf("."));
			// The capture is lazy between word boundaries, so it takes just the first word after
			// extends: "public class Main extends BaseActivity implements X" yields BaseActivity.
			String superClassRegex = JAVA_MODIFIER_PUBLIC + "\\s+?" + JAVA_MODIFIER_CLASS + "\\s+?" + canonicalName + "\\s+?" + JAVA_MODIFIER_EXTENDS + "\\s+?(\\b.+?\\b)";
			Pattern patternSuper = Pattern.compile(superClassRegex);
			Matcher matcherSuper = patternSuper.matcher(content);
			if(matcherSuper.find()) {
				String superClass = matcherSuper.group(1);
				// Framework base classes are skipped. isClassContained skips a simple name that is
				// already listed, so a shared superclass is queued once.
				if(!"Activity".equals(superClass) && !"TabActivity".equals(superClass) && 
				   !"PreferenceActivity".equals(superClass) && !isClassContained(superClass)) { //如果继承的activity不是Android基础的Activity，则将其添加到index文件中 
					// The superclass's package comes from its import line when there is one;
					// otherwise it is taken to share the activity's package.
					String superClassPackageRegex = JAVA_MODIFIER_IMPORT + "\\s+?(.+?)\\." + superClass + ";";
					Pattern patternSuperPackage = Pattern.compile(superClassPackageRegex);
					Matcher matcherSuperPackage = patternSuperPackage.matcher(content);
					String superPackage = null;
					if(matcherSuperPackage.find()) {
						superPackage = matcherSuperPackage.group(1);
					} else {
						superPackage = packageName;
					}
					
					// Appending here extends the list scanSourceFiles is walking, so the
					// superclass is analysed later in the same pass and dropped if its source is
					// not found.
					mListActivity.add(new ActivityData(superPackage + "." + superClass));
				}
			}
			
			// 找到类中的public static final常量定义
			Pattern pattern = Pattern.compile(KEY_STRING_REGEX);
			Matcher matcher = pattern.matcher(content);
			
			while(matcher.find()) {  //找到所有常量定义
				String matchedString = matcher.group(1).trim();
				// Only declarations with no dot outside string text are kept: KEY = "a.b"; stays,
				// but KEY = Other.KEY; is left out.
				if(verifyConstant(matchedString)) {
					activityData.getConstantsString().add(matchedString);
				}
					
			}
			// Returns true even when no constants were found; only a missing source file gives
			// false.
			return true;
		}
		return false;
	}
	
	/**
	 * 判断该类是否在列表中
	 * @param className, 类名
	 * @return true，如果该类已经包含在列表中
	 */
	private boolean isClassContained(String className) {
		for(ActivityData ad : mListActivity) {
			String fullClass = ad.getActivityName();
			// Compares simple names only, so classes with the same simple name in different
			// packages count as one.
			String canonicalClass = fullClass.substring(fullClass.lastIndexOf(".") + 1);
			if(canonicalClass.equals(className)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 对给定的java源文件内容，去除其中的注释
	 * @param content
	 * @return 返回去除注释之后的java源文件内容
	 */
	private static String trimComment(String content) {
		// DOTALL lets the block-comment part span lines; the line-comment part stops at "\r", the
		// line break readStringFromFile inserts. Literals are matched first and put back, so "//"
		// inside a string is no comment.
		Pattern p = Pattern.compile(COMMENT_REGEX, Pattern.DOTALL);
		Matcher m = p.matcher(content);
		return m.replaceAll("$1");
	}

	/**
	 *  从输入的文件读取字符串，读取失败时返回已读取的内容
	 *
	 * @param file
	 */
	public static String readStringFromFile(File file) {
		BufferedReader reader = null;
		// Each line is joined again with "\r", the break where trimComment's line-comment rule
		// stops. The builder starts with the file's byte length as its capacity.
		StringBuilder content = new StringBuilder((int)file.length());
		try {
			// 一次读一行
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "utf-8");
			reader = new BufferedReader(isr);
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				content.append(temp).append("\r");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return content.toString();
	}
	
	/**
	 *  向文件中写内容
	 *
	 * @param filePath
	 * @param content
	 */	
	synchronized public void writeFile(String filePath, String content, boolean isAppend) {
		// A null path or null content is ignored without any error.
		if(filePath == null)
			return;
		
		if(content == null)
			return;
		
		File file = new File(filePath);
		BufferedWriter writer = null;
		try {
			// With isAppend false the stream truncates existing content; IO failures surface as
			// RuntimeException.
			if(!file.exists()) {
				file.createNewFile();
 
			} 
			OutputStreamWriter osw = new OutputStreamWriter(
					new FileOutputStream(file, isAppend), "utf-8");
			writer = new BufferedWriter(osw);
			writer.write(content);
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if(writer != null) {
				try {
					writer.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
     * 解析AndroidManifest.xml，将其中声明的activity加入列表
     */
    class SAXHandler extends DefaultHandler {
		/**
		 * startElement whenever it encounters a start tag
		 */
		@Override
		public void startElement(String uri, String localName, String qName, 
				Attributes attributes) throws SAXException {
			if(!MANIFEST_TAG.equals(qName)) {
				if(ACTIVITY_TAG.equals(qName)) {
					// With a blank package constant no activity is recorded, so the list stays
					// empty and no index file is written.
					if(WEIBO_PACKAGE == null || WEIBO_PACKAGE.trim().length() == 0)
						return;
					
					String activityName = attributes.getValue(ACTIVITY_NAME);
					// Relative names are qualified with the package constant: ".ui.Main" becomes
					// <pkg>.ui.Main and "Main" becomes <pkg>.Main. Names that already contain a
					// dot are kept as they are.
					if(activityName.startsWith(".")) {
						activityName = WEIBO_PACKAGE + activityName;
					} else if(!activityName.contains(".")) {
						activityName = WEIBO_PACKAGE+ "." + activityName;
					}
					mListActivity.add(new ActivityData(activityName));
				}
			}
		}

		/**
		 * endElement whenever it encounters a end tag
		 */
		@Override
		public void endElement(String uri, String localName, String qName) 
				throws SAXException {

		}
	}
	
	//判断常量定义中字符串以外的部分是否不包含“.”
	private boolean verifyConstant(String constant) {
		boolean inString = false;
		// inString flips at each double quote, so dots inside string literals are ignored and any
		// dot outside them rejects the declaration.
		for (char c : constant.toCharArray()) {
			if (c == '"') {
				inString = !inString;
			}
			if (!inString && c == '.') {
				return false;
			}
		}
		return true;
	}
}
