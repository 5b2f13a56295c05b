package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Zips a folder into a KMZ (or any zip) and unzips downloaded archives. abort() stops a running
 * extract or archive from another thread.
 */
public class KmzArchiver {
    private volatile boolean aborted;

    public KmzArchiver() {
    }

    public void abort() {
        aborted = true;
    }

    /**
     * Writes every file under srcPath into zipPath. With includeBaseDir the entries start with the
     * folder's own name; with a password the whole archive is encrypted, as
     * KmlParser.parseEncryptedKmz reads it.
     */
    public boolean archive(String srcPath, String zipPath, boolean includeBaseDir, String password) {
        File src = new File(srcPath);
        if (!src.exists()) return false;
        OutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(zipPath));
        } catch (IOException e) {
            return false;
        }
        if (password != null) out = new CipherOutputStream(out, new CipherFactory(password).getCipher(Cipher.ENCRYPT_MODE));
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            String base = includeBaseDir ? src.getName() + "/" : "";
            if (src.isDirectory()) {
                addDir(zos, src, base);
            } else {
                addFile(zos, src, base + src.getName());
            }
            return !aborted;
        } catch (IOException e) {
            return false;
        }
    }

    private void addDir(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (aborted) return;
            if (f.isDirectory()) {
                addDir(zos, f, prefix + f.getName() + "/");
            } else {
                addFile(zos, f, prefix + f.getName());
            }
        }
    }

    private void addFile(ZipOutputStream zos, File f, String name) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            copy(in, zos);
        }
        zos.closeEntry();
    }

    /**
     * Unzips zipPath into destDir; entries that would land outside destDir are refused. With
     * deleteSource the archive is removed after a complete extract. False on error or abort.
     */
    public boolean extract(String zipPath, String destDir, boolean deleteSource) {
        File dest = new File(destDir);
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
            String root = dest.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (aborted) return false;
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) return false;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                    copy(zis, os);
                }
            }
        } catch (IOException e) {
            return false;
        }
        if (aborted) return false;
        if (deleteSource) new File(zipPath).delete();
        return true;
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while (!aborted && (n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
