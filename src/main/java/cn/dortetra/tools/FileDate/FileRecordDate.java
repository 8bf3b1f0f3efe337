/*
 * Serializable tree of Record nodes, one per absolute path, each holding a last-modified time.
 * find resolves the parent chain up to the root first and then scans that parent's children by
 * path. add creates any missing ancestors recursively. update refreshes one file and, for
 * directories, everything beneath it.
 */
package cn.dortetra.tools.FileDate;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileRecordDate implements Serializable
{
	private final Record rootRecord;

	public FileRecordDate(File rootDir)
	{
		rootRecord = new Record(rootDir.getAbsolutePath(), rootDir.getName(),
				null);
	}

	/**
	 * f is expected to lie under the root path. Missing ancestors are created along the way, each
	 * stamped with its current time.
	 */
	public Record add(File f)
	{
		File p = f.getParentFile();
		Record pr = find(p);
		if (pr == null)
			pr = add(p);
		Record s = new Record(f.getAbsolutePath(), f.getName(), pr);
		pr.children.add(s);
		s.updateTime = f.lastModified();
		return s;
	}

	public Record find(File f)
	{
		// Paths match only as exact absolute-path strings.
		if (f.getAbsolutePath().equals(rootRecord.path))
			return rootRecord;
		Record p = find(f.getParentFile());
		if (p == null)
			return null;
		for (Record c : p.children)
		{
			if (c.path.equals(f.getAbsolutePath()))
				return c;
		}
		return null;
	}

	public void update(File f)
	{
		Record r = find(f);
		if (r == null)
			add(f);
		else
			r.updateTime = f.lastModified();

		// Directories recurse into every child, whether or not the directory's own record changed.
		if (f.isDirectory())
		{
			File[] children = f.listFiles();
			for (File cf : children)
			{
				update(cf);
			}
		}
	}

	/**
	 * Removing the entry from its parent's list also drops its whole subtree.
	 */
	public void delete(File f)
	{
		Record r = find(f.getParentFile());
		if (r == null)
			return;
		for (Record c : r.children)
		{
			if (c.path.equals(f.getAbsolutePath()))
			{
				r.children.remove(c);
				break;
			}
		}
	}

	public Record getRootRecord()
	{
		return rootRecord;
	}

	public static class Record implements Serializable
	{
		private final String path;
		private final String name;
		public long updateTime;
		private final Record parent;
		private final List<Record> children = new ArrayList<Record>();

		public void addChild(Record r)
		{
			this.children.add(r);
		}

		public Record(String path, String name, Record parent)
		{
			super();
			this.path = path;
			this.name = name;
			this.parent = parent;
		}

	}
}
