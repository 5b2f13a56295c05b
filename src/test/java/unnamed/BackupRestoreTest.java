/*
 * Moves the app directory to a temporary folder and writes a tracks database file there. It backs
 * that file up with BackupsWorker, then restores the backup through BackupRestore.restoreFromPath.
 * The restore swaps the contents of the two files: the database gets the backup's text and the
 * backup file gets the database's, and the backup folder still holds one file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.BackupsWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A backup of the tracks database written by the worker, then restored from the dialog's choice. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Polls up to 200 times at 10 ms, about 2 s, for the file to hold the text. It returns quietly
	 * on timeout, so the assertions that follow report the failure.
	 */
	private static void waitFor(File f, String content) throws Exception {
		for (int i = 0; i < 200 && !(f.exists() && content.equals(read(f))); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void restoredBackupSwapsWithTheLiveDatabase() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		ShadowLooper.idleMainLooper();
		// the tracks database in use stays where it is (its adapter is made before the folder changes)
		com.obdera.oruxmaps.daos.TrackDBAdapter.sharedInstance();
		app.setAppDirectory(folder.getRoot().getAbsolutePath(), false);
		File dir = new File(app.getAppDirectory() + AppConstants.BACKUP_DIR);
		assertTrue(dir.mkdirs());
		File db = new File(app.getAppDirectory(), BackupsWorker.DB_NAME);
		Files.write(db.toPath(), "saved".getBytes(StandardCharsets.UTF_8));
		// With a 1-day period and no earlier copy, backup writes its first copy and returns that
		// file.
		File bk = BackupsWorker.backup(db, dir, 1, System.currentTimeMillis());
		Files.write(db.toPath(), "later".getBytes(StandardCharsets.UTF_8));

		// nothing chosen: nothing moves
		BackupRestore.restoreFromPath(null);
		assertEquals("later", read(db));

		BackupRestore.restoreFromPath(bk.getAbsolutePath());
		// The files are awaited before being read, in case the restore finishes after
		// restoreFromPath returns.
		waitFor(db, "saved");
		waitFor(bk, "later");
		assertEquals("saved", read(db));
		assertEquals("later", read(bk));
		assertEquals(1, dir.list().length);
		ShadowLooper.idleMainLooper();
	}
}
