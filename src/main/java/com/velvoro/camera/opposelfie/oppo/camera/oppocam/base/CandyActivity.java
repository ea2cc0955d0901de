/*
 * Base activity that gives subclasses shared preferences, slide transitions, a queued in-layout
 * toast, storage checks on the chosen save folder, and ad setup. On each resume it registers a
 * media-removal receiver and runs checkSavePath, which can open one of three storage dialogs;
 * onPause unregisters the receiver. The save folder is chosen with the system picker (request
 * 2488) on API 21+ or an in-app chooser fragment below API 19, and the result is written to the
 * "imageSavePath" preference. Subclasses react through the empty hooks onSavePathChanged,
 * onStoragePathReset and the others. loadRemoteConfig builds ad providers once and then loads
 * three placements.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.sticker.api.StickerApi;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.DialogListener;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdInfo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.InitTask;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.AdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.BannerAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.DisabledAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.EmptyAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.NativeAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.NullUnitAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.AppInitializer;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.StorageUtils;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeRepository;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.directory.DirectoryChooserConfig;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.directory.DirectoryChooserFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.directory.SAFFileWriter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CandyActivity extends JPActivity
		implements View.OnClickListener, DirectoryChooserFragment.OnFragmentInteractionListener,
		DialogListener {

	/**
	 * Preferences opened in onCreate under CameraSettings.prefsName; every storage method reads
	 * "imageSavePath" from here.
	 */
	protected SharedPreferences prefs;
	/**
	 * One editor shared by the whole activity and open to subclasses; some paths write with
	 * apply() and others with commit() when the new path must be stored before the next step reads
	 * it.
	 */
	public SharedPreferences.Editor prefsEditor;
	private DialogBase updateDialog;
	private CandyDialog storageDialog;
	private DirectoryChooserFragment directoryChooser;
	private ConstraintLayout toastLayout;
	/**
	 * Toasts waiting for the current one to finish; created lazily by showToast and drained one at
	 * a time when each toast animation ends.
	 */
	private ConcurrentLinkedQueue<Completable> toastQueue;
	/**
	 * True from the moment a toast Completable runs until its fade-out ends; it decides whether
	 * showToast subscribes at once or enqueues.
	 */
	private boolean isToastShowing;
	/**
	 * Holds the EventBus subscription made in loadRemoteConfig; onStop clears it, so an InitTask
	 * arriving after the activity stops is not handled here.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Guards checkSavePath against re-entry while a storage dialog is on screen; each of the three
	 * storage dialogs sets it back to false in its dismiss listener.
	 */
	private boolean isStorageCheckRunning = false;
	protected boolean isPermissionChecked = false;
	protected boolean isSaveDone = false;
	private int lastMinimumVersion = 50320; // used by the update dialog
	protected int pendingRequestCode = -1;
	protected boolean isRecommendEnabled = true;
	/**
	 * Toggled by the checkbox in the update dialog; only when true does "cancel" store the
	 * preferences that stop the dialog.
	 */
	private boolean dontShowAgain = false;
	private android.content.BroadcastReceiver mediaReceiver = null;
	/**
	 * Keeps registerMediaReceiver and unregisterMediaReceiver paired, so onResume does not
	 * register twice and onPause does not unregister a receiver that was never registered.
	 */
	private boolean isReceiverRegistered = false;
	private CandyDialog googleUpdateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences and editor must exist before any other lifecycle step, since onResume's
		// storage check and the media receiver read them.
		prefs = getSharedPreferences(CameraSettings.prefsName, MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// the sticker server the settings name, read on every start (onStorageUnavailable, which also reads it, is never called)
		StickerApi.serverUrl = prefs.getString("stickerServer", "");
		setFullScreen(false);

		// Refreshes the shared screen-layout values for this activity before any subclass builds
		// its views.
		ScreenLayoutHelper.getInstance(CandyActivity.this).refresh();

		setPermissionDialogLayout(R.layout.candy_dialog_permission, R.layout.candy_dialog_permission_item);
	}

	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		// The toast view is looked up after every inflation; a layout without R.id.layout_toast
		// leaves it null and showToast then only logs.
		toastLayout = findViewById(R.id.layout_toast);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops pending subscriptions on each stop; loadRemoteConfig adds a new one if it runs
		// again.
		disposables.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so a save folder that filled up or vanished
		// while away is caught before the next save.
		refreshStorageStatus();
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause so the receiver lives only while the activity is in
		// the foreground, matching the registration in onResume.
		unregisterMediaReceiver();
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
		// Pairs with the slide-in transition set by each startActivity override below, so leaving
		// and entering screens animate in opposite directions.
		overridePendingTransition(R.anim.act_slide_out, R.anim.act_slide_out_exit);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode,
									   Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(intent, options);
		overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the in-app folder chooser if it is still attached, so the fragment does not
		// outlive its listener.
		if (directoryChooser != null && !directoryChooser.isDetached()) {
			directoryChooser.dismiss();
			directoryChooser = null;
		}
		// Frees Glide's in-memory image cache when the activity is destroyed.
		GlideApp.get(this).clearMemory();
		super.onDestroy();
	}

	void onLoadError(Exception e) {
	}

	/**
	 * Marks the app initializer as complete and records that a save has finished; subclasses read
	 * isSaveDone.
	 */
	void onSaveComplete(Void empty) {
		AppInitializer.getInstance().complete();
		isSaveDone = true;
	}

	/**
	 * Builds and shows the rating/update dialog. "Update" records the rating in preferences and
	 * opens the store page; "cancel" stores the do-not-show flag only when the checkbox is ticked.
	 */
	private void showUpdateDialog() {
		DialogBase.DialogResultListener dialogResultListener = new DialogBase.DialogResultListener() {
			@Override
			public void onResultPositive(DialogBase dialog) {
				// The counter is read before writing so it goes up by one per positive answer,
				// e.g. a stored 2 becomes 3.
				int rateInitCount = 0;
				if (prefs != null) {
					rateInitCount = prefs.getInt("mRateInitCount", 0);
				}
				if (prefsEditor != null) {
					prefsEditor.putBoolean("mIsRate", true);
					prefsEditor.putInt("mRateInitCount", rateInitCount+1);
					prefsEditor.apply();
				}
				if (updateDialog != null) {
					updateDialog.cancel();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A build-flag variant launches a different store app with its own action and
				// extras; the getLaunchIntentForPackage result is used without a null check.
				if (CameraSettings.isSktBuild) {
					intent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setAction("COLLAB_ACTION");
					intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000000000/0".getBytes());
					intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
				} else {
					intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				}
				startActivity(intent);
			}

			@Override
			public void onResultNegative(DialogBase dialog) {
				// With the box ticked, cancel stores isShowRecommandUpdate=false together with
				// lastMinimumVersion.
				if (prefsEditor != null && dontShowAgain) {
					prefsEditor.putBoolean("isShowRecommandUpdate", false);
					prefsEditor.putInt("isLastMinimumVersion", lastMinimumVersion);
					prefsEditor.apply();
				}
				dialog.dismiss();
			}
		};

		// The anonymous subclass adds the checkbox behaviour and resizes the custom layout on top
		// of CandyDialog's own setup.
		updateDialog = new CandyDialog(this, getString(R.string.plz_update), dialogResultListener) {
			@Override
			protected void onInitLayout() {
				super.onInitLayout();

				View btn_dont_show_again = ly_dialog.findViewById(R.id.btn_dont_show_again);
				final ImageView iv_dont_show_again = (ImageView) ly_dialog.findViewById(R.id.iv_dont_show_again);
				// Both drawables are loaded once, so the click handler can tell the state by
				// comparing the ImageView's drawable to these exact instances.
				final Drawable unchecked = CandyActivity.this.getResources().getDrawable(R.drawable.pic_ic_cb);
				final Drawable checked = CandyActivity.this.getResources().getDrawable(R.drawable.pic_ic_cb_sel);
				iv_dont_show_again.setImageDrawable(unchecked);

				btn_dont_show_again.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (iv_dont_show_again != null) {
							// An identity check: any drawable other than these two instances
							// leaves both the image and dontShowAgain unchanged.
							if (iv_dont_show_again.getDrawable() == unchecked) {
								iv_dont_show_again.setImageDrawable(checked);
								dontShowAgain = true;
							} else if (iv_dont_show_again.getDrawable() == checked) {
								iv_dont_show_again.setImageDrawable(unchecked);
								dontShowAgain = false;
							}
						}
					}
				});

				if (ly_dialog != null) {
					// The dialog height is the shared dialog height plus the shared offset,
					// leaving room for the checkbox row.
					ly_dialog.getLayoutParams().height = CameraSettings.dialogHeight + CameraSettings.dialogHeightOffset;
				}
			}

			@Override
			protected void resizeCustomResizeLayout(View vgCustomLayout) {
				TextView tv_dont_show_again = (TextView) vgCustomLayout.findViewById(R.id.tv_dont_show_again);

				TextView tv_title = (TextView) ly_dialog.findViewById(com.elvaren.android.engine.R.id.tv_title);
				TextView tv_posi = (TextView) ly_dialog.findViewById(R.id.btn_posi);
				TextView tv_nega = (TextView) ly_dialog.findViewById(R.id.btn_nega);

				// Text sizes come from dimension resources scaled by the activity's text scale, so
				// the dialog follows the app's font scaling.
				mDisHelper.applyTextSize(CandyActivity.this.getTextScale(), R.dimen.custom_dialog_rate_btn_again_text_size, tv_dont_show_again);
				mDisHelper.applyTextSize(CandyActivity.this.getTextScale(), R.dimen.custom_dialog_rate_btn_posi_text_size, tv_posi, tv_nega);
				// The title text is scaled by the activity scale for a Korea locale and by the
				// context scale otherwise.
				if (CameraSettings.isKoreaLocale) {
					mDisHelper.applyTextSize(CandyActivity.this.getTextScale(), R.dimen.custom_dialog_rate_btn_title_text_size, tv_title);
				} else {
					mDisHelper.applyTextSize(ContextUtil.getTextScale(CandyActivity.this), R.dimen.custom_dialog_rate_btn_title_text_size, tv_title);
				}

				// The same scaled left spacing is used as the button's left padding and the
				// label's left margin, so the label lines up with the checkbox.
				int btn_dont_show_again_padding_left = (int) mDisHelper.getScaledDimension(R.dimen.custom_dialog_rate_btn_again_space_left);
				ConstraintLayout btn_again = (ConstraintLayout) ly_dialog.findViewById(R.id.btn_dont_show_again);
				btn_again.setPadding(btn_dont_show_again_padding_left, btn_again.getPaddingTop(),
					btn_again.getPaddingRight(), btn_again.getPaddingBottom());

				ViewGroup.MarginLayoutParams layoutParams;

				layoutParams = (ViewGroup.MarginLayoutParams)
					tv_dont_show_again.getLayoutParams();
				layoutParams.leftMargin = btn_dont_show_again_padding_left;
				tv_dont_show_again.setLayoutParams(layoutParams);

				ViewGroup layout_button_wrapper = (ViewGroup) vgCustomLayout.findViewById(R.id.ly_button_wrapper);
				// 80 and 4 are design sizes passed through the helper's scaling, not raw pixels.
				layout_button_wrapper.getLayoutParams().height = mDisHelper.getScaledSize(80);

				layoutParams = (ConstraintLayout.LayoutParams)
					tv_title.getLayoutParams();
				layoutParams.bottomMargin = mDisHelper.getScaledSize(4);

				layoutParams = (ConstraintLayout.LayoutParams)
					ly_dialog.getLayoutParams();
				// The dialog's own margins are zeroed after the resizing so the constraint layout
				// positions it with no extra inset.
				layoutParams.setMargins(0, 0, 0, 0);
				ly_dialog.setLayoutParams(layoutParams);


			}
		}.setLayoutView(R.layout.custom_dialog_update)
			.setDialogType(DialogBase.DialogType.CUSTOM)
			.setAlertButtonPosi(R.string.update)
			.setAlertButtonNega(R.string.cancel);


		updateDialog.show();
	}

	// refreshStorageStatus, checkSavePath and showInsufficientStorageDialog stay private:
	// HomeActivity (HomeEventListener) and the extern activities declare methods of the same
	// names that do other things, and would override them here (onResume would open settings).
	private void refreshStorageStatus() {
		// The receiver flag prevents a second registration if onResume runs again without a pause
		// in between.
		if (!isReceiverRegistered) {
			registerMediaReceiver();
		}
		checkSavePath();
	}

	// 2488 is the request code of the folder picker result handled in onActivityResult
	public void showDirectoryChooser() {
		// API 21 and up use the system folder picker, whose result returns through
		// onActivityResult with code 2488; API 19 does nothing; older versions show the in-app
		// chooser, which answers through onSelectDirectory or onCancelChooser.
		if (Build.VERSION.SDK_INT >= 21) {
			SAFFileWriter.getInstance(CandyActivity.this).show(2488);
		} else if (Build.VERSION.SDK_INT == 19) {
			//do nothing
		}else {
			DirectoryChooserConfig config = DirectoryChooserConfig.builder()
				.newDirectoryName("CandyCam")
				.allowReadOnlyDirectory(false)
				.allowNewDirectoryNameModification(true)
				.build();
			directoryChooser = DirectoryChooserFragment.newInstance(config,CandyActivity.this);
			directoryChooser.show(getSupportFragmentManager(), null);
		}
	}

	@SuppressLint("NewApi")
	private void checkSavePath() {
		// A storage dialog is already up; its dismiss listener resets the flag, so the next resume
		// can check again.
		if (isStorageCheckRunning) {
			return;
		}

		String currentSavePath = "";

		if (prefs != null) {
			currentSavePath = prefs.getString("imageSavePath",
				"");
		}
		// Any storage dialog still showing from an earlier check is closed before a new decision
		// is made.
		if (storageDialog != null && storageDialog.isShowing()) {
			storageDialog.dismiss();
			storageDialog = null;
		}

		// With no saved path there is nothing to check and the flag is left as it was.
		if (!currentSavePath.isEmpty()) {
			Uri uri = Uri.parse(currentSavePath);
			isStorageCheckRunning = true;

			Logger.error("rowan check storage " + uri);

			// Both free-space answers are taken once and the branches below choose a dialog from
			// them and from which volume the path is on.
			boolean isInternalAvailable = StorageUtils.isExternalStorageFree();
			boolean isExternalAvailable = StorageUtils.isSecondaryStorageFree(this);

			Logger.error("rowan check storage2 " + isInternalAvailable + " "
				+ isExternalAvailable + " " + StorageUtils.isExternalStorageDocument(uri));

			// For a tree URI, the volume comes from the document ID before the colon, e.g.
			// "primary:DCIM" gives "primary" and "ABCD-1234:Pictures" gives "ABCD-1234".
			if (StorageUtils.isExternalStorageDocument(uri)) {
				String volume = DocumentsContract.getDocumentId(uri).split(":")[0];
				Logger.error("rowan check storage3 " + volume);

				// Primary volume: full internal storage with free secondary storage offers to
				// change the path, and both full asks the user to free space. Example: internal
				// full and SD free shows the insufficient-storage dialog.
				if ("primary".equalsIgnoreCase(volume)) {
					if (isInternalAvailable) {
						isStorageCheckRunning = false;
					} else {
						if (isExternalAvailable) {
							Logger.error("rowan check storage4 ");
							showInsufficientStorageDialog();
						} else {
							Logger.error("rowan check storage4-1 ");
							showClearStorageDialog();
						}
					}
				} else {
					// Any other volume counts as secondary storage: if it is full but internal
					// storage is free, offer the move; if both are full, ask to clear space;
					// otherwise the check ends.
					if (!isExternalAvailable) {
						if (isInternalAvailable) {
							Logger.error("rowan check storage5 ");
							showMoveToExternalDialog();
						} else {
							Logger.error("rowan check storage6 ");
							showClearStorageDialog();
						}
					} else {
						isStorageCheckRunning = false;
					}
				}
			} else {
				// A plain file path is counted as secondary storage when it contains the secondary
				// storage root path; otherwise it is handled as internal storage.
				String externalPath = StorageUtils.getSecondaryStoragePath(CandyActivity.this);
				if (externalPath != null && !externalPath.isEmpty() && currentSavePath.contains
					(externalPath)) {
					if (!isExternalAvailable) {
						if (isInternalAvailable) {
							Logger.error("rowan check storage7 ");
							showMoveToExternalDialog();
						} else {
							Logger.error("rowan check storage8 ");
							showClearStorageDialog();
						}
					} else {
						isStorageCheckRunning = false;
					}
				} else {
					// On a full internal path with free secondary storage the user is sent to
					// choose a new folder; with both full, to clear space.
					if (!isInternalAvailable) {
						if (isExternalAvailable) {
							Logger.error("rowan check storage9 ");
							showInsufficientStorageDialog();
						} else {
							Logger.error("rowan check storage10 ");
							showClearStorageDialog();
						}
					} else {
						isStorageCheckRunning = false;
					}
				}
			}
		}
	}

	protected void onStorageUnavailable() {
	}

	// For the photo editor (FragmentEditImage), which re-checks the storage after an edit is
	// confirmed: the private methods above, under names no subclass declares.
	public void refreshStorage() {
		refreshStorageStatus();
	}

	public void checkStorageSavePath() {
		checkSavePath();
	}

	/**
	 * Public way to open the insufficient-storage dialog by a name no subclass declares.
	 */
	public void showStorageFullDialog() {
		showInsufficientStorageDialog();
	}

	/**
	 * Positive opens the same folder chooser as showDirectoryChooser, picked by API level, then
	 * dismisses; negative only dismisses. Either way the dismiss listener clears
	 * isStorageCheckRunning.
	 */
	private void showInsufficientStorageDialog() {
		storageDialog = new CandyDialog(CandyActivity.this, "",
			"\uc800\uc7a5\uacf5\uac04\uc774 \ubd80\uc871\ud569\ub2c8\ub2e4.\n\uc678\uc7a5\uba54\ubaa8\ub9ac\ub85c \uacbd\ub85c\ub97c \ubcc0\uacbd\ud574\uc8fc\uc138\uc694" +
				".",
			new CandyDialog.DialogResultListener() {
				@Override
				public void onResultPositive(DialogBase dialog) {
					if (Build.VERSION.SDK_INT >= 21) {
						SAFFileWriter.getInstance(CandyActivity.this).show(2488);
					} else if (Build.VERSION.SDK_INT == 19) {
						//do nothing
					}else {
						DirectoryChooserConfig config = DirectoryChooserConfig.builder()
							.newDirectoryName("CandyCam")
							.allowReadOnlyDirectory(false)
							.allowNewDirectoryNameModification(true)
							.build();
						directoryChooser = DirectoryChooserFragment.newInstance(config, CandyActivity.this);
						directoryChooser.show(getSupportFragmentManager(), null);
					}
					// Dismissal goes through the storageDialog field, which still points at this
					// dialog because checkSavePath cannot open another while the flag is set.
					storageDialog.dismiss();
				}

				@Override
				public void onResultNegative(DialogBase dialog) {
					storageDialog.dismiss();
				}
			});
		// Without this listener isStorageCheckRunning would stay true and checkSavePath would
		// return at once on every later resume.
		storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				isStorageCheckRunning = false;
			}
		});
		storageDialog.show();
	}

	/**
	 * Positive switches the save path back to the last stored "recentSavePath", falling back to
	 * CameraSettings.imageDirPath, stores it and tells the subclass through onSavePathChanged.
	 */
	private void showMoveToExternalDialog() {
		storageDialog = new CandyDialog(CandyActivity.this, "",
			getString(R.string.move_to_external_alert),
			new CandyDialog.DialogResultListener() {
				@Override
				public void onResultPositive(DialogBase dialog) {
					if (prefs != null) {
						CameraSettings.defaultDirPath = prefs.getString("recentSavePath",
							CameraSettings.imageDirPath);
						if (prefsEditor != null) {
							prefsEditor.putString("imageSavePath",
								CameraSettings.defaultDirPath);
							// commit() writes at once, so the new path is in place before
							// onSavePathChanged and any following check read it.
							prefsEditor.commit();
						}
						onSavePathChanged(CameraSettings.defaultDirPath);
					}
					storageDialog.dismiss();
				}

				@Override
				public void onResultNegative(DialogBase dialog) {
					storageDialog.dismiss();
				}
			});
		storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				isStorageCheckRunning = false;
			}
		});
		storageDialog.show();
	}

	/**
	 * Both buttons just dismiss; this dialog only tells the user that neither storage has room,
	 * and the dismiss listener ends the check.
	 */
	private void showClearStorageDialog() {
		storageDialog = new CandyDialog(CandyActivity.this, "",
			getString(R.string.clear_storage_alert),
			new CandyDialog.DialogResultListener() {
				@Override
				public void onResultPositive(DialogBase dialog) {
					storageDialog.dismiss();
				}

				@Override
				public void onResultNegative(DialogBase dialog) {
					storageDialog.dismiss();
				}
			});
		storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				isStorageCheckRunning = false;
			}
		});
		storageDialog.show();
	}

	// Probes the path by creating and deleting a ".check" file
	private boolean canWriteToPath(String savePath) {
		OutputStream outputStream = null;

		// The probe follows the same API split as the chooser: API 21+ handles both SAF URIs and
		// plain paths, API 19 reports every path as unwritable, and older versions probe plain
		// paths only.
		if (Build.VERSION.SDK_INT >= 21) {
			DocumentFile documentFile = null;
			if (savePath.contains("content://")) {
				try {
					documentFile = SAFFileWriter.getInstance(CandyActivity.this).getAppDirectory(savePath);
					String filename = ".check";
					DocumentFile checkFile = SAFFileWriter.getInstance(CandyActivity.this).createFile(documentFile, filename, "text/plain");
					checkFile.delete();
					return true;
				} catch (Exception e) {
					Logger.error("SAFileWriter e: " + e.getLocalizedMessage());
					return false;
				}
			} else {
				try {
					File file = new File(savePath, ".check");
					// Opening the stream creates the file, which proves write access; an exception
					// such as a missing or read-only folder returns false.
					outputStream = new FileOutputStream(file);
					file.delete();
				} catch (Exception e) {
					return false;
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return true;
			}
		} else if (Build.VERSION.SDK_INT == 19) {
			// On API 19 every path counts as unwritable, which matches showDirectoryChooser doing
			// nothing on that version.
			return false;
		}else {
			try {
				File file = new File(savePath, ".check");
				outputStream = new FileOutputStream(file);
				file.delete();
			} catch (Exception e) {
				return false;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
	}

	/**
	 * A new receiver object is made for each registration; it resets a custom save path to the
	 * default folder when media is removed, removed badly or ejected.
	 */
	private void registerMediaReceiver() {
		mediaReceiver = new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The action is checked again inside onReceive, although the filter below only
				// lets these three through.
				if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
					|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
					|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
					if (prefs != null) {
						String currentSavePath = prefs.getString("imageSavePath", "");
						// Only a custom path is reset; an empty path or one that already equals
						// imageDirPath needs no change and does not fire onStoragePathReset.
						if (!currentSavePath.isEmpty() && !currentSavePath.equalsIgnoreCase
							(CameraSettings.imageDirPath)) {
							CameraSettings.defaultDirPath = CameraSettings.imageDirPath;
							if (prefsEditor != null) {
								prefsEditor.putString("imageSavePath",
									CameraSettings.imageDirPath);
								prefsEditor.apply();
							}
							onStoragePathReset();
						}
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file URI as data, and an IntentFilter with no data scheme would
		// not match intents that have data, so without this line the receiver would get none of
		// them.
		intentFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, intentFilter);
		isReceiverRegistered = true;
	}

	/**
	 * Unregistering only when the flag is set avoids the platform's exception for a receiver that
	 * is not registered.
	 */
	private void unregisterMediaReceiver() {
		if (isReceiverRegistered) {
			unregisterReceiver(mediaReceiver);
			isReceiverRegistered = false;
		}
	}

	protected void onStorageReady() {
	}

	protected void onStoragePathReset() {
	}

	public void onSavePathChanged(String newSavePath) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2488 comes from the system folder picker started by showDirectoryChooser or the
		// insufficient-storage dialog.
		if (requestCode == 2488) {
			// -1 is the platform's RESULT_OK; any other result, such as a cancel, goes to the
			// reset branch below.
			if (resultCode == -1) {
				if (Build.VERSION.SDK_INT >= 21) {
					Logger.error("rowan 1");
					try {
						Uri uri = data.getData();
						grantUriPermission(getPackageName(), uri, 64);
						// Only the read and write grant bits the picker returned are kept and
						// taken as persistable, so the folder stays usable after a restart; a
						// failure is logged and the steps go on.
						final int takeFlags = data.getFlags()
							& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(uri, takeFlags);
					} catch (Exception e) {
						Logger.error("elias e : " + e.getLocalizedMessage());
					}

					// SAFFileWriter turns the result into the folder URI; a null or
					// non-external-storage URI skips every step below, with no path change and no
					// notice.
					Uri saveUri = SAFFileWriter.getInstance(CandyActivity.this).handleResult(requestCode, resultCode, data);
					String convertedPath = "";

					if (saveUri != null && StorageUtils.isExternalStorageDocument(saveUri)) {
						String volume = DocumentsContract.getDocumentId(saveUri).split(":")[0];
						String path = StorageUtils.getPathFromUri(this, saveUri);
						convertedPath = saveUri.toString();
						// A folder on the primary volume is stored as a file-system path, and one
						// on another volume as the content URI string, which canWriteToPath then
						// probes through SAF.
						if ("primary".equalsIgnoreCase(volume)) {
							convertedPath = path;
						}
						// The folder is accepted only if a test file can be created in it;
						// otherwise an error toast is shown and the stored path is unchanged.
						if (canWriteToPath(convertedPath)) {
							Logger.error("rowan 8 " + path + " / " + convertedPath);
							CameraSettings.defaultDirPath = convertedPath;
							if (prefsEditor != null) {
								prefsEditor.putString("imageSavePath",
									convertedPath);
								prefsEditor.commit();
							}
							// Only folders not on secondary storage become "recentSavePath", which
							// showMoveToExternalDialog restores when secondary storage fills up.
							boolean isExternal = StorageUtils.isSecondaryStoragePath(CandyActivity.this, convertedPath);
							if (!isExternal) {
								if (prefsEditor != null) {
									prefsEditor.putString("recentSavePath",
										convertedPath);
									prefsEditor.commit();
								}
							}
							// Subclasses get the file-system path here even when the stored value
							// is a content URI.
							onSavePathChanged(path);
						} else {
							showToast(true, "해당 경로는 이용할 수 없습니다.");
						}
						// The new folder is checked right away, so choosing a full volume brings
						// up the matching dialog again.
						checkSavePath();
					}
				}
			} else {
				// On cancel the default path falls back to imageDirPath unless a custom stored
				// path exists; e.g. a stored SD-card path is kept, while an empty one resets it.
				boolean needReset = true;
				if (prefs != null) {
					String currentSavePath = prefs.getString("imageSavePath",
						"");
					if (!currentSavePath.isEmpty() && !currentSavePath.equalsIgnoreCase
						(CameraSettings.imageDirPath)) {
						needReset = false;
					}
				}

				if (needReset) {
					CameraSettings.defaultDirPath = CameraSettings.imageDirPath;
				}
				// Subclasses are told on every non-OK result, even when nothing changed.
				onSavePathChanged(CameraSettings.defaultDirPath);
			}
		}
	}

	@Override
	public void onSelectDirectory(@NonNull String path) {
		if (path == null) {
			return;
		}
		// Paths from the in-app chooser (pre-API 19) are stored as given, with no write probe.
		CameraSettings.defaultDirPath = path;
		directoryChooser.dismiss();
		if (prefsEditor != null) {
			prefsEditor.putString("imageSavePath", path);
			prefsEditor.apply();
		}
		onSavePathChanged(CameraSettings.defaultDirPath);
	}

	@Override
	public void onCancelChooser() {
		directoryChooser.dismiss();
		// null tells onSavePathChanged overrides that no folder was chosen, so they must accept
		// null.
		onSavePathChanged(null);
	}

	@Override
	public void CancelListener() {
		directoryChooser.dismiss();
		// Handled like onCancelChooser: the chooser is closed and subclasses get null.
		onSavePathChanged(null);
	}

	@Override
	public void LoadingListener() {
	}

	/**
	 * Toasts are shown one at a time: when none is showing this one runs at once, otherwise it
	 * waits in toastQueue until the current animation ends.
	 */
	protected void showToast(final boolean isError, final String message) {
		if (toastLayout == null) {
			Logger.error("showToast error, need include toast layout");
			return;
		}

		// The queue is created on first use, so activities that never toast do not allocate it.
		if (toastQueue == null) {
			toastQueue = new ConcurrentLinkedQueue<>();
		}

		// The check reads isToastShowing, which is set inside the Completable, not here.
		if (!isToastShowing) {
			createToastCompletable(isError, message).subscribe();
		} else {
			toastQueue.offer(createToastCompletable(isError, message));
		}
	}

	/**
	 * Returns a cold Completable that does nothing until subscribed; subscribeOn(mainThread) moves
	 * the view work onto the UI thread whichever thread subscribes.
	 */
	private Completable createToastCompletable(final boolean isError, final String message) {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) throws Exception {
				// Set first, so showToast calls made during this toast's animation are queued.
				isToastShowing = true;
				// GONE becomes INVISIBLE so the view is laid out with its new text before it is
				// shown in the posted step below.
				if (toastLayout.getVisibility() == View.GONE) {
					toastLayout.setVisibility(View.INVISIBLE);
				}
				View bgView = toastLayout.findViewById(R.id.toast_background);
				if (bgView != null) {
					bgView.setBackgroundResource(isError ? R.drawable.toast_error : R.drawable
						.toast_info);
				}
				TextView contentView = toastLayout.findViewById(R.id.toast_tv);
				if (contentView != null) {
					contentView.setText(message);
				}

				// The animation is posted to run after the layout pass that the visibility and
				// text changes cause.
				toastLayout.post(() -> animateToast());
			}

			private void animateToast() {
				if (toastLayout != null) {
					toastLayout.setVisibility(View.VISIBLE);
					ConstraintSet constraintSet = new ConstraintSet();

					// The fade-in starts from the view's current alpha, so a toast that is already
					// partly visible does not jump to zero.
					ValueAnimator alphaInAnimator = ValueAnimator.ofFloat(toastLayout.getAlpha(),
						1f);
					alphaInAnimator.setDuration(250L);
					alphaInAnimator.addUpdateListener(animation -> fadeIn(constraintSet,
						animation));

					// The fade-out waits 1500 ms after the 250 ms fade-in: it starts at 1750 ms
					// and ends at 2000 ms, for a two-second toast.
					ValueAnimator alphaOutAnimator = ValueAnimator.ofFloat(1f, 0f);
					alphaOutAnimator.setDuration(250L);
					alphaOutAnimator.setStartDelay(1500L);
					alphaOutAnimator.addUpdateListener(animation -> fadeOut(constraintSet,
						animation));

					AnimatorSet alphaAnimatorSet = new AnimatorSet();
					alphaAnimatorSet.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							// When the set ends, the flag is cleared and the next queued toast, if
							// any, is subscribed, which sets the flag again.
							isToastShowing = false;
							if (toastQueue != null && !toastQueue.isEmpty()) {
								toastQueue.poll().subscribe();
							}
						}
					});
					// Played in sequence, the fade-out's start delay counts from the end of the
					// fade-in.
					alphaAnimatorSet.playSequentially(alphaInAnimator, alphaOutAnimator);
					alphaAnimatorSet.start();
				}
			}

			// Alpha is written through a ConstraintSet cloned from the parent, so it only changes
			// when the parent is a ConstraintLayout; otherwise the animators still end and the
			// queue still advances.
			private void fadeIn(ConstraintSet constraintSet, ValueAnimator valueAnimator) {
				if (toastLayout != null && toastLayout.getParent() != null
					&& toastLayout.getParent() instanceof ConstraintLayout) {
					final float alpha = (float) valueAnimator.getAnimatedValue();
					constraintSet.clone((ConstraintLayout) toastLayout.getParent());
					constraintSet.setAlpha(toastLayout.getId(), alpha);
					constraintSet.applyTo((ConstraintLayout) toastLayout.getParent());
				}
			}

			private void fadeOut(ConstraintSet constraintSet, ValueAnimator valueAnimator) {
				if (toastLayout != null && toastLayout.getParent() != null
					&& toastLayout.getParent() instanceof ConstraintLayout) {
					final float alpha = (float) valueAnimator.getAnimatedValue();
					constraintSet.clone((ConstraintLayout) toastLayout.getParent());
					constraintSet.setAlpha(toastLayout.getId(), alpha);
					constraintSet.applyTo((ConstraintLayout) toastLayout.getParent());
				}
			}
		}).subscribeOn(AndroidSchedulers.mainThread());
	}


	@Override
	protected void showGoogleUpdateDialog(boolean isGoogleFuncRequired) {
		// isGoogleFuncRequired only chooses the message; the buttons are the same in both cases.
		googleUpdateDialog = new CandyDialog(CandyActivity.this, getString(isGoogleFuncRequired
				? R.string.plese_update_google_func : R.string.plese_update_google),
			new CandyDialog.DialogResultListener() {
				@Override
				public void onResultPositive(DialogBase dialog) {
					// Update starts the update flow and closes the dialog; Later closes it and
					// calls onGoogleUpdateLater.
					startGoogleUpdate();
					if (googleUpdateDialog != null) {
						googleUpdateDialog.dismiss();
					}
				}

				@Override
				public void onResultNegative(DialogBase dialog) {
					if (googleUpdateDialog != null) {
						googleUpdateDialog.dismiss();
					}
					onGoogleUpdateLater();
				}
			});
		googleUpdateDialog.setDialogType(DialogBase.DialogType.CUSTOM);
		googleUpdateDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
		// Back or an outside tap dismisses the dialog and calls the separate
		// onGoogleUpdateCanceled hook, not the "later" one.
		googleUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (googleUpdateDialog != null) {
					googleUpdateDialog.dismiss();
				}
				onGoogleUpdateCanceled();
			}
		});
		googleUpdateDialog.setAlertButtonPosi(R.string.update);
		googleUpdateDialog.setAlertButtonNega(R.string.later);
		googleUpdateDialog.setCautionIcon(R.drawable.alert_ic_caution);
		googleUpdateDialog.show();
	}

	@Override
	protected void loadRemoteConfig() {
		super.loadRemoteConfig();
		// Once the ad manager is initialized, later calls skip both the provider load and the
		// placement load below.
		if (AdManager.getInstance().isInitialized()) {
			return;
		}

		// Asks the repository for the twelve placement names; each AdInfo emitted is turned into a
		// provider keyed by its ad ID.
		new HomeRepository(this).loadAdData(this, "place_home_top",
				"place_album_line",
				"place_home_ad",
				"place_home_menu",
				"place_save",
				"place_share",
				"place_save_done",
				"place_finish",
				"place_home_feed",
				"place_edit_abs_sticker_download",
				"place_shot_landing",
				"place_shot_btn")
			.subscribe(new Observer() {
				// One map per subscription, filled by onNext and handed to AdManager at the end.
				ConcurrentHashMap<String, AdProvider> adProviders;

				@Override
				public void onNext(Object o) {
					onAdInfo((AdInfo) o);
				}

				@Override
				public void onSubscribe(Disposable d) {
					Logger.debug("getRemoteData onSubscribe");
					// The map is made in onSubscribe, which RxJava calls before onNext, onError or
					// onComplete, so those never see it null.
					adProviders = new ConcurrentHashMap<>();
				}

				public void onAdInfo(AdInfo adinfo) {
					Logger.debug("getRemoteData onNext : " + adinfo.getAdId() + " / " + adinfo
						.getAdType() + " / " + adinfo.getAdName());
					// Only types -1, 0, 6, 7 and 8 get a provider; any other type has no case and
					// is left out of the map.
					switch (adinfo.getAdType()) {
						case -1:
							adProviders.put(adinfo.getAdId(), new EmptyAdProvider());
							break;
						case 0:
							adProviders.put(adinfo.getAdId(), new NullUnitAdProvider(adinfo
								.getAdName()));
							break;
						case 6:
							adProviders.put(adinfo.getAdId(), new BannerAdProvider(adinfo
								.getAdName()));
							break;
						case 7:
							adProviders.put(adinfo.getAdId(), new NativeAdProvider(adinfo.getAdId
								(), adinfo.getAdName()));
							break;
						case 8:
							adProviders.put(adinfo.getAdId(), new DisabledAdProvider(adinfo
								.getAdName()));
							break;
					}
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					Logger.error("getRemoteData onError : " + e);
					// On error the providers gathered so far are still added and the manager
					// initialized, so partial data still sets ads up.
					AdManager.getInstance().addAds(adProviders).init(CandyActivity.this);
				}

				@Override
				public void onComplete() {
					Logger.debug("getRemoteData onComplete");
					AdManager.getInstance().addAds(adProviders).init(CandyActivity.this);
				}
			});
		// If the manager reports initialized by now the three placements load at once; otherwise
		// the load waits for the InitTask event posted on the EventBus.
		if (AdManager.getInstance().isInitialized()) {
			AdManager.getInstance().loadAds(getApplicationContext(),
				"place_album_line",
				"place_finish", "place_edit_abs_sticker_download");
		} else {
			// The subscription goes into disposables, so onStop cancels it if no InitTask came
			// before then.
			disposables.add(EventBus.getInstance().subscribe(InitTask.class, initTask -> initAdsPlaces(initTask)));
		}
	}

	/**
	 * The InitTask is not read; its arrival only signals that the three placements can load.
	 */
	private void initAdsPlaces(InitTask initTask) throws Exception {
		AdManager.getInstance().loadAds(getApplicationContext(),
			"place_album_line", "place_finish", "place_edit_abs_sticker_download");
	}

}
