/*
 * Maps a file to a state: DELETE if it no longer exists, OUTDATE if it or anything under it
 * differs from the record, otherwise NOCHANGE. The update calls save the record file immediately.
 */
package cn.dortetra.tools.FileDate;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUpdateDateTools
{
	private FileDateRecord fileRecord;

	public FileUpdateDateTools(File logfile, File rootDir) throws IOException
	{
		fileRecord = new FileDateRecord(logfile, rootDir);
	}

	public enum FileState
	{
		NOCHANGE, DELETE, OUTDATE, DIROUTDATE
	}

	public void update(File file)
	{
		fileRecord.updateOrAddRecord(file);
	}

	public void update(List<File> list)
	{
		fileRecord.updateOrAddRecord(list);
	}

	public FileState getState(File file)
	{
		if (!file.exists())
			return FileState.DELETE;
		if (fileRecord.isChange(file))
			return FileState.OUTDATE;
		return FileState.NOCHANGE;
	}
}
