/*
 * Builds the vault's dialogs: choosing or creating a folder and then hiding the selected media
 * into it, plus prompts about SD card access, manual deletion, uninstalling and in-app review. Two
 * static fields tie them together. currentDialog holds the folder chooser so the create-folder
 * dialog and the hide callbacks can dismiss it. pendingCallback keeps the last ChoiceCallback
 * given to showSdCardDialog so the manual-delete dialog can reopen that dialog. showFolderChooser
 * lists FileUtils.currentPath, and a picked or newly created folder goes to transferFiles, which
 * either runs HideFilesTask on a thread pool or copies a single previewed photo on the calling
 * thread.
 */
package app.vault.dialog;

import com.google.android.gms.tasks.Task;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.gallery.FolderListAdapter;

import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

import app.unhide.HideCallback;
import app.unhide.HideFilesTask;
import app.unhide.HideResult;
import app.unhide.MediaType;

import files.FileCopier;

public abstract class DialogHelper {
	/**
	 * Replaced by each showFolderChooser call and never cleared, so it can hold a dialog that is
	 * already dismissed; readers therefore check isShowing before dismissing.
	 */
	public static Dialog currentDialog;
	/**
	 * Written only by showSdCardDialog and read only by showManualDeleteDialog; it stays null
	 * until showSdCardDialog has run once.
	 */
	public static ChoiceCallback pendingCallback;
	/**
	 * Both methods are called before any transfer starts: onFolderCreated from the create-folder
	 * dialog, onFolderChosen from a tap on the folder list.
	 */
	public interface FolderCallback {
		void onFolderCreated(String path);
		void onFolderChosen(String path);
	}
	/**
	 * Receives which button of the SD card, manual-delete or KitKat dialog was pressed; true comes
	 * from the accepting buttons.
	 */
	public interface ChoiceCallback {
		void onDecision(boolean usePreferredLocation);
	}

	/**
	 * With allowPreview, only the first entry of paths is read and handled, and folderPath is its
	 * folder; otherwise the whole list is hidden into folderPath. Returns without calling hideCallback
	 * when FileUtils.currentPath is null.
	 */
	private static void transferFiles(final Activity context, final ArrayList paths, final String folderPath, boolean allowPreview, final HideCallback hideCallback, final boolean needToCopy) {
		if (FileUtils.currentPath == null)return;
		if(allowPreview){
			// The media type is judged from the first path's file name only, so an empty paths
			// list throws here.
			MediaType mediaType = FileUtils.getFileType(context, new File((String)paths.get(0)).getName());
			if(mediaType == MediaType.VIDEO){
				// Hiding runs off the UI thread; this wrapper forwards start, per-file and
				// completion events but drops onCancel, so hideCallback never hears of a cancel.
				new HideFilesTask(context, paths, needToCopy, folderPath, new HideCallback() {
					@Override
					public void onStarted() {
						hideCallback.onStarted();
					}

					@Override
					public void onFileHidden(String newPath) {
						hideCallback.onFileHidden(newPath);
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onComplete(HideResult result, int successCount, int failCount, ArrayList pendingPaths, ArrayList movedPaths) {
						// The chooser may already be closed by the list tap, so it is dismissed
						// only while still showing, before the toast and the forwarded result.
						if(DialogHelper.currentDialog != null && DialogHelper.currentDialog.isShowing()){
							DialogHelper.currentDialog.dismiss();
						}
						Toast.makeText(context, context.getResources().getString(R.string.text_video_added), Toast.LENGTH_SHORT).show();
						hideCallback.onComplete(result, successCount, failCount, pendingPaths, movedPaths);
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}else if(mediaType == MediaType.PHOTO){
				// The copy and the media scan run on the calling thread. An IOException is reported
				// as one failure, and then nothing is deleted.
				try {
					// The copy is always named Image- plus the current millisecond count plus
					// .jpg, whatever the source file's extension.
					String imgName = "Image-" + System.currentTimeMillis() + ".jpg";
					File targetFile = new File(folderPath, imgName);
					FileCopier.copy(new File((String)paths.get(0)), targetFile);
					// It is the source file, not the copy, that is scanned into the media store.
					FileUtils.scanFileToMediaStore(context, new File((String)paths.get(0)), mediaType);
				} catch (IOException e) {
					hideCallback.onComplete(HideResult.FAIL, 0, 1, new ArrayList(), new ArrayList());
					return;
				}
				Cursor cursor = null;
				try {
					/* delete the newest gallery image if it was modified within the last five minutes */
					String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE};
					// Sorting by DATE_TAKEN descending makes the first row the newest image in
					// shared storage.
					cursor = context.getContentResolver()
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
									MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
					if(cursor !=null) {
						// On an empty cursor moveToFirst returns false and the getString below
						// throws; the empty catch absorbs that and no file is deleted.
						cursor.moveToFirst();
						String imageLocation = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						// Both times are cut to whole minutes before subtracting, so a file
						// changed at 10:03:59 with the clock at 10:08:00 gives 5 and is kept,
						// while 10:04:00 gives 4 and is deleted.
						long fileMinutes = TimeUnit.MILLISECONDS.toMinutes(new File(imageLocation).lastModified());
						long currentMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());

						int minutesAgo = (int) (currentMinutes - fileMinutes);
						if (minutesAgo < 5) {
							new File(imageLocation).delete();
							// Rescanning the deleted path lets the media store drop its entry for
							// the file.
							FileUtils.scanFileToMediaStore(context, new File(imageLocation), mediaType);
						}
					}
				}catch(Exception e){
				} finally {
					if (cursor != null) cursor.close();
				}
				if(DialogHelper.currentDialog != null && DialogHelper.currentDialog.isShowing()){
					DialogHelper.currentDialog.dismiss();
				}
				// Reported as one success with empty lists however the delete block above ended.
				hideCallback.onComplete(HideResult.SUCCESS, 1, 0, new ArrayList(), new ArrayList());
			}else{
				// hideCallback is not called on this path.
				Toast.makeText(context, context.getResources().getString(R.string.text_error_restart), Toast.LENGTH_LONG).show();
			}
		} else{
				new HideFilesTask(context, paths, needToCopy, folderPath, new HideCallback() {
					@Override
					public void onStarted() {
						hideCallback.onStarted();
					}

					@Override
					public void onFileHidden(String newPath) {
						hideCallback.onFileHidden(newPath);
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onComplete(HideResult result, int successCount, int failCount, ArrayList pendingPaths, ArrayList movedPaths) {
						// Errors from dismissing are ignored so that hideCallback.onComplete is
						// still reached.
						try{
							if(DialogHelper.currentDialog != null && DialogHelper.currentDialog.isShowing()){
								DialogHelper.currentDialog.dismiss();
							}
						}catch(Exception e){}
						hideCallback.onComplete(result, successCount, failCount, pendingPaths, movedPaths);
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	/**
	 * Lists the entries of FileUtils.currentPath. When transferOnChoice is true, choosing or creating a folder
	 * also hides paths into it.
	 */
	public static void showFolderChooser(final Activity context, final ArrayList paths, boolean allowPreview, final FolderCallback folderCallback, final HideCallback hideCallback, final boolean transferOnChoice, final boolean needToCopy) {
		// Assigned before the views are built because the list listener and the create-folder
		// dialog dismiss the chooser through this field.
		DialogHelper.currentDialog = new Dialog(context, R.style.CustomDialogTheme);
		// Get the custom dialog view
		LayoutInflater inflater = context.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_destination_chooser, null);
		final Dialog dialog = DialogHelper.currentDialog;
		
		// set up the create-folder button and the ListView
		dialogView.findViewById(R.id.btnCreateFolder).setOnClickListener(v ->
				showCreateFolderDialog(context, folderCallback, transferOnChoice, paths, allowPreview, hideCallback, needToCopy, v)
		);
		ListView folderList = dialogView.findViewById(R.id.lvDirs);
		// A null path or one shorter than five characters is replaced with the lockerVault folder
		// under the app's private files directory.
		if(FileUtils.currentPath==null || FileUtils.currentPath.length()<5){
			FileUtils.currentPath=context.getFilesDir()+"/lockerVault";
		}
		// The click listener captures this array, so list positions map to the names present when
		// the dialog opened, not to later changes on disk.
		final String[] files= new File(FileUtils.currentPath).list();
		FolderListAdapter folderListAdapter=new FolderListAdapter(files, context);
		folderList.setAdapter(folderListAdapter);


		// Limit the list height to about five and a half rows
		if (folderListAdapter.getCount() > 5) {
			try {
				// One measured row times 5.5 gives the height, for example 60 px rows give 330 px.
				// measure(0, 0) passes UNSPECIFIED specs.
				View view = folderListAdapter.getView(0, null, folderList);
				view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
				view.measure(0, 0);
				folderList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (view.getMeasuredHeight() * 5.5)));
			} catch (Exception e) {
				// When measuring the first row throws, the list gets a fixed height instead.
				folderList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 330));
			}
		}

		folderList.setOnItemClickListener((parent, view, position, id) -> {
			// The chooser closes before onFolderChosen and the transfer, so the later isShowing
			// checks in transferFiles find it already closed.
			DialogHelper.currentDialog.dismiss();
			String path=FileUtils.currentPath+"/"+files[position];
			folderCallback.onFolderChosen(path);
			if(transferOnChoice) {
				transferFiles(context, paths, path, allowPreview, hideCallback, needToCopy);
			}
		});
		dialog.setContentView(dialogView);
		dialog.show();
	}

	private static void showCreateFolderDialog(final Activity context,final FolderCallback folderCallback, boolean transferOnChoice, final ArrayList paths, final boolean allowPreview, final HideCallback hideCallback, final boolean needToCopy, View v) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.custom_dialog);
		final EditText folderNameInput = dialog.findViewById(R.id.editText1);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// Blank names, including whitespace-only ones, are rejected; names with a listed character
		// are rejected with the character list shown; otherwise the first character is
		// upper-cased, so "trips" becomes "Trips".
		dialog.findViewById(R.id.rlCreate).setOnClickListener(v1 -> {
			String name=folderNameInput.getText().toString();
			if(name.trim().length()>0){
				if (DialogHelper.containsInvalidChars(name)) {
					Toast.makeText(context, context.getString(R.string.valid_folder_name) + " " + "!#$%&'()*+,./:;<=>?@[]^`{|}~", Toast.LENGTH_SHORT).show();
				}else{
					String firstLetter = Character.toString(name.charAt(0)).toUpperCase();
					name = firstLetter + name.substring(1);
					// The new folder is made inside FileUtils.currentPath, the folder the chooser
					// lists.
					File file=new File(FileUtils.currentPath+"/"+name);
					// An existing file or folder of that name shows an error and leaves this
					// dialog open for another try.
					if(!file.exists()){
						file.mkdirs();
						dialog.dismiss();
						String path=file.getAbsolutePath();
						folderCallback.onFolderCreated(path);
						// Both this dialog and the chooser are closed before any transfer starts.
						DialogHelper.currentDialog.dismiss();
						if(transferOnChoice){
							DialogHelper.transferFiles(context, paths, path, allowPreview, hideCallback, needToCopy);
						}
					}else{
						FileUtils.showToast(context, context.getResources().getString(R.string.text_error_folder_exist));
					}
				}
			}else{
				FileUtils.showToast(context, context.getResources().getString(R.string.text_error_enter_name));
			}

		});
		// Cancel closes only this dialog; the chooser behind it stays open.
		dialog.findViewById(R.id.rlCancel).setOnClickListener(v1 -> dialog.dismiss());
		dialog.show();
	}
	
	 /**
	  * Title, message and button labels are string resource ids; each listener is passed straight
	  * to the builder.
	  */
	 public static void showTwoButtonAlert(final Activity context, int title, int message, int positiveText, int negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener){
		 new MaterialAlertDialogBuilder(context)
		 .setTitle(title)
		 .setMessage(message)
		 .setPositiveButton(positiveText, positiveListener)
		 .setNegativeButton(negativeText, negativeListener)
		 .create()
		 .show();
	 }

	/**
	 * Not cancelable, so only its buttons can close it; the how-to button reports false and leaves
	 * it open, while Got it reports true and closes it.
	 */
	public static void showManualDeleteDialog(final Activity context, final ChoiceCallback callback) {
		final Dialog dialog=new Dialog(context);
		dialog.setContentView(R.layout.manual_delete_dialog);
		MaterialTextView messageText = dialog.findViewById(R.id.tvMsg);
		messageText.setText(DialogHelper.fromHtml(context.getString(R.string.manually_delete_description)));
		
		dialog.setCancelable(false);
		dialog.findViewById(R.id.tvSelectSdCard).setOnClickListener(view -> {
			// Reuses the callback stored by the last showSdCardDialog call rather than the one
			// passed to this method, and asks for the normal wording, not the write-permission
			// one.
			DialogHelper.showSdCardDialog(context, DialogHelper.pendingCallback, false);
			dialog.dismiss();
		});
				

		dialog.findViewById(R.id.tvHowToDelete).setOnClickListener(view -> {
			callback.onDecision(false);
		});
		

		dialog.findViewById(R.id.tvGotIt).setOnClickListener(view -> {
			callback.onDecision(true);
			dialog.dismiss();
		});
		dialog.show();
	}


	public static void showHowToDeleteDialog(final Activity context){
		new MaterialAlertDialogBuilder(context)
		.setTitle(R.string.descr_how_to_delete)
		.setMessage(R.string.how_to_delete_message)
		.setPositiveButton(R.string.ok, null)
		.setCancelable(false)
		.create()
		.show();
	}


	/**
	 * Not cancelable; the single button reports true, and a null callback is allowed.
	 */
	public static void showKitkatDeleteDialog(final Activity context, final ChoiceCallback callback){
		new MaterialAlertDialogBuilder(context)
		.setTitle(R.string.descr_delete_manually)
		.setMessage(R.string.kitkat_manually_delete_description)
		.setPositiveButton(R.string.descr_got_it, (dialog1, which) -> {
			if (callback != null) {
				callback.onDecision(true);
			}
		})
		.setCancelable(false)
		.create()
		.show();
	}
	
	/**
	 * API 24 and up use FROM_HTML_MODE_LEGACY; older versions use the single-argument form.
	 */
	public static Spanned fromHtml(final String html){
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N){
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}else{

			return Html.fromHtml(html);
		}
	}


	/**
	 * The review request is asynchronous; the flow launches only when the request succeeds, and a
	 * failed request is ignored.
	 */
	public static void launchInAppFlow(final Activity context) {
		final ReviewManager manager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(flowRequestTask -> {
			if (flowRequestTask.isSuccessful()) {
				manager.launchReviewFlow(context, flowRequestTask.getResult());
			}
		});
	}

	public static void showSdCardDialog(final Activity context,final ChoiceCallback callback, boolean forWritePermission){

		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		// Stored before any button can be pressed so showManualDeleteDialog can reopen this dialog
		// with the same callback.
		pendingCallback = callback;
		dialog.setContentView(R.layout.select_sd_layout);
		dialog.setCancelable(false);
		
		MaterialTextView headingText=dialog.findViewById(R.id.textView1);
		MaterialTextView tvDeleteManually=dialog.findViewById(R.id.tvDeleteManually);
		// With forWritePermission the heading asks for write permission and the second option
		// offers internal storage instead of manual deletion.
		if(forWritePermission){
			headingText.setText(R.string.write_permission_required);
			tvDeleteManually.setText(R.string.use_internal_instead);
		}

		// The manual or internal option reports false; the image and the set button both report
		// true.
		dialog.findViewById(R.id.tvDeleteManually).setOnClickListener(view -> {
			callback.onDecision(false);
			dialog.dismiss();
		});


		dialog.findViewById(R.id.ivImage).setOnClickListener(view -> {
			callback.onDecision(true);
			dialog.dismiss();
		});
		

		dialog.findViewById(R.id.tvSet).setOnClickListener(view -> {
			callback.onDecision(true);
			dialog.dismiss();
		});
		
		dialog.show();
	}
	
	public static void showUninstallHintDialog(final Activity context){
		LayoutInflater inflater = context.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.set_pwd_dialog, null); 
		// Reuses the set_pwd_dialog layout, replacing its title and message and hiding its demo
		// image.
		final Dialog dialog = new Dialog(context,R.style.CustomDialogTheme);
		TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
		TextView tvmsg=dialogView.findViewById(R.id.tvmsg);
		tvTitle.setText(context.getResources().getString(R.string.information));
		tvmsg.setText(context.getResources().getString(R.string.hint_uninstall));
		dialogView.findViewById(R.id.button1).setOnClickListener(v -> dialog.dismiss());
		dialogView.findViewById(R.id.ivDemoImage).setVisibility(View.GONE);
		dialog.setContentView(dialogView);
		dialog.show();
		
	}
	
	 /**
	  * Only MODE_ALLOWED counts as granted; every other mode, including MODE_DEFAULT, returns
	  * false.
	  */
	 public static boolean hasUsageStatsPermission(final Context context) {	      
	        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
	        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,android.os.Process.myUid(),
	                context.getPackageName());
	        return mode == AppOpsManager.MODE_ALLOWED;
	    }

	/**
	 * The app's files directory is used when its path contains FileUtils.getDecodedKey();
	 * otherwise the external storage root is used, and the Pictures, Videos and Files folders are
	 * made under lockerVault there.
	 */
	public static void createVaultFolders(final Activity activity) {
		String path = activity.getFilesDir().getAbsolutePath();
		if (!path.contains(FileUtils.getDecodedKey())) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		File file = new File(path + "/lockerVault/Pictures");
		// Existing folders are left as they are; mkdirs also creates lockerVault itself when it is
		// missing.
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(path + "/lockerVault/Videos");
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(path + "/lockerVault/Files");
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static boolean containsInvalidChars(String folderName) {
		// Splitting on underscores gives one-character entries; the underscore itself is not one
		// of them.
		String[] invalidChars = "!_#_$_%_&_'_(_)_*_+_,_._/_:_;_<_=_>_?_@_[_]_^_`_{_|_}_~".split("_");
		int foundCount = 0;
		for (String invalidChar : invalidChars) {
			if (folderName.contains(invalidChar)) {
				foundCount++;
			}
		}
		// Any single match is enough, so "My.Photos" returns true because it contains a period.
		if (folderName == null || foundCount <= 0) {
			return false;
		}
		return true;
	}
}
