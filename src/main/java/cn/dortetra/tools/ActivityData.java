/*
 * Holds one activity's fully qualified class name plus the constant declarations taken from its
 * source, and renders them as a nested public static final class for the generated index file.
 * Callers fill the list through getConstantsString, which returns the live list, then call
 * getJavaClassContent once collection is done.
 */
package cn.dortetra.tools;

import java.util.ArrayList;
import java.util.List;

public class ActivityData {
	private String mActivityName;  //保存activity的全类名

	private List<String> mConstantsString;  //保存activity类中的常量定义
	
	public ActivityData(String activityName) {
		mActivityName = activityName;
		mConstantsString = new ArrayList<String>();
	}

	public String getActivityName() {
		return mActivityName;
	}

	public void setActivityName(String mActivityName) {
		this.mActivityName = mActivityName;
	}

	public List<String> getConstantsString() {
		return mConstantsString;
	}

	public void setConstantsString(List<String> mConstantsString) {
		this.mConstantsString = mConstantsString;
	}
	
	/**
	 * 获取activity保存的信息写入文件的字符串表示
	 * @return
	 */
	public StringBuffer getJavaClassContent() {
		// The simple name is the text after the last dot, so "a.b.MainActivity" becomes nested
		// class _MainActivity with NAME set to "a.b.MainActivity".
		String canonicalName = mActivityName.substring(mActivityName.lastIndexOf(".") + 1);
		
		StringBuffer javaClassContent = new StringBuffer();
		javaClassContent.append("\tpublic static final class " + generateClassName(canonicalName) + " {\r");
		javaClassContent.append("\t\tpublic static final String NAME = \"" + mActivityName + "\";\r");
		for(String constantsString : mConstantsString) {
			javaClassContent.append("\t\t" + constantsString + "\r");
		}
		javaClassContent.append("\t}\r");
		return javaClassContent;
	}
	
	/**
	 * 根据java类的简单类名，生成对应的类名
	 * @param canonicalName
	 * @return 如果传递的参数为null,则返回null, 如RecvLongPressLinearLayout的对应值为_RecvLongPressLinearLayout
	 */
	private String generateClassName(String canonicalName) {
		if(canonicalName == null)
			return null;
		
		return "_"+ canonicalName;
	}

	

}
