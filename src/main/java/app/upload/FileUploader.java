/*
 * Uploads a chat message's local file to cloud storage, then gives its download URL to
 * CallService.sendFile for delivery to the contact. prepare stores the message and file, then
 * stops the send in three cases: the contact was flagged invalid within the last day, the file is
 * over 5 MiB, or today's count for the contact has reached the remote-config limit. It then signs
 * in anonymously if needed and calls upload. upload chains the upload, the download-URL lookup and
 * the delivery as asynchronous tasks, updating progress as bytes go out. Each outcome ends in
 * markMessage with a status code.
 */
package app.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.ixdanor.video.chat.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import eu.pelnemex.conversations.services.XmppConnectionService;

import entities.ChatMessage;
import entities.MediaFile;
import entities.Transfer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

import org.bradarex.apprtc.CallService;

public class FileUploader implements Transfer {
	private XmppConnectionService service;
	private Context context;
	/**
	 * Shared by all instances and held only in memory: up to 64 contacts, keyed by the contact's
	 * JID local part, each mapped to "<today as ddMMyyyy>-<count>"; a missing or evicted entry
	 * makes the next count start at 1.
	 */
	private static LruCache<String, String> dailyCounts = new LruCache<>(64);

	private MediaFile file;
	private UploadTask uploadTask;
	private ChatMessage message;
	private int progress;

	/**
	 * Set from the finished upload's total byte count; it fits an int because prepare rejects
	 * files over 5 MiB.
	 */
	int fileSize = 0;

	public FileUploader(Context context, XmppConnectionService service) {
		this.context = context;
		this.service = service;
	}

	/**
	 * Used for every outcome except success, which also sets the counterpart before marking the
	 * message.
	 */
	private void notifyStatus(int status) {
		message.setTransfer(null);
		service.markMessage(message, status);
	}
	
	private void upload() {
		// Both local parts need at least two characters: "ab12345" gives prefix "ab" and number
		// "12345"; a shorter part throws StringIndexOutOfBoundsException.
		final String fromString = message.getConversation().getAccount().getJid().getLocal();
		final String fromPrefix = fromString.substring(0,2);
		String sendToString = message.getConversation().getContact().getJid().getLocal();
		final String sendToPrefix = sendToString.substring(0,2);
		final String remoteNumber = sendToString.substring(2);

		StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://uploads.example");

		final Uri file = Uri.fromFile(this.file);
		final String actualFileName = file.getLastPathSegment();
		String baseName = actualFileName;
		String uniqueString = "";
		// A random number from 1000 to 99999 is inserted before the extension, so "photo.jpg"
		// becomes e.g. "photo4821.jpg"; a name without a dot keeps no extension and gets no number
		// here.
		if (actualFileName.lastIndexOf(".") > -1) {
			uniqueString = actualFileName.substring(actualFileName.lastIndexOf("."));
			int randomNumber = new Random().nextInt(99000) + 1000;
			baseName = baseName.substring(0, baseName.lastIndexOf(".")) + String.valueOf(randomNumber);
		}
		String fileName = baseName + uniqueString;

		// Only the name without its extension is checked
		String regexStr = "[a-zA-Z0-9 ._-]+";
		// When the base name holds any other character, the whole name becomes a fresh random
		// number plus the extension, e.g. "résumé1234.pdf" becomes "57310.pdf".
		if (!Pattern.matches(regexStr, baseName)) {
			int randomNumber = new Random().nextInt(99000) + 1000;
			fileName = String.valueOf(randomNumber) + uniqueString;
		}

		// The object path is files/<sender>/<contact>/<name>; downloadRef names the same object
		// for the URL lookup once the upload finishes.
		this.uploadTask = storageRef.child("files/" + fromString + "/" + sendToString + "/" + fileName).putFile(file);
		final StorageReference downloadRef = storageRef.child("files/" + fromString + "/" + sendToString + "/" + fileName);

		// Listen for state changes, errors, and completion of the upload.
		this.uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
				try {
					// Computed in long arithmetic before the int cast, e.g. 256 of 1024 bytes
					// gives 25; a zero total throws ArithmeticException, which the empty catch
					// absorbs, leaving the previous value.
					progress = (int) (100 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
					service.updateConversationUi();
				}catch (Exception e){}
			}
		}).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
				System.out.println("Upload is paused");
			}
		}).addOnFailureListener(new OnFailureListener() {
			// On failure this marks status 3, and the chained onComplete also receives the failure
			// through the continuation's rethrow and shows the upload-failed toast.
			@Override
			public void onFailure(@NonNull Exception exception) {
				// Handle unsuccessful uploads
				notifyStatus(3);
			}
		}).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
			@Override
			public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
				// Rethrowing makes the chained task fail with the upload's exception, so no
				// download URL is requested for an object that was not written.
				if (!task.isSuccessful()) {
					throw task.getException();
				}

				fileSize = (int) task.getResult().getTotalByteCount();

				// Continue with the task to get the download URL
				return downloadRef.getDownloadUrl();
			}
		}).addOnCompleteListener(new OnCompleteListener<Uri>() {
			@Override
			public void onComplete(@NonNull Task<Uri> task) {
				if (task.isSuccessful()) {
					final Uri downloadUri = task.getResult();
					String noPush = null;
					// If the database backend holds the value "0" for this contact, noPush "N" is
					// passed to sendFile; otherwise it stays null.
					if (FileUploader.this.service.databaseBackend.hasValue(sendToString, "0")) {
						noPush = "N";
					}

					CallService.getDefaultInstance().sendFile(remoteNumber, downloadUri.toString(), fileSize, fromPrefix, sendToPrefix, context, noPush, new CallService.Callback() {
						@Override
						public void onError(Exception e) {
							// Only INVALID_REMOTE records the contact in invalidRemotes, keyed by
							// prefix plus number, which equals its local part, so prepare refuses
							// it with status 11 for a day. Every branch then deletes the uploaded
							// object.
							if (e.getMessage() != null && e.getMessage().equals("INVALID_REMOTE")) {
								XmppConnectionService.invalidRemotes.put(sendToPrefix + remoteNumber, new Date(System.currentTimeMillis()));
								notifyStatus(11);
								service.showErrorToast(R.string.send_failed_toast);
							} else if (e.getMessage() != null && e.getMessage().equals("INVALID_VERSION")) {
								notifyStatus(3);
							} else {
								notifyStatus(3);
							}

							FirebaseStorage.getInstance().getReferenceFromUrl(downloadUri.toString()).delete();
						}

						@Override
						public void onSuccess() {
							// Asks the media scanner to index the local file that was sent.
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri contentUri = Uri.fromFile(FileUploader.this.file);
							mediaScanIntent.setData(contentUri);
							service.sendBroadcast(mediaScanIntent);

							message.setTransfer(null);
							message.setCounterpart(message.getConversation().getJid().asBareJid());
							service.markMessage(message, 2);

							// Today's entry is incremented, while an entry from another day
							// restarts at 1: "<today>-3" becomes "<today>-4", and yesterday's
							// entry becomes "<today>-1".
							String times = dailyCounts.get(sendToString);
							String todayString = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis()));
							Long countLong = 1L;
							if (times != null) {
								String[] currentODCount = times.split("-");
								if (currentODCount[0].equals(todayString)) {
									countLong = Long.parseLong(currentODCount[1]) + 1;
								}
							}

							dailyCounts.put(sendToString, todayString + "-" + countLong);
						}
					});
				} else {
					notifyStatus(3);
					service.showErrorToast(R.string.upload_failed);
				}
			}
		});

		// The message holds this uploader and has status 1 while the upload runs; every later
		// outcome clears the link again.
		this.message.setTransfer(this);
		this.service.markMessage(this.message, 1);
	}

	@Override
	public void cancel() {
		// The message is detached and marked 3 only when the task accepts the cancellation.
		if (this.uploadTask.cancel()) {
			notifyStatus(3);
		}
	}

	/**
	 * start, getStatus and getSize return fixed values; the upload itself begins from prepare.
	 */
	@Override
	public boolean start() {
		return false;
	}

	@Override
	public int getStatus() {
		return 519;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public int getProgress() {
		return this.progress;
	}
	
	public void prepare(ChatMessage message) {
		this.message = message;
		this.file = this.service.getFileBackend().getFile(message, false);
		// Creates missing parent folders and an empty .nomedia file beside the upload; a failure
		// to create that file is printed and ignored.
		this.file.getParentFile().mkdirs();
		File dir = this.file.getParentFile();
		File file = new File(dir.getPath()+"/.nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String sendToString = message.getConversation().getContact().getJid().getLocal();
		// The lookup uses the full local part, matching the key written by upload's INVALID_REMOTE
		// branch.
		final Date blacklistDate = XmppConnectionService.invalidRemotes.get(sendToString);
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a flagged contact is blocked until exactly one
		// day after the recorded time.
		if (blacklistDate != null && System.currentTimeMillis() < (blacklistDate.getTime() + 24 * 60 * 60 * 1000)) {
			notifyStatus(11);
			return;
		}

		// 5 * 1024 * 1024 = 5,242,880 bytes; a larger file is marked 9 and never uploaded.
		if (this.file.length() > 5 * 1024 * 1024) {
			notifyStatus(9);
			return;
		}

		String times = dailyCounts.get(sendToString);
		if (times != null) {
			String[] currentODCount = times.split("-");
			String todayString = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis()));
			// An entry from an earlier day never blocks; with "<today>-10" stored and a limit of
			// 10, the send is marked 10.
			if (todayString.equals(currentODCount[0]) && Long.parseLong(currentODCount[1]) >= XmppConnectionService.remoteConfig.getLong("max_files_in_a_day")) {
				notifyStatus(10);
				return;
			}
		}

		FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
		// An anonymous sign-in runs first when no user is signed in; if it fails, the message is
		// marked 3 and nothing is uploaded.
		if (firebaseAuth.getCurrentUser() == null) {
			firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(@NonNull Task<AuthResult> task) {
					if (!task.isSuccessful()) {
						notifyStatus(3);
					} else {
						upload();
					}
				}
			});
		} else {
			upload();
		}
	}
}
