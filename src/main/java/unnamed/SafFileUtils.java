package unnamed;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that try plain java.io first. When that fails they fall back to the Storage
 * Access Framework through persisted tree permissions, so callers can keep using File paths on
 * volumes the app cannot write directly.
 */
public abstract class SafFileUtils {

    /**
     * Progress is reported in whole percent. On the document-provider copy path, isCancelled is
     * polled once per copied block.
     */
    public interface ProgressListener {
        void onProgress(int percent);

        boolean isCancelled();
    }

    /**
     * Copia el contenido de una {@link Uri} a un archivo.
     */
    public static boolean copyUriToFile(Context context, Uri srcUri, File dst) {
        // Any failure, including an unreadable source, yields false. The destination is truncated
        // on open and may be left partly written.
        try (InputStream in = context.getContentResolver().openInputStream(srcUri);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[128 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copia un archivo al disco. Si el directorio de destino no es escribible indirectamente, utiliza una API
     * de documentos de Android.
     *
     * @param context  Un contexto si se necesita acceder a través de los documentos de Android
     * @param src      El archivo origen
     * @param dst      El archivo destino
     * @param listener El listener de progreso
     * @param fileSize Tamaño del archivo origen (usado para reportar progreso)
     * @return true si se completa la escritura
     * @noinspection unused
     */
    public static boolean copyFileWithProgress(Context context, File src, File dst, ProgressListener listener, long fileSize) {

        // Set only when the document-provider copy reaches end of input; the direct path returns
        // from inside the try instead.
        boolean done = false;

        InputStream in = null;
        OutputStream out = null;

        try {

            // Obtenemos el InputStream desde el archivo usando la implementación java normal de FileInputStream, y si
            // dicha operación fallara la realizamos a través de DocumentFile.
            try {
                in = new FileInputStream(src);
            } catch (FileNotFoundException ex) {
                // Read-only lookup: nothing is created, and a read or a write grant may match.
                DocumentFile srcDF = findDocumentFile(context, src, false, false, false);
                if (srcDF != null) {
                    in = (FileInputStream) context.getContentResolver().openInputStream(srcDF.getUri());
                }
            }

            // Si no pudimos obtenerlo del origen, terminamos
            if (in == null)
                return false;

            // Obtenemos el OutputStream desde el archivo destino
            if (canWriteDirectly(dst)) {
                // canWriteDirectly has already created any missing parent directories. Opening
                // without append truncates an existing destination.
                out = new FileOutputStream(dst);

                // Realizamos la copia del archivo
                byte[] buf = new byte[128 * 1024];

                // The counter is a long, so counter * 100 does not overflow for real file sizes.
                // For example, 65536 bytes of 262144 reports 25. A fileSize below the real size
                // gives values above 100, and 0 disables progress.
                long counter = 0;
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    counter += len;
                    // Notificamos el progreso tras cada bloque copiado
                    if (fileSize > 0 && listener != null)
                        listener.onProgress((int) ((counter * 100) / fileSize));
                }

                // Returning here still runs the finally block, which closes both streams.
                return true;
            } else {
                // Write lookup: only write-granted trees are searched, and missing parent folders
                // and the file itself are created.
                DocumentFile dstDF = findDocumentFile(context, dst, false, true, true);
                if (dstDF != null) {
                    out = context.getContentResolver().openOutputStream(dstDF.getUri(), "wt");
                }

                // Si no podemos acceder al archivo destino, terminamos
                if (out != null) {
                    // Realizamos la copia del archivo
                    byte[] buf = new byte[128 * 1024];

                    long counter = 0;
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        counter += len;

                        // Cancelling stops the copy and returns false, leaving the partly written
                        // document in place.
                        if (listener != null) {
                            // Chequeamos si la tarea ha sido cancelada.
                            if (listener.isCancelled()) {
                                return false;
                            }

                            // Notificamos el progreso tras cada bloque copiado
                            if (fileSize > 0)
                                listener.onProgress((int) ((counter * 100) / fileSize));
                        }
                    }
                    done = true;
                }
            }
        } catch (Exception ex) {
            // Failures while opening, reading or writing all end here; the streams are closed in
            // finally afterwards.
            Log.e("trackerapp->", "Error when copying file from " + src.getAbsolutePath() + " to " + dst.getAbsolutePath(), ex);
            return false;
        } finally {
            // Cerramos el archivo origen
            if (in != null)
                try {
                    in.close();
                } catch (Exception ignored) {
                }

            // Cerramos el archivo destino
            if (out != null)
                try {
                    out.close();
                } catch (Exception ignored) {
                }

        }

        // Reached from the document path, or when no destination stream could be obtained, in
        // which case done is still false.
        return (done);
    }

    /**
     * Elimina un archivo o un directorio
     *
     * @param context   El contexto usado
     * @param file      El archivo o directorio a eliminar
     * @param recursive En caso de ser un directorio, si es `true` también se eliminan los subdirectorios; si no, éstos se omiten.
     * @return true si todos los archivos behan sido eliminados. false en caso contrario.
     */
    public static boolean deleteRecursive(Context context, File file, boolean recursive) {
        // A non-directory is not deleted here and still reports true.
        boolean success = true;

        if (file.isDirectory()) {
            String[] files = file.list();

            if (files != null) {
                for (String child : files) {
                    File sub = new File(file, child);

                    if (sub.isDirectory()) {
                        // Without recursive, subdirectories are kept, so the final empty-directory
                        // delete fails and the result is false.
                        if (recursive && !deleteRecursive(context, sub, true)) {
                            success = false;
                        }
                    } else if (!deleteFile(context, sub)) {
                        success = false;
                    }
                }
            }

            // Runs even after a child failed; it only succeeds once the directory is empty.
            if (!deleteEmptyDirectory(context, file)) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Obtener un DocumentFile correspondiente al objeto {@link File}.
     *
     * @param context  El contexto usado
     * @param file     El archivo buscado
     * @param isDir    Si falta el último elemento, crearlo como directorio en lugar de como archivo
     * @param rootDF   Crear los directorios intermedios que falten
     * @param forWrite Solicitar escritura
     * @return El objeto {@link DocumentFile} encontrado
     * @noinspection unused
     */
    public static DocumentFile findDocumentFile(Context context, File file, boolean isDir, boolean rootDF, boolean forWrite) {
        // Each persisted grant is tried in turn, and the first tree that yields a document is
        // returned.
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            if (forWrite && !permission.isWritePermission())
                continue;

            Uri treeUri = permission.getUri();
            String absFilePath;
            try {
                // Canonical form resolves symlinks and "..", so the prefix test below compares
                // real paths. A path that cannot be resolved skips this grant.
                absFilePath = file.getCanonicalPath();
            } catch (IOException ignored) {
                continue;
            }

            // Chequeamos si el directorio es parent o igual a un directorio para el cual ya fue otorgado el permiso
            String treePath = uriToPath(context, treeUri);
            if (treePath != null) {
                // Debe de ser parent o igual
                if (!absFilePath.equals(treePath) && !absFilePath.startsWith(treePath + File.separator))
                    treePath = null;
            }

            // Chequeamos si necesitamos el objeto DocumentFile
            if (treePath != null && treePath.equals(absFilePath)) {
                // El objeto base es el mismo que la ruta raíz
                DocumentFile df = DocumentFile.fromTreeUri(context, treeUri);
                // If the tree cannot be opened, the equal-length path also skips the walk below,
                // and the next grant is tried.
                if (df != null)
                    return df;
            }

            // La ruta está dentro del árbol: recorremos la ruta relativa
            if (treePath != null && treePath.length() < absFilePath.length()) {

                // The +1 drops the separator after the tree root. For example, tree
                // "/storage/emulated/0/Maps" and file ".../Maps/a/b.png" give "a/b.png".
                String relFilePath = absFilePath.substring(treePath.length() + 1);

                // Obtenemos el DocumentFile de la ruta raíz
                DocumentFile df = DocumentFile.fromTreeUri(context, treeUri);

                // Recorremos cada uno de los directorios dentro de la ruta relativa
                if (df != null) {
                    String[] ps = relFilePath.split("/");
                    for (int i = 0; i < ps.length; i++) {
                        DocumentFile nextDf = df.findFile(ps[i]);
                        if (nextDf == null) {
                            // Los directorios intermedios solo se crean si se solicita; si no, se termina el recorrido
                            if (i < ps.length - 1) {
                                // Without rootDF, a missing intermediate segment ends the walk
                                // for this grant.
                                nextDf = rootDF ? df.createDirectory(ps[i]) : null;
                            } else {
                                // A missing file is created only on a write lookup; a missing
                                // directory is created as isDir requests.
                                if (!forWrite && !isDir) {
                                    nextDf = null;
                                } else if (isDir) {
                                    nextDf = df.createDirectory(ps[i]);
                                } else {
                                    nextDf = df.createFile("image", ps[i]);
                                }
                            }
                        }
                        // Obtenido el pedazo de directorio, pasamos al siguiente y salimos del bucle si no obtuvimos uno válido
                        df = nextDf;
                        // A failed lookup or create ends the walk with null, which moves on to the
                        // next grant.
                        if (df == null)
                            break;
                    }
                }

                // Devolvemos el DocumentFile válido
                if (df != null)
                    return df;
            }
        }

        return null;
    }

    /**
     * Obtener la ruta relativa en la solicitud de permisos para escribir en el almacenamiento externo de Android.
     *
     * @param treeUri La URI del treeUri
     * @return La ruta relativa o la ruta por defecto s {@link File#separator}
     */
    public static String getTreeRelativePath(Uri treeUri) {
        // Tree document ids have the form "volume:relative/path". For example,
        // "primary:Download/Maps" gives "Download/Maps", while "primary:" splits to one element
        // and gives the separator.
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        final String[] split = docId.split(":");
        if ((split.length >= 2) && (split[1] != null))
            return split[1];
        else
            return File.separator;
    }

    /**
     * Obtener las rutas absolutas de todos los directorios dentro del almacenamiento externo y multimedia.
     *
     * @param context El contexto usado
     * @return El conjunto de rutas
     */
    public static String[] getExternalMediaDirPaths(Context context) {
        // Entries can be null for volumes that are not currently available; these are skipped.
        File[] dirs = context.getExternalMediaDirs();
        List<String> paths = new ArrayList<>();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            File file = dirs[i];
            if (file == null)
                continue;

            paths.add(file.getAbsolutePath());
        }
        return paths.toArray(new String[0]);
    }


    /**
     * Obtener la raíz de almacenamiento externo que contiene un directorio.
     *
     * @param context     El contexto usado
     * @param mfTargetDir Directorio objetivo
     * @return La ruta raíz que contiene al directorio objetivo o `null` si no se encuentra
     */
    public static String findStorageRoot(Context context, File mfTargetDir) {
        // The first root that prefixes the canonical path is returned. A path that cannot be
        // canonicalized gives null.
        final String[] storageRoots = getExternalStorageRoots(context);
        try {
            String canonicalPathname = mfTargetDir.getCanonicalPath();
            for (String root : storageRoots) {
                if (canonicalPathname.startsWith(root)) {
                    return root;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Obtener todas las rutas raíz para el almacenamiento externo aceptables.
     * <p>
     * Esto incluye tanto el almacenamiento interno y las rutas de SD Card/USB.
     *
     * @param context El contexto usado
     * @return La lista de rutas raíz
     */
    public static String[] getExternalStorageRoots(Context context) {
        List<String> roots = new ArrayList<>();
        for (File mediaDir : context.getExternalFilesDirs("external")) {
            if (mediaDir == null) continue;
            // The primary volume's directory is skipped, so only secondary volumes are returned.
            if (mediaDir.equals(context.getExternalFilesDir("external"))) continue;

            // Derive the external storage root from the app dir, which has the package name in
            // the path.
            int index = mediaDir.getAbsolutePath().lastIndexOf("/Android/data");
            // A directory without "/Android/data" cannot yield a root and is only logged.
            if (index < 0) {
                Log.w("trackerapp->", "Unexpected external file dir: " + mediaDir.getAbsolutePath());
            } else {
                // Keeps everything before the last "/Android/data". For example,
                // "/storage/1234-ABCD/Android/data/pkg/files/external" gives "/storage/1234-ABCD".
                String path = mediaDir.getAbsolutePath().substring(0, index);
                try {
                    // Make sure it's canonical
                    path = new File(path).getCanonicalPath();
                } catch (IOException e) {
                    // Keep non-canonical path.
                }
                roots.add(path);
            }
        }
        return roots.toArray(new String[0]);
    }

    /**
     * Obtener la ruta absoluta a partir de una {@link Uri}
     *
     * @param context El contexto usado
     * @param uri     La {@link Uri} a convertir
     * @return La ruta absoluta del almacenamiento o el directorio principal por defecto s {@link File#separator}
     */
    public static String uriToPath(Context context, Uri uri) {
        // Null is returned only for a null uri; an unknown volume gives the separator instead.
        if (uri == null)
            return null;

        // Obtenemos la ruta base, a partir de la URI
        String volId = getVolumeId(uri);
        String storageName = getStorageVolumePath(context, volId);
        if (storageName == null) {
            return (File.separator);
        }

        // Eliminamos el '/' final, en caso de venir con el parámetro
        if (storageName.endsWith(File.separator))
            storageName = storageName.substring(0, storageName.length() - 1);

        // Obtenemos la ruta relativa y lo unimos a la ruta principal
        String relPath = getTreeRelativePath(uri);
        // A relative path of just the separator becomes empty here, so the tree root maps to the
        // volume path itself.
        if (relPath.endsWith(File.separator))
            relPath = relPath.substring(0, relPath.length() - 1);
        String ff;
        if (!relPath.isEmpty()) {
            if (relPath.startsWith(File.separator))
                ff = storageName + relPath;
            else
                ff = storageName + File.separator + relPath;
        } else
            ff = storageName;

        // For example, volume "/storage/emulated/0" and relative "Download/Maps" give
        // "/storage/emulated/0/Download/Maps".
        return ff;
    }

    /**
     * obtener un {@link OutputStream} utilizando un objeto {@link File} ó clase {@link DocumentFile}
     *
     * @param context El contexto usado
     * @param dstFile El archivo objetivo
     * @param append  Si se pretende añadir al contenido del archivo objetivo
     * @return Objeto {@link OutputStream}
     */
    public static OutputStream openOutputStream2(Context context, File dstFile, boolean append) {
        // Local Variables
        OutputStream ret = null;

        // Obtenemos el OutputStream desde el archivo destino
        try {
            // This probe may create missing parent directories even when it returns false.
            if (canWriteDirectly(dstFile)) {
                ret = new FileOutputStream(dstFile, append);
            } else {
                final DocumentFile dstDF = findDocumentFile(context, dstFile, false, true, true);
                if (dstDF != null) {
                    // "wa" appends and "wt" truncates. Every failure is swallowed and null is
                    // returned.
                    ret = context.getContentResolver().openOutputStream(dstDF.getUri(), append ? "wa" : "wt");
                }
            }
        } catch (Exception ignored) {
        }

        return (ret);
    }

    /**
     * Obtener el ID del volumen de la {@link Uri}.
     *
     * @param treeUri La URI del árbol
     * @return El ID del volumen
     */
    public static String getVolumeId(Uri treeUri) {
        // The part before the first colon, e.g. "primary" for "primary:Download". An id without a
        // colon is returned whole.
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        final String[] split = docId.split(":");
        if (split.length > 0) {
            return split[0];
        }
        return null;
    }

    /**
     * Obtener la ruta absoluta de un volumen a partir de su ID.
     *
     * @param context          El contexto usado
     * @param selectedVolumeId El ID del volumen
     * @return La ruta del volumen o `null` si no se encuentra
     * @noinspection unused
     */
    public static String getStorageVolumePath(Context context, final String selectedVolumeId) {
        try {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // StorageVolume members are resolved by reflection. getPath and getDirectory are each
            // optional; a failed lookup leaves that method null.
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getState = null;
            try {
                // Tried first; getDirectory is used only when getPath cannot be found.
                getState = storageVolumeClazz.getMethod("getPath");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Method getDirectory = null;
            try {
                getDirectory = storageVolumeClazz.getMethod("getDirectory");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(mStorageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                final String uuid = (String) getUuid.invoke(storageVolumeElement);
                // The primary volume is matched by the literal id "primary", other volumes by
                // their UUID.
                final boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && "primary".equals(selectedVolumeId)) {
                    String rootPath = null;
                    if (getState != null)
                        rootPath = (String) getState.invoke(storageVolumeElement);
                    else if (getDirectory != null)
                        rootPath = ((File) getDirectory.invoke(storageVolumeElement)).getAbsolutePath();
                    // Null if neither path method is available.
                    return rootPath;
                }

                // other volumes?
                if (uuid != null && uuid.equals(selectedVolumeId)) {
                    String rootPath = null;
                    if (getState != null)
                        rootPath = (String) getState.invoke(storageVolumeElement);
                    else if (getDirectory != null)
                        rootPath = ((File) getDirectory.invoke(storageVolumeElement)).getAbsolutePath();
                    return rootPath;
                }

                // not found.
            }
        } catch (Exception ignored) {
        }
        // Any reflection failure, or no matching volume, ends here.
        return null;
    }

    /**
     * Comprueba si un archivo se encuentra en alguna de las raíces de almacenamiento externo.
     *
     * @param context El contexto usado
     * @param file    Un objeto {@link File}
     * @return true si el archivo está en un almacenamiento externo
     */
    public static boolean isOnExternalStorage(Context context, File file) {
        // Since the roots exclude the primary volume, this is true only for files on secondary
        // volumes.
        return (findStorageRoot(context, file) != null);
    }

    /**
     * Verifica si un fichero existe, y en caso de no existir lo créa y chequea que sea escribible.
     */
    public static boolean canWriteDirectly(File file) {
        // Remembered so that a file created by this probe is deleted again, while an existing file
        // is left in place.
        boolean fileExists = file.exists();
        File parentDir = file.getParentFile();
        // Missing parent directories are created and stay even when the probe fails.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        // Append mode keeps an existing file's content intact.
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.flush();
        } catch (IOException e) {
            return false;
        }
        boolean result = file.canWrite();
        if (fileExists == false) {
            file.delete();
        }
        return result;
    }

    /**
     * Vérifies is the dir is writable
     *
     * @param context El contexto usado
     * @param dirFile El archivo del directorio a verificar
     * @return true si se puede escribir en el directorio
     * @noinspection unused
     */
    public static synchronized boolean checkDirectoryWritable(Context context, File dirFile) {
        // Only an existing directory qualifies. The method is synchronized so concurrent checks
        // cannot pick the same probe name.
        if (dirFile == null || !dirFile.exists() || !dirFile.isDirectory())
            return false;

        // Search for a free name
        String dummyBase = "dummy_file";
        // Names start at "dummy_file1" and count up past existing files.
        int counter = 0;
        File dummyFile;
        do {
            counter++;
            dummyFile = new File(dirFile, dummyBase + counter);
        } while (dummyFile.exists());

        boolean res = false;
        if (canWriteDirectly(dummyFile)) {
            res = true;
        } else {
            DocumentFile discFile;
            try {
                discFile = findDocumentFile(context, dummyFile, false, false, true);
            } catch (Exception ignored) {
                return false;
            }
            if (discFile == null)
                return false;
            // Success needs both the document to be created and the file to be visible through
            // java.io afterwards. The probe is deleted either way.
            if (discFile.createNewFile() && dummyFile.exists())
                res = true;
            discFile.delete();
        }

        return res;

    }

    /**
     * Crea un directorio
     *
     * @param context El contexto usado
     * @param dir     El directorio a crear
     * @return true si el directorio se ha creado correctamente
     * @noinspection unused
     */
    public static boolean createDirectory(Context context, File dir) {
        // An existing path succeeds only if it is already a directory.
        if (dir.exists())
            return (dir.isDirectory());

        if (dir.mkdir())
            return (true);

        // The document fallback creates missing parents, so it can build a deeper path than mkdir
        // alone.
        DocumentFile dirs = findDocumentFile(context, dir, true, true, true);
        if (dirs == null)
            return (false);

        return (dirs.ensureDirectory());
    }

    /**
     * Crea directorios recursivamente
     *
     * @param context El contexto usado
     * @param dir     El directorio a crear
     * @return true si el directorio se ha creado correctamente
     * @noinspection unused
     */
    public static boolean createDirectories(Context context, File dir) {
        if (dir.exists())
            return (dir.isDirectory());

        // Unlike createDirectory, missing parents are created here too.
        if (dir.mkdirs())
            return (true);

        DocumentFile dirs = findDocumentFile(context, dir, true, true, true);
        if (dirs == null)
            return (false);

        return (dirs.ensureDirectory());
    }

    /**
     * Mueve un archivo
     *
     * @param context El contexto usado
     * @param srcFile El archivo origen
     * @param dstFile El archivo destino
     * @param listener Listener para la carga del archivo
     * @return true si se ha movido correctamente
     * @noinspection unused
     */
    public static boolean moveFile(Context context, File srcFile, File dstFile, ProgressListener listener) {
        // A rename is tried first and may fail, for example across volumes. The file is then
        // copied and the source deleted.
        if (srcFile.renameTo(dstFile))
            return (true);

        // Size 0 turns off percent reporting, so the listener is only asked about cancellation.
        if (!copyFileWithProgress(context, srcFile, dstFile, listener, 0))
            return (false);

        // A failed delete returns false even though the copy already exists at the destination.
        return (SafFileUtils.deleteFile(context, srcFile));
    }

    /**
     * Mueve un directorio
     *
     * @param context El contexto usado
     * @param srcDir  El directorio origen
     * @param dstDir  El directorio destino
     * @return true si se ha movido correctamente
     * @noinspection unused
     */
    public static boolean moveDirectory(Context context, File srcDir, File dstDir) {
        // Si podemos renombrar, el método se resuelve rápidamente
        if (srcDir.renameTo(dstDir))
            return (true);

        // Si el directorio destino ya existe, no se sobrescribe el directorio
        if (dstDir.exists())
            return (false);

        // Chequeamos si tenemos el mismo directorio padre, para realizar el renombrado del directorio
        // como un DocumentFile
        if (srcDir.getParent().equals(dstDir.getParent())) {
            // Same parent means only the name changes, so a document rename is tried before
            // copying.
            DocumentFile srcDF = findDocumentFile(context, srcDir, true, true, true);
            if (srcDF != null) {
                if (srcDF.renameTo(dstDir.getName()))
                    return (true);
            }
        }

        // Creamos el directorio destino
        if (!createDirectory(context, dstDir))
            return (false);

        // Obtenemos un listado de los directorios y archivos dentro del directorio actual
        File[] files = srcDir.listFiles();
        // An unlistable source counts as moved once the destination directory exists; the source
        // stays.
        if (files == null)
            return (true);

        // Recorremos los directorios internos moviendo los archivos a partir de su listado.
        for (File file : files) {
            // Subdirectories are moved recursively, and their sources are already removed when
            // this returns.
            if (file.isDirectory()) {
                File newDir = new File(dstDir, file.getName());
                if (!moveDirectory(context, file, newDir))
                    return (false);
            } else {
                String fileName = file.getName();
                File newFile = new File(dstDir, fileName);
                if (!copyFileWithProgress(context, file, newFile, null, 0))
                    return (false);
            }
        }

        // Eliminamos los archivos contenidos en el directorio origen
        for (File file : files) {
            // Files at this level are deleted only after every entry was copied, so a failed copy
            // leaves them in the source. Subdirectories already removed by the move are skipped.
            if (file.exists() && !deleteFile(context, file))
                return (false);
        }

        return (deleteFile(context, srcDir));
    }

    /**
     * Elimina un archivo. Si el archivo no es escribible indirectamente, entonces se utiliza la
     * API de documentos de Android.
     *
     * @param context El contexto usado
     * @param file    El archivo o directorio objetivo
     * @return true si se pudo eliminar, false en caso contrario
     */
    public static boolean deleteFile(Context context, File file) {
        // Directories go through a recursive delete.
        if (file.isDirectory()) {
            return (deleteRecursive(context, file, true));
        }

        if (file.delete())
            return (true);

        // Fallback for files java.io cannot delete, looked up with write permission.
        boolean ret = false;
        final DocumentFile discFile = findDocumentFile(context, file, false, true, true);
        if (discFile != null) {
            if (discFile.delete()) {
                ret = true;
            }
        }

        return (ret);
    }

    /**
     * Elimina un directorio si y solo si éste se encuentra vacío
     *
     * @param context El contexto usado
     * @param dir     El archivo o directorio objetivo
     * @return true si se pudo eliminar, false en caso contrario
     * @noinspection UnusedReturnValue
     */
    public static boolean deleteEmptyDirectory(Context context, File dir) {
        // A missing directory counts as deleted; a plain file is refused.
        if (!dir.exists())
            return (true);
        if (!dir.isDirectory())
            return (false);
        String[] files = dir.list();
        // A null listing does not block the delete attempt.
        if (files != null && files.length > 0)
            return (false);

        if (dir.delete())
            return (true);

        DocumentFile discFile = findDocumentFile(context, dir, true, true, true);
        if (discFile == null)
            return (false);

        return (discFile.delete());
    }

}
