/*
 * Downloads a file attached to a chat message from Firebase Storage and reports its status and
 * progress as a Transferable. init records the message, picks the local file, resolves the storage
 * URL and bucket, and sets up a FirebaseStorage instance for that bucket. After an anonymous
 * sign-in when no user is signed in, it reads the remote size to decide between downloading at
 * once and notifying the user, while start signs in the same way and then downloads. Bucket
 * credentials come from the "buckets" remote config JSON, parsed into a static shared by every
 * instance. initDelete follows the same path for a bare URL and removes the remote object, and a
 * successful download also deletes it.
 */
package eu.pelnemex.conversations.firebase;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import eu.pelnemex.conversations.entities.DownloadableFile;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.Transferable;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FirebaseDownloadConnection implements Transferable {

    /**
     * Gson mapping for one entry of the "buckets" remote config JSON; name is matched against the
     * bucket parsed from the URL, and key, appId and dbUrl become the FirebaseOptions of the app
     * registered under that name.
     */
    private class BucketEntity {
        @SerializedName("name")
        public String name;

        @SerializedName("key")
        public String key;

        @SerializedName("appId")
        public String appId;

        @SerializedName("dbUrl")
        public String dbUrl;
    }

    /**
     * Root of the "buckets" JSON, holding the list that createFirebaseStorageInstance searches.
     */
    private class BucketDetails{
        @SerializedName("buckets")
        List<BucketEntity> buckets;
    }

    /**
     * Parsed bucket list shared by all connections; it stays null until first needed and is reset
     * to null after a successful config fetch, so the next lookup reparses the refreshed JSON.
     */
    private static BucketDetails bucketDetails = null;

    /**
     * Set only when checkFileSize starts the download because the file is within the auto-accept
     * size; the success listener then pushes a notification, and start and a failed download clear
     * it.
     */
    private boolean acceptedAutomatically;
    /**
     * download sets STATUS_DOWNLOADING, a missing remote object sets STATUS_DELETED, and cancel or
     * other failures return to STATUS_OFFER.
     */
    private int mStatus = Transferable.STATUS_OFFER;
    private FileDownloadTask fileDownloadTask;
    private DownloadableFile file;
    private int progress;
    private Message message;
    private XmppConnectionService mXmppConnectionService;
    private URL mUrl;
    /**
     * Storage URL derived by parseFirebaseUrl, computed once per instance; while it is non-null,
     * later parse calls do nothing, so start reuses what init computed.
     */
    private String firebaseUrl = null;
    /**
     * Bucket host such as "abc.appspot.com", selecting which FirebaseApp and FirebaseAuth are
     * used.
     */
    private String bucket;

    /**
     * Created lazily and cached; once set, createFirebaseStorageInstance returns true without
     * another lookup.
     */
    private FirebaseStorage firebaseStorage = null;

    public FirebaseDownloadConnection(XmppConnectionService service) {
        this.mXmppConnectionService = service;
    }

    /**
     * Manual start: returns false without internet or when the bucket's credentials are not yet in
     * the config, a path that triggers a config fetch so a later start can succeed; otherwise
     * returns true at once while sign-in and download run asynchronously.
     */
    @Override
    public boolean start() {
        if (mXmppConnectionService.hasInternetConnection()) {
            // A manually started download must not produce the auto-accept notification on
            // success.
            acceptedAutomatically = false;
            parseFirebaseUrl(mUrl);
            if (createFirebaseStorageInstance()) {
                FirebaseAuth auth;
                // The fixed default bucket uses the default FirebaseApp; any other bucket uses the
                // app that createFirebaseStorageInstance registered under the bucket name.
                if ("your-project-id.appspot.com".equals(bucket)) {
                    auth = FirebaseAuth.getInstance(FirebaseApp.getInstance());
                } else {
                    auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(bucket));
                }
                if (auth.getCurrentUser() == null) {
                    auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // If anonymous sign-in fails, nothing runs and the status stays as it
                            // was.
                            if (task.isSuccessful()) {
                                download();
                            }
                        }
                    });
                } else {
                    download();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    /**
     * Stops a running download, if any, and returns to STATUS_OFFER so the user can start it
     * again.
     */
    @Override
    public void cancel() {
        if (this.fileDownloadTask != null) {
            this.fileDownloadTask.cancel();
        }
        this.mStatus = Transferable.STATUS_OFFER;
        mXmppConnectionService.updateConversationUi();
    }

    /**
     * Must run before start, since it sets mUrl, file and the parsed URL that start and download
     * read.
     */
    public void init(Message message) {
        this.message = message;
        this.message.setTransferable(this);
        this.mUrl = message.getFileParams().url;
        this.message.setEncryption(Message.ENCRYPTION_NONE);
        // The extension is the text after the last dot in the URL path, e.g. "/a/b/photo.JPG"
        // gives "jpg", and the local file is named after the message uuid plus that extension.
        String[] protocolId = mUrl.getPath().toLowerCase().split("\\.");
        String extension = protocolId.length >= 1 ? protocolId[protocolId.length - 1] : null;
        message.setRelativeFilePath(message.getUuid() + "." + extension);
        this.file = mXmppConnectionService.getFileBackend().getFile(message, false);
        parseFirebaseUrl(mUrl);
        if (createFirebaseStorageInstance()) {
            FirebaseAuth auth;
            if ("your-project-id.appspot.com".equals(bucket)) {
                auth = FirebaseAuth.getInstance(FirebaseApp.getInstance());
            } else {
                auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(bucket));
            }
            if (auth.getCurrentUser() == null) {
                auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            checkFileSize();
                        }
                    }
                });
            } else {
                checkFileSize();
            }
        }
    }

    private void parseFirebaseUrl(URL url){
        if (this.firebaseUrl == null){
            String tempUrl = url.toString();
            int dashClientIndex = tempUrl.indexOf(".appspot.com/file/");
            if (dashClientIndex != -1){
                tempUrl = "https://firebasestorage.googleapis.com/"+tempUrl.substring(dashClientIndex + ".appspot.com/file/".length());
            }
            this.firebaseUrl = tempUrl;

            int comIndex = tempUrl.indexOf(".appspot.com");

            int firstSlash = tempUrl.substring(0, comIndex).lastIndexOf('/')+1;

            bucket = tempUrl.substring(firstSlash, comIndex + ".appspot.com".length());
        }
    }

    /**
     * Returns true once firebaseStorage is ready. For a bucket other than the default, it reuses a
     * FirebaseApp already registered under the bucket name or builds one from the matching config
     * entry; a bucket missing from the config returns false.
     */
    private boolean createFirebaseStorageInstance(){
        if (firebaseStorage != null){
            return true;
        }

        if ("your-project-id.appspot.com".equals(bucket)) {
            firebaseStorage = FirebaseStorage.getInstance();
            return true;
        } else {
            FirebaseApp tempApp = null;
            // FirebaseApp.getInstance throws when no app has that name, which is treated as not
            // registered yet.
            try {
                tempApp = FirebaseApp.getInstance(bucket);
            } catch (Exception ex){
                tempApp = null;
            }

            if (tempApp == null) {

                String apiKey = null, appId = null, dbUrl = null;

                // The remote config JSON is parsed only once across instances, until a fetch
                // resets it.
                if (bucketDetails == null){
                    String bucketString = XmppConnectionService.firebaseRemoteConfig.getString("buckets");
                    bucketDetails = new Gson().fromJson(bucketString, BucketDetails.class);
                }

                for (BucketEntity bucketEntity : bucketDetails.buckets){
                    if (bucket.equals(bucketEntity.name)){
                        apiKey = bucketEntity.key;
                        appId = bucketEntity.appId;
                        dbUrl = bucketEntity.dbUrl;
                        break;
                    }
                }

                if (apiKey == null){
                    // unknown bucket: refresh the remote config so the next attempt can find it
                    XmppConnectionService.firebaseRemoteConfig.fetch(1).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                XmppConnectionService.firebaseRemoteConfig.activateFetched();
                                bucketDetails = null;
                            }
                        }
                    });
                    return false;
                }

                // Registering the app under the bucket name is what lets later calls and the
                // FirebaseAuth lookups in start, init and initDelete find it again.
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApiKey(apiKey)
                        .setApplicationId(appId)
                        .setDatabaseUrl(dbUrl)
                        .build();

                tempApp = FirebaseApp.initializeApp(mXmppConnectionService.getApplicationContext(), options, bucket);
            }
            firebaseStorage = FirebaseStorage.getInstance(tempApp);
            return true;
        }
    }
    /**
     * Reads the object's metadata to choose between auto-download and notification. Errors whose
     * messages match the not-found or permission-denied texts mark the message deleted; other
     * errors leave the status unchanged.
     */
    private void checkFileSize() {
        StorageReference ref = firebaseStorage.getReferenceFromUrl(firebaseUrl);
        ref.getMetadata().addOnCompleteListener(new OnCompleteListener<StorageMetadata>() {
            @Override
            public void onComplete(@NonNull Task<StorageMetadata> task) {
                Exception exception = task.getException();
                if (exception != null) {
                    if (exception.getMessage().equals("Object does not exist at location.") || exception.getMessage().equals("Permission denied. Could not perform this operation")) {
                        mStatus = Transferable.STATUS_DELETED;
                        mXmppConnectionService.updateConversationUi();
                    }
                } else {
                    long sizeBytes = task.getResult().getSizeBytes();
                    // With the default setting, a 524288-byte file downloads automatically while a
                    // 524289-byte file only notifies.
                    if (sizeBytes <= getAutoAcceptFileSize()) {
                        acceptedAutomatically = true;
                        download();
                    } else {
                        mXmppConnectionService.getNotificationService().push(message);
                    }
                }
            }
        });
    }

    /**
     * Preference value in bytes, defaulting to 524288 (512 KiB); an unparsable value falls back to
     * the same default.
     */
    private long getAutoAcceptFileSize() {
        String config = mXmppConnectionService.getPreferences().getString("auto_accept_file_size", "524288");
        try {
            return Long.parseLong(config);
        } catch (NumberFormatException e) {
            return 524288;
        }
    }

    /**
     * Writes the remote object into the message's local file. On success the message becomes a
     * file message, its params are refreshed, the media scanner is told about the file, the
     * transferable is cleared and the remote object is deleted.
     */
    private void download() {
        mStatus = Transferable.STATUS_DOWNLOADING;
        StorageReference ref = firebaseStorage.getReferenceFromUrl(firebaseUrl);
        // Creates the parent directories so the storage SDK can write the target file.
        file.getParentFile().mkdirs();
        fileDownloadTask = ref.getFile(file);
        fileDownloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                message.setType(Message.TYPE_FILE);
                mXmppConnectionService.getFileBackend().updateFileParams(message, mUrl);
                mXmppConnectionService.updateMessage(message);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                mXmppConnectionService.sendBroadcast(intent);
                message.setTransferable(null);
                mXmppConnectionService.updateConversationUi();
                if (acceptedAutomatically) {
                    mXmppConnectionService.getNotificationService().push(message);
                }
                delete();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Only a missing object marks the message deleted; any other failure returns it to
                // an offer that can be started again.
                if (exception.getMessage().equals("Object does not exist at location.")) {
                    mStatus = Transferable.STATUS_DELETED;
                } else {
                    mStatus = Transferable.STATUS_OFFER;
                }
                mXmppConnectionService.updateConversationUi();
                acceptedAutomatically = false;
            }
        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Percentage computed in long before dividing, e.g. 262144 of 524288 bytes gives
                // 50; an empty file is complete.
                long total = taskSnapshot.getTotalByteCount();
                progress = total == 0 ? 100 : (int) ((100 * taskSnapshot.getBytesTransferred()) / total);
                mXmppConnectionService.updateConversationUi();
            }
        });
    }

    /**
     * Deletes the remote object at downloadUrl without downloading it; a malformed URL is ignored.
     * Because parseFirebaseUrl parses only while firebaseUrl is null, the URL given here takes
     * effect only on an instance that has not parsed one yet.
     */
    public void initDelete(String downloadUrl) {
        URL url;
        try {
            url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            return;
        }
        parseFirebaseUrl(url);
        if (createFirebaseStorageInstance()) {
            FirebaseAuth auth;
            if ("your-project-id.appspot.com".equals(bucket)) {
                auth = FirebaseAuth.getInstance(FirebaseApp.getInstance());
            } else {
                auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(bucket));
            }
            if (auth.getCurrentUser() == null) {
                auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            delete();
                        }
                    }
                });
            } else {
                delete();
            }
        }
    }

    /**
     * Deletion is started without observing the result of the task.
     */
    private void delete(){
        StorageReference ref = firebaseStorage.getReferenceFromUrl(firebaseUrl);
        ref.delete();
    }
}
