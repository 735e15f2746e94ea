/*
 * Uploads a message's file to Firebase Storage and hands its download URL to CallService.sendFile
 * for the remote user, reporting progress as a Transferable. init refuses the send before
 * uploading when the recipient failed recently, the file is too large or today's count for the
 * recipient has reached the remote config limit, then signs in anonymously if needed and calls
 * upload. upload stores the file under files/<own id>/<remote id>/<name> and marks the message
 * unsent; when delivery succeeds it marks it sent and bumps a static per-recipient daily counter.
 * If the CallService send fails, the uploaded object is deleted again.
 */
package eu.pelnemex.conversations.firebase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.LruCache;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.daltalor.callapi.CallService;

import eu.pelnemex.conversations.entities.DownloadableFile;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.Transferable;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

public class FirebaseUploadConnection implements Transferable {

    /**
     * 5 MiB (5242880 bytes); a larger file fails with code 9 before any upload.
     */
    public static final long MAX_FILE_SIZE = 5 * 1024 * 1024;

    /**
     * One day in milliseconds (86400000); a recipient whose recorded failure is younger than this
     * is refused with code 11.
     */
    private static final long REATTEMPT_TIME_GCM_FAIL = 1 * 24 * 60 * 60 * 1000;

    private UploadTask uploadTask;
    private XmppConnectionService mXmppConnectionService;
    private DownloadableFile file;
    private Message message;
    private int progress;
    private Context context;

    /**
     * Per-recipient daily send count stored as the date in ddMMyyyy form, a dash and the count. It
     * is shared by all connections, and the 64-entry LruCache evicts least recently used
     * recipients, which drops their count.
     */
    private static LruCache<String, String> filesSentList = new LruCache<>(64);

    public FirebaseUploadConnection(Context context, XmppConnectionService service) {
        this.context = context;
        mXmppConnectionService = service;
    }

    /**
     * Uploads begin from init; start never starts anything.
     */
    @Override
    public boolean start() {
        return false;
    }

    /**
     * Reported as uploading for the whole life of the connection, whatever the task state.
     */
    @Override
    public int getStatus() {
        return Transferable.STATUS_UPLOADING;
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
     * The message is marked failed only when the task accepts the cancellation.
     */
    @Override
    public void cancel() {
        if (uploadTask.cancel()) {
            fail(Message.STATUS_SEND_FAILED);
        }
    }

    /**
     * Detaches this transferable and marks the message with errorCode, either a Message status or
     * one of the numeric codes used by init and the CallService error path.
     */
    private void fail(int errorCode) {
        this.message.setTransferable(null);
        mXmppConnectionService.markMessage(message, errorCode);
    }

    public void init(Message message) {
        this.message = message;
        this.file = mXmppConnectionService.getFileBackend().getFile(message, false);
        // The recipient's local part keys both the failure map and the daily counter.
        String remoteUserId = message.getConversation().getContact().getJid().getLocalpart();
        Date lastGCMFailedAtDate = XmppConnectionService.failedGCMUsers.get(remoteUserId);
        if (lastGCMFailedAtDate != null && System.currentTimeMillis() < lastGCMFailedAtDate.getTime() + REATTEMPT_TIME_GCM_FAIL) {
            fail(11);
            return;
        }
        if (this.file.length() > MAX_FILE_SIZE) {
            fail(9);
            return;
        }
        // A stored count only applies when its date is today; e.g. with max_files_in_a_day at 10,
        // a count of 10 dated today refuses the send while one dated yesterday allows it.
        String sentList = filesSentList.get(remoteUserId);
        if (sentList != null) {
            String[] parts = sentList.split("-");
            String date = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis()));
            if (date.equals(parts[0]) && Long.parseLong(parts[1]) >= XmppConnectionService.firebaseRemoteConfig.getLong("max_files_in_a_day")) {
                fail(10);
                return;
            }
        }
        // Uses the default FirebaseApp, the same one whose storage upload writes to.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        fail(Message.STATUS_SEND_FAILED);
                    } else {
                        upload();
                    }
                }
            });
        } else {
            upload();
        }
    }

    private void upload() {
        // The first two characters of each local part form a prefix passed to sendFile separately,
        // and the remote id without them is passed as the recipient.
        final String userIdXmpp = message.getConversation().getAccount().getJid().getLocalpart();
        final String requestingFrom = userIdXmpp.substring(0, 2);
        final String remoteUserId = message.getConversation().getContact().getJid().getLocalpart();
        final String remoteUserPrefix = remoteUserId.substring(0, 2);
        final String remoteUserIdXmpp = remoteUserId.substring(2);

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl("gs://your-project-id.appspot.com");
        Uri uri = Uri.fromFile(file);
        String remoteFileName = uri.getLastPathSegment();
        String extension = "";
        String newFileName = remoteFileName;
        // Splits "photo.final.jpg" into the name "photo.final" and the extension ".jpg"; the
        // extension is kept even when the name is replaced.
        if (remoteFileName.lastIndexOf(".") > -1) {
            extension = remoteFileName.substring(remoteFileName.lastIndexOf("."));
            remoteFileName = remoteFileName.substring(0, remoteFileName.lastIndexOf("."));
        }

        // names with unsupported characters are replaced by a random number
        if (!Pattern.matches("[a-zA-Z0-9 ._-]+", remoteFileName)) {
            // Gives a number from 1000 to 99999, so a name with non-ASCII letters and ".jpg"
            // becomes something like "48213.jpg".
            int randomNum = new Random().nextInt(99000) + 1000;
            newFileName = String.valueOf(randomNum) + extension;
        }

        uploadTask = storageRef.child("files/" + userIdXmpp + "/" + remoteUserId + "/" + newFileName).putFile(uri);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Integer percentage, e.g. 1048576 of 4194304 bytes gives 25.
                progress = (int) ((100 * taskSnapshot.getBytesTransferred()) / (taskSnapshot.getTotalByteCount()));
                mXmppConnectionService.updateConversationUi();
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                System.out.println("Upload is paused");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                fail(Message.STATUS_SEND_FAILED);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                final Uri downloadUrl = taskSnapshot.getMetadata().getDownloadUrl();
                // Narrowing to int holds because init refuses files over MAX_FILE_SIZE.
                int fileSize = (int) taskSnapshot.getTotalByteCount();
                CallService.getDefaultInstance().sendFile(remoteUserIdXmpp, downloadUrl.toString(), fileSize, requestingFrom, remoteUserPrefix, context, new CallService.Callback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(file));
                        mXmppConnectionService.sendBroadcast(intent);
                        message.setTransferable(null);
                        message.setCounterpart(message.getConversation().getJid().toBareJid());
                        mXmppConnectionService.markMessage(message, Message.STATUS_SEND);

                        // Increments today's count, or starts at 1 when there is no entry or the
                        // entry holds another date.
                        String sentList = filesSentList.get(remoteUserId);
                        String date = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis()));
                        Long sentListCount = 1l;
                        if (sentList != null) {
                            String[] parts = sentList.split("-");
                            if (parts[0].equals(date)) {
                                sentListCount = Long.parseLong(parts[1]) + 1;
                            }
                        }
                        filesSentList.put(remoteUserId, date + "-" + sentListCount);
                    }

                    @Override
                    public void onError(Exception e) {
                        // INVALID_REMOTE records the failure time under prefix plus id, which
                        // equals the full local part init looks up, so uploads to that recipient
                        // are refused for a day.
                        if (e.getMessage() != null && e.getMessage().equals("INVALID_REMOTE")) {
                            XmppConnectionService.failedGCMUsers.put(remoteUserPrefix + remoteUserIdXmpp, new Date(System.currentTimeMillis()));
                            fail(11);
                        } else {
                            fail(Message.STATUS_SEND_FAILED);
                        }
                        // The stored object is removed so a failed send leaves no uploaded copy.
                        FirebaseStorage storage = FirebaseStorage.getInstance();
                        StorageReference ref = storage.getReferenceFromUrl(downloadUrl.toString());
                        ref.delete();
                    }
                });
            }
        });
        // Runs right after the upload is queued, so the message shows as unsent with this
        // transferable until a listener fires.
        message.setTransferable(FirebaseUploadConnection.this);
        mXmppConnectionService.markMessage(message, Message.STATUS_UNSEND);
    }
}
