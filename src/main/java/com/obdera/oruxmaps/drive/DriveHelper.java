/*
 * Wraps the Google Drive client and Google Sign-In for the drive.file scope. Static helpers start,
 * silently retry, complete and revoke a sign-in, and instance methods create, list, upload,
 * download and delete files. A successful sign-in delivers a DriveHelper through
 * SignInListener.onSuccess, built on an account-bound credential, so sign-in must finish before
 * any file call. File calls block on the network, and listFoldersAsync moves a listing onto the
 * helper's own single-thread executor.
 */
package com.obdera.oruxmaps.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.AccountTokenInitializer;
import unnamed.DefaultHttpTransport;
import unnamed.FileUploadContent;
import unnamed.JsonStreamFormat;

public class DriveHelper {
    public final Drive drive;
    public final Executor executor;

    public DriveHelper(Drive drive) {
        // One thread per helper, so async listings queue up and run one at a time in submission
        // order.
        this.executor = Executors.newSingleThreadExecutor();
        this.drive = drive;
    }

    /**
     * Builds a helper directly from an already signed-in account, with no listener, using the same
     * credential and client setup as handleSignIn.
     */
    public static DriveHelper createService(Context context, GoogleSignInAccount account) {
        final AccountTokenInitializer credential = AccountTokenInitializer.forScopes(context,
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setAccount(account.getAccount());
        Drive drive = new Drive.Builder(
                new DefaultHttpTransport(),
                new JsonStreamFormat(),
                credential)
                .setApplicationName("Drive")
                .build_3();
        return new DriveHelper(drive);
    }

    /**
     * The result arrives asynchronously. On success handleSignIn builds the helper; on failure
     * only the listener's onFailure runs and the exception is not passed on.
     */
    public static void signInFromIntent(Context context, Intent data, SignInListener signInListener) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener((GoogleSignInAccount googleSignInAccount) -> {
                    handleSignIn(context, signInListener, googleSignInAccount);
                })
                .addOnFailureListener((e) -> notifySignInFailed(signInListener, e));
    }

    public static void handleSignIn(final Context context, final SignInListener signInListener, GoogleSignInAccount googleSignInAccount) {
        final AccountTokenInitializer credential = AccountTokenInitializer.forScopes(context,
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setAccount(googleSignInAccount.getAccount());
        Drive googleDriveService = new Drive.Builder(
                new DefaultHttpTransport(),
                new JsonStreamFormat(),
                credential)
                .setApplicationName("Drive")
                .build_3();
        // The account's email is handed over as the account identifier, and LoginActivity returns
        // it in its "account" extra.
        signInListener.onSuccess(new DriveHelper(googleDriveService), googleSignInAccount.getEmail());
    }

    public static void notifySignInFailed(SignInListener signInListener, Exception e) {
        signInListener.onFailure();
    }


    /**
     * The same options (email plus the drive.file scope) are rebuilt in trySilentSignIn and
     * signOut, so all three talk to one client configuration.
     */
    public static void startSignIn(Activity activity, int reqCode) {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        activity.startActivityForResult(client.getSignInIntent(), reqCode);
    }

    public static Task<GoogleSignInAccount> trySilentSignIn(Context ctx) {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(ctx, signInOptions);
        // The task fails when no earlier grant can be reused without UI; LoginActivity then falls
        // back to startSignIn.
        return client.silentSignIn();
    }


    public static Task<Void> signOut(Context context) {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);
        // revokeAccess removes the granted scope as well as signing out, so the next sign-in asks
        // for consent again.
        return client.revokeAccess();
    }

    public String createFolder(String parentFolderID, String folderName) throws IOException {
        File metadata = new File();
        metadata.setName(folderName);
        // A null parent maps to Drive's "root" alias.
        List<String> parents = Collections.singletonList(parentFolderID != null ? parentFolderID : "root");
        metadata.setParents(parents);
        metadata.setMimeType("application/vnd.google-apps.folder");

        // Only id and parents are requested back.
        File googleFile = drive.files().create(metadata).
                setFields("id, parents")
                .execute();
        // A null response becomes an IOException, so callers handle a single failure path.
        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        System.out.println("Folder ID: " + googleFile.getId());
        return googleFile.getId();
    }

    public Void deleteFile(String fileId) throws IOException {
        return drive.files().delete(fileId).execute();
    }


    public interface SignInListener {
        void onSuccess(DriveHelper helper, String account);

        void onFailure();
    }


    public Executor getExecutor() {
        return executor;
    }

    public final FileList listFolders(String parentId, String folderName) throws IOException {
        return queryFolders(parentId, folderName);
    }

    /**
     * Lists the files visible to this app, optionally filtered by parent folder and by name.
     */
    public FileList queryFiles(String parentId, String targetName) throws IOException {
        // Only the drive space is searched, and the field mask limits each result to id, name and
        // parents; other file fields come back null.
        Drive.Files.List files = drive.files().list().setSpaces("drive").setFields("files(id, name, parents)");

        StringBuilder query = new StringBuilder();
        // Example: parentId "abc" and targetName "O'Hara" give the query 'abc' in parents and name
        // = 'O\'Hara'.
        if (parentId != null) {
            query.append(String.format("'%s' in parents", parentId));
        }

        if (targetName != null) {
            if (query.length() > 0) {
                query.append(" and ");
            }
            // Backslashes are doubled before quotes are escaped; the reverse order would also
            // double the backslashes added for the quotes.
            query.append("name = '").append(targetName.replace("\\", "\\\\").replace("'", "\\'")).append("'");
        }

        // With both arguments null no q is set, and the listing returns every file the app can
        // see.
        if (query.length() > 0) {
            files.setQ(query.toString());
        }
        return files.execute();
    }

    public Task<FileList> listFoldersAsync(String parentId, String targetName) {
        // A thrown IOException fails the returned Task instead of reaching the caller's thread.
        return Tasks.call(executor, () -> listFolders(parentId, targetName));
    }

    public FileList queryFolders(String parentId, String targetName) throws IOException {
        Drive.Files.List files = drive.files().list().setSpaces("drive").setFields("files(id, name, parents)");
        // The query always starts with the folder MIME type, so only folders come back and q is
        // never empty. Example: parentId "p1" and a null name give
        // mimeType='application/vnd.google-apps.folder' and 'p1' in parents.
        StringBuilder query = new StringBuilder("mimeType='application/vnd.google-apps.folder'");
        if (parentId != null) {
            query.append(" and ").append(String.format("'%s' in parents", parentId));
        }

        if (targetName != null) {
            query.append(" and ").append("name = '").append(targetName.replace("\\", "\\\\").replace("'", "\\'")).append("'");
        }
        files.setQ(query.toString());

        return files.execute();
    }

    public String uploadFile(java.io.File selectedFile, String name, String parentFolderID, String mimeType) throws IOException {
        // File's metadata.
        File metadata = new File();
        // A null name falls back to the local file's own name.
        metadata.setName(name == null ? selectedFile.getName() : name);
        List<String> parents = Collections.singletonList(parentFolderID != null ? parentFolderID : "root");
        metadata.setParents(parents);

        // Content read from the local file.
        FileUploadContent contentStream = new FileUploadContent(mimeType, selectedFile);
        // Create a new file, returning the newly created google file
        File googleFile = drive.files().create(metadata, contentStream).
                setFields("id, parents")
                .execute();
        // Only the new file's id is returned.
        return googleFile.getId();
    }

    /**
     * Copies the file's media content into out in 24 KiB chunks. Returns true after a full copy
     * and false on any exception, so it never throws.
     */
    public Boolean downloadFile(File driveFile, OutputStream out) {
        InputStream in = null;
        try {
            in = drive.files().get(driveFile.getId()).executeMediaAsInputStream();
            byte[] buffer = new byte[24 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
            // out is closed in every case, including success, so the caller must not reuse it.
            // Close failures on either stream are ignored.
            try {
                out.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }


}
