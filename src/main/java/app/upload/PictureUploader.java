/*
 * Uploads a picture for a chat message into a storage bucket named by remote config, reports the
 * outcome to a BaseUploadListener, and can delete a stored picture by path. sendPicture prepares a
 * separate FirebaseApp through initStorage, checks connectivity, a 3 MiB limit and a per-contact
 * daily count, signs in anonymously on that app if needed and then calls uploadFile. For a message
 * of type 2, uploadFile passes the shortened download path straight to the listener. For other
 * messages, CallService.uploadPicture must first accept the picture; on acceptance it is counted
 * and may be saved as DEFAULT_PICTURE. The storage and bucket fields are set once per instance and
 * reused after that.
 */
package app.upload;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.ixdanor.video.chat.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

import org.bradarex.apprtc.CallService;

public class PictureUploader implements Transfer {
	private XmppConnectionService service;
	private Context context;
	/**
	 * Same layout as FileUploader's counts: up to 64 contacts mapped to "<today as
	 * ddMMyyyy>-<count>", shared by all instances and held only in memory.
	 */
	private static LruCache<String, String> pictureCounts = new LruCache<>(64);

	private MediaFile file;
	private UploadTask uploadTask;
	private ChatMessage message;
	private int progress;

	private FirebaseStorage storage = null;

	int uploadedSize = 0;

	private BaseUploadListener listener;
	private String bucket;

	public PictureUploader(Context context, XmppConnectionService service, BaseUploadListener listener) {
		this.context = context;
		this.service = service;
		this.listener = listener;
	}

	/**
	 * On later calls this returns at once. The bucket name from remote config also serves as the
	 * FirebaseApp name, so an app already registered under it is reused; getInstance's exception
	 * for an unknown name is swallowed. Otherwise a new app is built from remote-config app id and
	 * API key, using the CallService URL or the fixed fallback as database URL. Always returns
	 * true.
	 */
	private boolean initStorage() {
		if (this.storage != null) {
			return true;
		}

		bucket = XmppConnectionService.remoteConfig.getString("vivid_heat_bucket_for_profile");

		FirebaseApp firebaseApp = null;
		try {
			firebaseApp = FirebaseApp.getInstance(bucket);
		}catch (Exception e){}
		if (firebaseApp == null) {
			FirebaseOptions firebaseOptions;
			String url = CallService.getDefaultInstance().getServerUrl("firebase", this.service.getApplicationContext());
			if (url == null) {
				url = "https://profile-db.example/";
			}

			firebaseOptions = new FirebaseOptions.Builder()
					.setApplicationId(XmppConnectionService.remoteConfig.getString("users_list_db_appid"))
					.setApiKey(XmppConnectionService.remoteConfig.getString("users_list_db_apikey")).setDatabaseUrl(url)
					.build();
			firebaseApp = FirebaseApp.initializeApp(service.getApplicationContext(), firebaseOptions, bucket);
		}
		this.storage = FirebaseStorage.getInstance(firebaseApp);
		return true;
	}

	/**
	 * True while no DEFAULT_PICTURE is saved; once the first accepted picture is stored, it
	 * returns false.
	 */
	private boolean hasDefaultPicture() {
		String imageStoragePath = service.getPreferences().getString("USER_FB_ID", null);
		return service.getPreferences().getString("DEFAULT_PICTURE", null) == null;
	}

	/**
	 * The callbacks a listener implements; this interface is private, so outside code reaches it
	 * through BaseUploadListener.
	 */
	private interface UploadCallback {
		void onSuccess(String path);
		void onError(Exception e);
	}
	
	private void uploadFile() {
		final String fromString = message.getConversation().getAccount().getJid().getLocal();
		final String fromPrefix = fromString.substring(0,2);
		String sendToString = message.getConversation().getContact().getJid().getLocal();
		final String sendToPrefix = sendToString.substring(0,2);
		final String remoteNumber = sendToString.substring(2);

		StorageReference storageRef = storage.getReferenceFromUrl("gs://"+bucket);

		final Uri file = Uri.fromFile(this.file);
		final String actualFileName = file.getLastPathSegment();
		String baseName = actualFileName;
		String uniqueString = "";
		// Same naming as FileUploader: "pic.png" becomes e.g. "pic5012.png", and a base name with
		// other characters becomes a random number plus the extension.
		if (actualFileName.lastIndexOf(".") > -1) {
			uniqueString = actualFileName.substring(actualFileName.lastIndexOf("."));
			int randomNumber = new Random().nextInt(99000) + 1000;
			baseName = baseName.substring(0, baseName.lastIndexOf(".")) + String.valueOf(randomNumber);
		}
		String fileName = baseName + uniqueString;

		// Only the name without its extension is checked
		String regexStr = "[a-zA-Z0-9 ._-]+";
		if (!Pattern.matches(regexStr, baseName)) {
			int randomNumber = new Random().nextInt(99000) + 1000;
			fileName = String.valueOf(randomNumber) + uniqueString;
		}

		this.uploadTask = storageRef.child("pictures/" + fromString + "/" + fileName).putFile(file);
		final String pictureUrl = "gs://"+bucket+"/pictures/" + fromString + "/" + fileName;
		final StorageReference downloadRef = storageRef.child("pictures/" + fromString + "/" + fileName);

		// Listen for state changes, errors, and completion of the upload.
		this.uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
				// A long-arithmetic percentage, e.g. 512 of 2048 bytes gives 25.
				progress = (int) (100 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
			}
		}).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
				System.out.println("Upload is paused");
			}
		}).addOnFailureListener(new OnFailureListener() {
			// Detaches the message and tells the listener; the chained onComplete also sees this
			// failure and shows the upload-failed toast.
			@Override
			public void onFailure(@NonNull Exception exception) {
				// Handle unsuccessful uploads
				resetStatus(3);
				if (listener != null)
					listener.onError((new Exception("Upload failed, try after some time")));
			}
		}).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
			@Override
			public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
				// Rethrowing fails the chain, so no download URL is requested for an object that
				// was not written.
				if (!task.isSuccessful()) {
					throw task.getException();
				}

				uploadedSize = (int) task.getResult().getTotalByteCount();

				// Continue with the task to get the download URL
				return downloadRef.getDownloadUrl();
			}
		}).addOnCompleteListener(new OnCompleteListener<Uri>() {
			@Override
			public void onComplete(@NonNull Task<Uri> task) {
				if (task.isSuccessful()) {
					final Uri downloadUri = task.getResult();

					// Type 2 skips CallService and the daily count. The listener gets the URL with
					// the remote-config base path, "dv", the contact number and "%2F" removed:
					// "<base>dv12345%2Fpic5012.png" gives "pic5012.png". Without that prefix the
					// URL passes through unchanged.
					if (message.getType() == 2) {
						String url = downloadUri.toString();
						String path = url.replace(XmppConnectionService.remoteConfig.getString("vivid_heat_profile_base_path")+"dv"+remoteNumber+"%2F","");

						if(listener != null)
							listener.onSuccess(path);
					} else {
						// hasDefaultPicture is read here, before the result arrives, and again on
						// success.
						CallService.getDefaultInstance().uploadPicture(remoteNumber, hasDefaultPicture(), pictureUrl, downloadUri.toString(), context, new CallService.Callback() {
							@Override
							public void onError(Exception e) {
								// On rejection the listener is told, the message is detached and
								// the uploaded object is deleted through the same storage
								// instance.
								if(listener != null)
									listener.onError((new Exception("Your profile picture not as per our policy. Upload different picture.")));
								resetStatus(3);
								storage.getReferenceFromUrl(downloadUri.toString()).delete();
							}

							@Override
							public void onSuccess() {
								// Today's count for the contact is incremented, or restarts at 1
								// when the stored day differs; sendPicture checks this count.
								String times = pictureCounts.get(sendToString);
								String todayString = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis()));
								Long countLong = 1L;
								if (times != null) {
									String[] currentODCount = times.split("-");
									if (currentODCount[0].equals(todayString)) {
										countLong = Long.parseLong(currentODCount[1]) + 1;
									}
								}

								pictureCounts.put(sendToString, todayString + "-" + countLong);

								String url = downloadUri.toString();
								String path = url.replace(XmppConnectionService.remoteConfig.getString("vivid_heat_profile_base_path")+"dv"+remoteNumber+"%2F","");

								// Only while no default exists is the accepted path saved as
								// DEFAULT_PICTURE.
								if(hasDefaultPicture()){
									service.getPreferences().edit().putString("DEFAULT_PICTURE", path).apply();
								}

								if(listener != null)
									listener.onSuccess(path);
							}
						});
					}
				} else {
					service.showErrorToast(R.string.upload_failed);
				}
			}
		});

		this.message.setTransfer(this);
	}

	@Override
	public void cancel() {
		// uploadTask stays null until uploadFile runs. The listener is told of an error on every
		// call, whether or not a task was cancelled.
		if (uploadTask != null && uploadTask.cancel()) {
			resetStatus(3);
		}
		if(listener != null)
			listener.onError(new Exception("Upload failed."));
	}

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

	/**
	 * Deletes the object at the given storage URL. Offline it only reports the error; the delete's
	 * result is not observed, and a failed sign-in skips it silently.
	 */
	public void deleteFile(final String path) {
		if(!service.hasInternetConnection()) {
			if (listener != null)
				listener.onError(new Exception("No internet connections"));
			return;
		}

		initStorage();

		// Relies on initStorage having registered an app under the bucket name; sign-in is checked
		// on that app, not the default one.
		FirebaseApp app = FirebaseApp.getInstance(bucket);
		final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(app);
		if (firebaseAuth.getCurrentUser() == null) {
			firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(@NonNull Task<AuthResult> task) {
					if (task.isSuccessful()) {
						storage.getReferenceFromUrl(path).delete();
					}
				}
			});
		} else {
			storage.getReferenceFromUrl(path).delete();
		}
	}

	public void sendPicture(ChatMessage message) {
		if(!service.hasInternetConnection()) {
			if (listener != null)
				listener.onError(new Exception("No internet connections"));
			return;
		}

		// Offline, the listener gets an error before the message is stored or touched.
		initStorage();

		this.message = message;
		this.file = this.service.getFileBackend().getFile(message, false);

		String sendToString = message.getConversation().getContact().getJid().getLocal();

		// 3 * 1024 * 1024 = 3,145,728 bytes; a larger file never uploads.
		if (this.file.length() > 3 * 1024 * 1024) {
			resetStatus(9);
			if(listener != null)
				listener.onError(new Exception("File size can not be more than " + 3 * 1024 * 1024 + "MB"));
			return;
		}

		String times = pictureCounts.get(sendToString);
		if (times != null) {
			String[] currentODCount = times.split("-");
			String todayString = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis()));
			// As in FileUploader, only today's entry can block, e.g. "<today>-10" against a limit
			// of 10.
			if (todayString.equals(currentODCount[0]) && Long.parseLong(currentODCount[1]) >= XmppConnectionService.remoteConfig.getLong("max_files_in_a_day")) {
				resetStatus(10);
				if(listener != null)
					listener.onError(new Exception("You can upload 10 profile picture in a day."));
				return;
			}
		}

		FirebaseApp app = FirebaseApp.getInstance(bucket);
		FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(app);
		if (firebaseAuth.getCurrentUser() == null) {
			firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(@NonNull Task<AuthResult> task) {
					if (!task.isSuccessful()) {
						resetStatus(3);
						if(listener != null)
							listener.onError((new Exception("Upload failed, try after some time.")));
					} else {
						uploadFile();
					}
				}
			});
		} else {
			uploadFile();
		}
	}

	/**
	 * Only detaches the message from this transfer; no status is recorded on the message.
	 */
	private void resetStatus(int status) {
		message.setTransfer(null);
	}

	/**
	 * Callers subclass this to get onSuccess with the stored path and onError; each error from
	 * this class is a new Exception carrying a user-facing message.
	 */
	public abstract static class BaseUploadListener implements UploadCallback {
	}
}
