/*
 * Records the modification times of a source tree, alters the tree, then checks the state reported
 * for changed, deleted, new and untouched files and for a folder. It checks both on the same
 * instance and on a fresh one that reads the record file.
 */
package cn.dortetra.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.dortetra.tools.FileDate.FileUpdateDateTools;
import cn.dortetra.tools.FileDate.FileUpdateDateTools.FileState;

public class FileUpdateDateToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tracksChangedDeletedAndNewFiles() throws Exception {
		File root = tmp.newFolder("src");
		File changed = new File(root, "a/Changed.java");
		File kept = new File(root, "a/Kept.java");
		File deleted = new File(root, "Deleted.java");
		changed.getParentFile().mkdirs();
		changed.createNewFile();
		kept.createNewFile();
		deleted.createNewFile();
		File record = new File(tmp.getRoot(), "filedate.record");

		FileUpdateDateTools tools = new FileUpdateDateTools(record, root);
		tools.update(root);
		assertEquals(FileState.NOCHANGE, tools.getState(changed));
		assertEquals(FileState.NOCHANGE, tools.getState(root));

		// The stamp is moved back one minute, so a time older than the recorded one also counts as
		// OUTDATE; a file missing from the record, like added, counts as OUTDATE too.
		changed.setLastModified(changed.lastModified() - 60000);
		deleted.delete();
		File added = new File(root, "Added.java");
		added.createNewFile();
		assertEquals(FileState.OUTDATE, tools.getState(changed));
		assertEquals(FileState.OUTDATE, tools.getState(changed.getParentFile()));
		assertEquals(FileState.DELETE, tools.getState(deleted));
		assertEquals(FileState.OUTDATE, tools.getState(added));

		// A new instance reads what the record file holds
		FileUpdateDateTools reread = new FileUpdateDateTools(record, root);
		assertEquals(FileState.NOCHANGE, reread.getState(kept));
		assertEquals(FileState.OUTDATE, reread.getState(changed));
	}
}
