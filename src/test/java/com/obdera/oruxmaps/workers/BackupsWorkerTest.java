/*
 * Calls BackupsWorker.backup directly with a chosen clock value to check how two copies, .backup
 * and .backup2, rotate beside the database. Each call returns the file it wrote, or null when it
 * wrote nothing. After each copy the test sets the file's modification time by hand, so the
 * worker's age check sees the test's clock instead of the real time.
 */
package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The two rotating copies of the tracks database. */
public class BackupsWorkerTest {

	private static final long DAY = 86400000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void copiesRotateAfterTheGivenDaysAndZeroTurnsThemOff() throws Exception {
		File dir = folder.getRoot();
		File db = new File(dir, BackupsWorker.DB_NAME);
		File bk = new File(dir, BackupsWorker.DB_NAME + ".backup");
		File bk2 = new File(dir, BackupsWorker.DB_NAME + ".backup2");
		long t = 1_700_000_000_000L;

		assertNull("no database, no copy", BackupsWorker.backup(db, dir, 2, t));
		Files.write(db.toPath(), "v1".getBytes(StandardCharsets.UTF_8));
		assertNull("off", BackupsWorker.backup(db, dir, 0, t));

		// With a 2-day period, a copy exactly 2 days old still counts as fresh at t + 2 days. Only
		// at t + 3 days is a new copy made, and it goes to .backup2, leaving v1 in .backup.
		assertEquals(bk, BackupsWorker.backup(db, dir, 2, t));
		bk.setLastModified(t);
		assertNull("newer copy still fresh", BackupsWorker.backup(db, dir, 2, t + 2 * DAY));

		Files.write(db.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
		assertEquals(bk2, BackupsWorker.backup(db, dir, 2, t + 3 * DAY));
		bk2.setLastModified(t + 3 * DAY);
		assertEquals("v1", read(bk));
		assertEquals("v2", read(bk2));

		// the older copy is the one overwritten
		Files.write(db.toPath(), "v3".getBytes(StandardCharsets.UTF_8));
		// At t + 4 days the newest copy (.backup2, from t + 3) is one day old, so nothing is
		// written. At t + 6 it is three days old, and .backup, which has the older time, takes v3.
		assertNull(BackupsWorker.backup(db, dir, 2, t + 4 * DAY));
		assertEquals(bk, BackupsWorker.backup(db, dir, 2, t + 6 * DAY));
		assertEquals("v3", read(bk));
		assertEquals("v2", read(bk2));
	}
}
