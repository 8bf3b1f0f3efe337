package cn.dortetra.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one activity's fully qualified class name and the constant declarations copied from its
 * source; the constructor always starts the list empty, never null.
 */
public class ActivityData {
	private String mActivityName;  //保存activity的全类名

	private List<String> mConstantsString;  //保存activity类中的常量定义
	
	public ActivityData(String activityName) {
		mConstantsString = null;
		mActivityName = null;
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
		StringBuffer content = new StringBuffer();
		return content;
	}

	

}
