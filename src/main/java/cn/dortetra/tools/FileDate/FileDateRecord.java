/*
 * Keeps a saved tree of last-modified times for files under one root directory and reports whether
 * a file, or anything under a directory, differs from its stored time. The constructor loads the
 * tree from the record file with Java serialization if that file exists, otherwise it starts a new
 * tree rooted at rootDirFile. Each updateOrAddRecord call refreshes the tree through
 * FileRecordDate.update and then rewrites the whole record file. isChange and getUpdateTime only
 * read the in-memory tree.
 */
package cn.dortetra.tools.FileDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class FileDateRecord
{
	private final File recordFile;
	private final File rootDirFile;
	private final String rootPath;
	private FileRecordDate recordDate;

	public FileDateRecord(File recordFile, File rootDirFile)
			throws IOException
	{
		this.rootDirFile = rootDirFile;
		this.recordFile = recordFile;
		this.rootPath = rootDirFile.getAbsolutePath();
		// Read or class errors from an existing record file come out of the constructor as
		// RuntimeException, not IOException.
		if (recordFile.exists())
		{
			readRecord();
		}
		else
		{
			recordDate = new FileRecordDate(rootDirFile);
		}
	}

	public void updateOrAddRecord(File file)
	{
		recordDate.update(file);

		// The whole tree is rewritten after every call, so the file on disk matches memory once
		// this returns.
		saveRecord();
	}

	public void updateOrAddRecord(List<File> file)
	{
		for (File f : file)
			recordDate.update(f);

		// The list form writes the file once, after all files are updated.
		saveRecord();
	}

	private void readRecord()
	{
		try (FileInputStream fileIn = new FileInputStream(recordFile))
		{
			ObjectInputStream in = new ObjectInputStream(fileIn);
			recordDate = (FileRecordDate) in.readObject();
			in.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	private void saveRecord()
	{
		try (FileOutputStream fileOut = new FileOutputStream(recordFile))
		{
			ObjectOutputStream o = new ObjectOutputStream(fileOut);
			o.writeObject(recordDate);
			o.flush();
			o.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public long getUpdateTime(File file)
	{
		FileRecordDate.Record record = recordDate.find(file);
		// -1 marks an untracked file, so isChange treats it as changed.
		return record == null ? -1 : record.updateTime;
	}

	public boolean isChange(File file)
	{
		if (file.isDirectory())
		{
			// A directory whose own time matches is still searched, because a changed file inside
			// it need not change the directory's time. The first mismatch at any depth returns
			// true.
			if (file.lastModified() == getUpdateTime(file))
			{
				File[] children = file.listFiles();
				for (File cf : children)
				{
					if (isChange(cf))
						return true;
				}
				return false;
			}
			else
				return true;
		}
		else
		{
			return file.lastModified() != getUpdateTime(file);
		}
	}
}
