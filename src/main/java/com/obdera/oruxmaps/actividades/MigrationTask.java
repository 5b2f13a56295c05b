/*
 * Copies the matching files of one folder to another. Only when every copy has succeeded does it
 * delete the sources if asked, store the destination in a preference and run the callback. getSize
 * gathers the file list and byte total once and caches both. execute3 reuses that list, so files
 * added to the source folder after the first getSize are not moved.
 */
package com.obdera.oruxmaps.actividades;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import unnamed.PreferenceStore;

/**
 * One folder of the storage migration: copies the files of source whose path matches fileFilter
 * (a regex) to destination, keeping sub-folders when recursive, then removes the copied sources
 * when deleteSource. On success the preference prefKey (if any) is set to destination and
 * onComplete runs.
 */
public class MigrationTask implements ActivitySDMigrator.Migration, MigrationResult {

    public final String sourcePath;
    public final String destinationPath;
    public final String fileFilter;
    public final String prefKey;
    public final Runnable onComplete;
    public final boolean deleteSource;
    public final boolean recursive;
    public final ArrayList<File> files = new ArrayList<>();
    /**
     * -1 means the file list and total have not been gathered yet, so only the first getSize walks
     * the folder.
     */
    private long totalSize = -1;
    private String error;

    public MigrationTask(String sourcePath, String destinationPath, String fileFilter, String prefKey,
                         Runnable onComplete, boolean deleteSource, boolean recursive) {
        this.sourcePath = sourcePath;
        this.destinationPath = destinationPath;
        this.fileFilter = fileFilter;
        this.prefKey = prefKey;
        this.onComplete = onComplete;
        this.deleteSource = deleteSource;
        this.recursive = recursive;
    }

    /**
     * Walks dir depth first, and a folder that cannot be listed adds nothing. String.matches must
     * match the whole absolute path, so a filter needs a form like ".*\\.gpx" rather than
     * "\\.gpx".
     */
    private void collect(File dir, ArrayList<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) {
                if (recursive) collect(f, out);
            } else if (f.getAbsolutePath().matches(fileFilter)) {
                out.add(f);
            }
        }
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public long getSize() {
        if (totalSize < 0) {
            files.clear();
            if (sourcePath != null) collect(new File(sourcePath), files);
            totalSize = 0;
            for (File f : files) totalSize += f.length();
        }
        return totalSize;
    }

    @Override
    public boolean needsMigration() {
        // Both paths are resolved to absolute form first, so a relative and an absolute spelling
        // of one folder count as the same.
        return sourcePath != null && destinationPath != null
                && !new File(sourcePath).getAbsoluteFile().equals(new File(destinationPath).getAbsoluteFile());
    }

    @Override
    public boolean execute3() {
        getSize();
        File src = new File(sourcePath);
        String base = src.getAbsolutePath();
        for (File f : files) {
            // Keeps the part below the source folder, leading separator included. With source /a
            // and file /a/b/c.txt, rel is /b/c.txt and the copy lands at destination/b/c.txt.
            String rel = f.getAbsolutePath().substring(base.length());
            File dst = new File(destinationPath, rel);
            if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
            // A file already at the destination with the same length counts as copied, so a run
            // cut off halfway can be repeated without copying everything again.
            if (!(dst.exists() && dst.length() == f.length())) {
                try (InputStream in = new FileInputStream(f); OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } catch (Exception e) {
                    error = f.getAbsolutePath() + ": " + e.getMessage();
                    // Returns at the first failure, before any source is deleted or the preference
                    // changed; copies already made stay at the destination.
                    return false;
                }
            }
        }
        if (deleteSource) {
            // Only the collected files are removed; the folders that held them are left in place.
            for (File f : files) f.delete();
        }
        if (prefKey != null) {
            PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder).edit().putString(prefKey, destinationPath).apply();
        }
        if (onComplete != null) onComplete.run();
        return true;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public ArrayList getFiles() {
        return files;
    }

    @Override
    public String getDescription() {
        return sourcePath + " \u2192 " + destinationPath;
    }
}
