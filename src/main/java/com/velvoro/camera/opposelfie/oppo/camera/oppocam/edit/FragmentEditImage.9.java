package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.elvaren.android.engine.shader.DefaultShader;
import com.elvaren.android.engine.shader.FocusHandle;
import com.elvaren.android.engine.shader.ShaderWrapper;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.FragmentLogo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker.FragmentStickerEdit;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentAlbumDetail;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;
import io.reactivex.q;
import io.reactivex.s;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback, StartPointSeekBar.OnSeekBarChangeListener {
	private ScaleTextView cropLabel;
	private ScaleTextView rotateLabel;
	private ScaleTextView guideLabel;
	private ScaleTextView autoLabel;
	private ScaleTextView autoBeautyLabel;
	private ScaleTextView mosaicLabel;
	private ScaleTextView blurLabel;
	private ScaleTextView blemishLabel;
	private ScaleTextView infoLabel;
	private ScaleTextView captionView;
	private ScaleConstraintLayout adLayout;
	private ImageView logoView;
	private ProgressBar progressBar;
	private boolean isCustomFlag = false;
	private boolean hasChanges;
	private ConstraintLayout filterPanel;
	private ConstraintLayout adjustPanel;
	private ConstraintLayout beautyLayout;
	private ConstraintLayout whiteningPanel;
	private ConstraintLayout cropPanel;
	private ConstraintLayout outfocusPanel;
	private ConstraintLayout bottomLayout;
	private ConstraintLayout toolbarLayout;
	private ConstraintLayout logoPanel;
	private View shadowView;
	private View dividerView;
	private PointF logoOffset;
	private CustomHorizontalScrollView rotateScroll;
	private CustomHorizontalScrollView beautyScroll;
	private CustomHorizontalScrollView bodyScroll;
	private ScaleTextView titleText2, bulgeEyeButton;
	private StartPointSeekBar startPointSeekBar;
	private ScaleTextView cropButton;
	private TextView descriptionText;
	private ScaleTextView darkCircleButton;
	private TextView filterFavorText;
	private FragmentStickerEdit stickerFragment = null;
	private FragmentAdjust adjustFragment = null;
	private FragmentLogo logoFragment = null;
	private Bitmap bitmap;
	private int logoIndex = -1;
	private boolean logoEnabled = true;
	private EditController editController;
	private boolean hasActiveTool;
	private boolean fromAlbum;
	private EngineView engineView;
	private View rootView;
	private GestureDetector gestureDetector;
	private MoveGestureDetector moveDetector;
	private ScaleGestureDetector scaleDetector;
	private FocusHandle filterShader;
	private int brushRadius = 120;

	public interface OnToggleListener {

		void onResult(boolean isOn);
	}

	public interface OnProgressListener {

		void onStart();

		void onFinish();
	}

	public interface OnCompleteListener {

		void onComplete();
	}

	public interface OnDismissListener {

		void onDismiss();
	}

	public static class ItemInfo {
		private String label;
		private int start;
		private int end;

		public ItemInfo(String label, int start, int end) {
			this.label = label;
			this.start = start;
			this.end = end;
		}

		public String getLabel() {
			return label;
		}

		public int getEnd() {
			return end;
		}

		public int getStart() {
			return start;
		}
	}

	public static class IntPair {
		private int first;
		private int second;

		public IntPair(int first, int second) {
			this.first = first;
			this.second = second;
		}

		public int getSecond() {
			return second;
		}

		public int getFirst() {
			return first;
		}
	}

	public enum SaveState {SAVED, EDIT, NEED_SAVE}

	// Applies the result of the open edit tool, or closes the editor when no tool is open.
	private void finishCurrentEdit() {
		// While a tool is still active, this method does nothing, so a second tap cannot start a
		// second apply over the first.
		if (hasActiveTool) {
			return;
		}
		// Only the first matching branch runs, so the order of these checks decides which tool
		// gets finished when more than one panel or fragment is present. Panels are checked by
		// visibility; tool fragments are checked by whether their getter returns non-null.
		if (isAdjustShowing()) {
			// Without an engine view and shader, the adjust result is not applied and the panel
			// stays open.
			if (engineView != null && engineView.getShader() != null) {
				// Every analytics call is wrapped on its own, so a tracking failure is only
				// reported and never stops the edit from being applied.
				try {
					EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "adjust");
				} catch (Exception ex) {
					Crashlytics.logException(ex);
				}
				refreshEditImage();
				if (isAdjustShowing()) {
					adjustFragment.hidePanel();
				}
			}
		} else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
			// While the guide overlay is up, finishing acts as back and closes the guide, not the
			// tool.
			if (isGuideShowing()) {
				onBackPressed();
			} else if (engineView != null && engineView.getShader() != null) {
				try {
					EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "whitening");
				} catch (Exception ex) {
					Crashlytics.logException(ex);
				}
				refreshEditImage();
				animateViewVisibility(false, whiteningPanel);
			}
		} else if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
			if (engineView != null && engineView.getShader() != null) {
				try {
					EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "focusing");
				} catch (Exception ex) {
					Crashlytics.logException(ex);
				}
				refreshEditImage();
				animateViewVisibility(false, outfocusPanel);
			}
		} else if (cropPanel != null && cropPanel.getVisibility() == View.VISIBLE) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				// Here the event is logged before the shader check, so it is sent even when
				// nothing is applied.
				try {
					EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "softening");
				} catch (Exception ex) {
					Crashlytics.logException(ex);
				}
				if (engineView != null && engineView.getShader() != null) {
					refreshEditImage();
					animateViewVisibility(false, cropPanel);
				}
			}
		} else if (getFaceLiftFragment() != null) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				try {
					// Each tool's process call returns an observable of the edited bitmap, which
					// may be null. The result is delivered to a_ and failures to a(Throwable),
					// which hides the progress bar and shows a toast. The subscription callback
					// a(disposable) shows the progress bar while the work runs.
					q<Bitmap> observable = getFaceLiftFragment().process(CameraSettings.lastBitmap);
					if (observable != null) {
						observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
							@Override
							public void a_(Object newBitmap) {
								applyBitmap((Bitmap) newBitmap);
							}

							@Override
							public void a(io.reactivex.b.b_2 disposable) {
								if (progressBar != null) {
									progressBar.setVisibility(View.VISIBLE);
								}
							}

							public void applyBitmap(final Bitmap newBitmap) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								if (getFaceLiftFragment().isLiquifyMode()) {
									Logger.error("robin liquify end");
									try {
										EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "liquify");
									} catch (Exception ex) {
										Crashlytics.logException(ex);
									}
								} else {
									try {
										EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "facelift");
									} catch (Exception ex) {
										Crashlytics.logException(ex);
									}
								}
								// The previous bitmap is replaced here without being recycled.
								CameraSettings.lastBitmap = newBitmap;
								engineView.setImage(CameraSettings.lastBitmap);
								getFaceLiftFragment().remove();
								// Any tool that replaces the bitmap marks the image as needing a
								// save.
								markNeedSave();
							}

							@Override
							public void a(Throwable e) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								// A failure leaves CameraSettings.lastBitmap and the tool fragment
								// unchanged, so the user can retry or back out.
								e.printStackTrace();
								showToast(true, getString(R.string.error_edit_bitmap_recycle));
							}
						});
					}
				} catch (Exception e) {
					// The catch only covers errors thrown while building or subscribing to the
					// observable; errors raised during processing go to a(Throwable).
					e.printStackTrace();
				}
			}
		} else if (getSpringFragment() != null) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				// Unlike the other tools, spring processes its own state and is not passed
				// CameraSettings.lastBitmap.
				q<Bitmap> observable = getSpringFragment().process();
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							// The old bitmap is recycled before the new one is stored, so nothing
							// may keep a reference to it after this point. This branch does not
							// check whether the new bitmap is the same object as the old one.
							if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
								CameraSettings.lastBitmap.recycle();
								CameraSettings.lastBitmap = null;
							}
							CameraSettings.lastBitmap = newBitmap;
							// The edit controller is given the new bitmap, so later renders start
							// from the spring result and not the stale image.
							editController.setBitmap(newBitmap);
							engineView.setImage(newBitmap);
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "spring");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							getSpringFragment().remove();
							markNeedSave();
						}

						@Override
						public void a(Throwable e) {
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
						}
					});
				}
			}
		} else if (getNoseFragment() != null) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				try {
					q<Bitmap> observable = getNoseFragment().process(CameraSettings.lastBitmap);
					if (observable != null) {
						observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
							@Override
							public void a_(Object newBitmap) {
								applyBitmap((Bitmap) newBitmap);
							}

							@Override
							public void a(io.reactivex.b.b_2 disposable) {
								if (progressBar != null) {
									progressBar.setVisibility(View.VISIBLE);
								}
							}

							public void applyBitmap(final Bitmap newBitmap) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								CameraSettings.lastBitmap = newBitmap;
								engineView.setImage(CameraSettings.lastBitmap);
								getNoseFragment().remove();
								markNeedSave();
								try {
									EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "nose");
								} catch (Exception ex) {
									Crashlytics.logException(ex);
								}
							}

							@Override
							public void a(Throwable e) {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
								e.printStackTrace();
								showToast(true, getString(R.string.not_saved_error));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getEyeFragment() != null) {
			if (isGuideShowing()) {
				onBackPressed();
			} else {
				q<Bitmap> observable = getEyeFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							// Same pattern as spring: free the old pixels first, then publish the
							// new bitmap to the settings and the view.
							if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
								CameraSettings.lastBitmap.recycle();
								CameraSettings.lastBitmap = null;
							}
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(CameraSettings.lastBitmap);
							getEyeFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "eye");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
						}

						@Override
						public void a(Throwable e) {
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
						}
					});
				}
			}
		} else if (getBreastFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				q<Bitmap> observable = getBreastFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							// Progress is hidden only after the image is swapped and the fragment
							// is removed; on error it is hidden after the toast.
							if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
								CameraSettings.lastBitmap.recycle();
								CameraSettings.lastBitmap = null;
							}
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getBreastFragment().remove();
							markNeedSave();
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
						}

						@Override
						public void a(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getBlurFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				q<Bitmap> observable = getBlurFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							// The old bitmap is overwritten but not recycled in this branch.
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getBlurFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "blemish");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void a(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getDarkCircleFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				q<Bitmap> observable = getDarkCircleFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getDarkCircleFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "darkcircle");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void a(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getSkintoneFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				q<Bitmap> observable = getSkintoneFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getSkintoneFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "skintone");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void a(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getSmileFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				q<Bitmap> observable = getSmileFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getSmileFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "smile");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void a(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getWaistFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				q<Bitmap> observable = getWaistFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getWaistFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "waist");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void a(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getPelvisFragment() != null) {
			if (isGuideShowing())
				onBackPressed();
			else {
				q<Bitmap> observable = getPelvisFragment().process(CameraSettings.lastBitmap);
				if (observable != null) {
					observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
						@Override
						public void a_(Object newBitmap) {
							applyBitmap((Bitmap) newBitmap);
						}

						@Override
						public void a(io.reactivex.b.b_2 disposable) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}

						public void applyBitmap(final Bitmap newBitmap) {
							CameraSettings.lastBitmap = newBitmap;
							engineView.setImage(newBitmap);
							getPelvisFragment().remove();
							markNeedSave();
							try {
								EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "pelvis");
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}

						@Override
						public void a(Throwable e) {
							e.printStackTrace();
							showToast(true, getString(R.string.not_saved_error));
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} else if (getTiltFragment() != null) {
			// Tilt, crop, rotate, mosaic and auto-beauty skip the guide check and apply straight
			// away.
			q<Bitmap> observable = getTiltFragment().process(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
					@Override
					public void a_(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void a(io.reactivex.b.b_2 disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(final Bitmap newBitmap) {
						if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
							CameraSettings.lastBitmap.recycle();
							CameraSettings.lastBitmap = null;
						}
						CameraSettings.lastBitmap = newBitmap;
						engineView.setImage(CameraSettings.lastBitmap);
						getTiltFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "tilt");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void a(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (getCropFragment() != null) {
			// Crop uses crop() instead of process(), but it follows the same apply flow.
			q<Bitmap> observable = getCropFragment().crop(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
					@Override
					public void a_(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void a(io.reactivex.b.b_2 disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(final Bitmap newBitmap) {
						if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
							CameraSettings.lastBitmap.recycle();
							CameraSettings.lastBitmap = null;
						}
						// The controller is updated before the global reference, so both point to
						// the cropped bitmap by the time refreshBitmapState runs.
						editController.setBitmap(newBitmap);
						CameraSettings.lastBitmap = newBitmap;
						engineView.setImage(CameraSettings.lastBitmap);
						getCropFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "crop");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						// The crop changes the bitmap size, so the state that depends on size is
						// refreshed once the new bitmap is in place.
						refreshBitmapState();
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void a(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (getRotateFragment() != null) {
			q<Bitmap> observable = getRotateFragment().process(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
					@Override
					public void a_(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void a(io.reactivex.b.b_2 disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(Bitmap newBitmap) {
						CameraSettings.lastBitmap = newBitmap;
						engineView.setImage(CameraSettings.lastBitmap);
						// The view rotation is reset to NORMAL after the rotated bitmap is set.
						engineView.setRotation(com.elvaren.android.engine.base.types.Rotation.NORMAL, false, false);
						getRotateFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "rotate");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void a(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (getMosaicFragment() != null) {
			q<Bitmap> observable = getMosaicFragment().process(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
					@Override
					public void a_(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void a(io.reactivex.b.b_2 disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(final Bitmap newBitmap) {
						CameraSettings.lastBitmap = newBitmap;
						engineView.setImage(CameraSettings.lastBitmap);
						getMosaicFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "mosaic");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void a(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (getAutoBeautyFragment() != null) {
			q<Bitmap> observable = getAutoBeautyFragment().process(CameraSettings.lastBitmap);
			if (observable != null) {
				observable.b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
					@Override
					public void a_(Object newBitmap) {
						applyBitmap((Bitmap) newBitmap);
					}

					@Override
					public void a(io.reactivex.b.b_2 disposable) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					public void applyBitmap(final Bitmap newBitmap) {
						CameraSettings.lastBitmap = newBitmap;
						// Auto-beauty also updates the edit controller, so later tools work on the
						// beautified bitmap.
						editController.setBitmap(CameraSettings.lastBitmap);
						engineView.setImage(newBitmap);
						getAutoBeautyFragment().remove();
						markNeedSave();
						try {
							EventTracker.getInstance(getContext()).logTypedEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "auto");
						} catch (Exception ex) {
							Crashlytics.logException(ex);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void a(Throwable e) {
						e.printStackTrace();
						showToast(true, getString(R.string.not_saved_error));
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (isStickerShowing()) {
			// With no stickers placed, the panel is only dismissed; nothing is rendered and the
			// save state does not change.
			if (stickerFragment.hasStickers()) {
				// Rendering needs the current shader's filter, so without a view or shader the
				// state falls back to NEED_SAVE and the method returns.
				if (engineView == null || engineView.getShader() == null) {
					setSaveState(SaveState.NEED_SAVE);
					return;
				} else {
					try {
						EventTracker.getInstance(getActivity()).logEvent("Sticker_Ok", "Sticker", "Click", "true");
					} catch (Exception e3) {
						Logger.error("sendFirebaseAnalytics error");
					}
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
					// The bitmap is rendered with the current filter, and the stickers are then
					// drawn over the result.
					editController.renderBitmap(CameraSettings.lastBitmap, new EditController.BitmapCallback() {
						@Override
						public void onBitmap(Bitmap bitmap) {
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							// A null or recycled render result leaves the image as it was and only
							// sets NEED_SAVE.
							if (bitmap != null && !bitmap.isRecycled()) {
								CameraSettings.lastBitmap = bitmap;
								editController.setBitmap(bitmap);
								// Stickers are drawn at screen size; only the area covering the image is copied onto it.
								int xOrigin = (engineView.getWidth() - engineView.getFinalWidth()) / 2;
								// The top offset comes from the same centring as the left offset.
								// For example, a view 1080 by 1500 showing an image at 900 by 1200
								// gives xOrigin 90, yOrigin 150 and yMax 1350.
								int yOrigin = (engineView.getHeight() - engineView.getFinalHeight()) / 2;
								int yMax = engineView.getFinalHeight() + yOrigin;
								Bitmap.Config conf = Bitmap.Config.ARGB_8888;
								// The sticker canvas is the screen minus the top and bottom bars,
								// so the sticker coordinates match the view area.
								Bitmap stickerBitmap = Bitmap.createBitmap(CameraSettings.screenSize.x, CameraSettings.screenSize.y - CameraSettings.topBarHeight - CameraSettings.bottomBarHeight, conf);
								Canvas canvas = new Canvas(stickerBitmap);
								stickerFragment.drawStickers(canvas);
								Canvas bitmapCanvas = new Canvas(CameraSettings.lastBitmap);
								Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
								// The source rectangle reduces to (xOrigin, yOrigin, width -
								// xOrigin, yMax). With the numbers above and a sticker bitmap 1080
								// wide, that is (90, 150, 990, 1350), which is scaled onto the
								// full rendered bitmap.
								bitmapCanvas.drawBitmap(
										stickerBitmap,
										new Rect(xOrigin, yOrigin, stickerBitmap.getWidth() - xOrigin, stickerBitmap.getHeight() - (stickerBitmap.getHeight() - yMax)),
										new Rect(0, 0, CameraSettings.lastBitmap.getWidth(), CameraSettings.lastBitmap.getHeight()),
										paint
								);
								if (CameraSettings.lastBitmap != null) {
									// A plain default shader is set because the filter has already
									// been baked into the pixels; keeping the old shader would
									// apply it twice.
									engineView.setShader(new ShaderWrapper(new DefaultShader()));
									engineView.setImage(CameraSettings.lastBitmap);
								}
								stickerFragment.dismiss();
								// The ripple listeners are only restored when the logo is enabled,
								// on both the render path and the no-sticker path.
								if (logoEnabled) {
									setRippleListeners(true);
								}
								markNeedSave();
							} else setSaveState(SaveState.NEED_SAVE);
						}
					}, engineView.getShader().getFilter());
				}
			} else {
				stickerFragment.dismiss();
				if (logoEnabled) {
					setRippleListeners(true);
				}
			}
		} else if (getFilterFragment() != null) {
			if (engineView != null && engineView.getShader() != null) {
				// The progress bar is shown here, but this branch does not hide it.
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				refreshEditImage();
				if (filterPanel != null) {
					filterPanel.setVisibility(View.GONE);
				}
				getFilterFragment().remove();
			} else {
				setSaveState(FragmentEditImage.SaveState.NEED_SAVE);
			}
		} else if (isLogoShowing()) {
			try {
				EventTracker.getInstance(getContext()).logTypedEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "watermark");
			} catch (Exception ex) {
				Crashlytics.logException(ex);
			}
			if (logoFragment != null) {
				if (logoView != null && logoView.getVisibility() == View.VISIBLE) {
					// The selected logo index is read only while the logo view is visible.
					this.logoIndex = logoFragment.getSelectedIndex();
					// The chosen logo is kept as the default for later only for camera shots with
					// the logo enabled; album edits never change the stored choice.
					if (logoIndex > -1 && !fromAlbum && logoEnabled) {
						CameraSettings.lastIndex = logoIndex;
						CameraSettings.isLogoEnabled = CameraSettings.lastIndex > -1;
					}
				}
				if (!fromAlbum && logoEnabled) {
					// Turning the logo off also clears both the stored and the local index to -1.
					CameraSettings.isLogoEnabled = !logoFragment.isDisabledOff();
					if (!CameraSettings.isLogoEnabled) {
						CameraSettings.lastIndex = -1;
						logoIndex = -1;
					}
				}
				// isCustomFlag is true exactly when a logo index other than -1 remains after the
				// updates above.
				isCustomFlag = logoIndex != -1;
			}
			applyLogoDrawable();
			if (logoFragment != null) {
				logoFragment.hideLogoPanel();
			}
			if (getActivity() != null) {
				FragmentAlbumDetail fragment = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
				if (fragment != null && fragment.getViewPager() != null) {
					// The album pager, engine view and logo panel are moved back to y 0 together
					// over 250 ms, undoing the shift made while the logo panel was open.
					fragment.getViewPager().animate().y(0.f).setDuration(250).start();
				}
			}
			if (engineView != null) {
				((View) engineView).animate().y(0).setDuration(250).start();
			}
			if (logoPanel != null) {
				logoPanel.animate().y(0).setDuration(250).start();
			}
			float xLogoAnim = 0;
			float yLogoAnim = 0;
			if (logoOffset != null) {
				// Half of the stored offset is used. For example, an offset of (40, 60) translates
				// the logo by 20 in x and by -20... by -30 in y, because the y value is negated.
				xLogoAnim = logoOffset.x / 2.f;
				yLogoAnim = logoOffset.y / 2.f;
			}

			if (logoView != null) {
				logoView.setTranslationX(xLogoAnim);
				logoView.setTranslationY(-yLogoAnim);
			}
			markNeedSave();
		} else if (getMaleAbsFragment() != null) {
			// These body tools call process directly, without a null check on the observable.
			getMaleAbsFragment().process(CameraSettings.lastBitmap).b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
				@Override
				public void a_(Object newBitmap) {
					applyBitmap((Bitmap) newBitmap);
				}

				@Override
				public void a(io.reactivex.b.b_2 disposable) {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				public void applyBitmap(Bitmap newBitmap) {
					// The old bitmap is not recycled when the tool returns the same object, so an
					// unchanged image stays usable.
					if (newBitmap != CameraSettings.lastBitmap && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
						CameraSettings.lastBitmap.recycle();
						CameraSettings.lastBitmap = null;
					}
					CameraSettings.lastBitmap = newBitmap;
					engineView.setImage(CameraSettings.lastBitmap);
					getMaleAbsFragment().remove();
					markNeedSave();
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					try {
						EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
					} catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}

				@Override
				public void a(Throwable e) {
					e.printStackTrace();
					showToast(true, getString(R.string.not_saved_error));
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		} else if (getFemaleAbsFragment() != null) {
			getFemaleAbsFragment().process(CameraSettings.lastBitmap).b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
				@Override
				public void a_(Object newBitmap) {
					applyBitmap((Bitmap) newBitmap);
				}

				@Override
				public void a(io.reactivex.b.b_2 disposable) {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				public void applyBitmap(Bitmap newBitmap) {
					if (newBitmap != CameraSettings.lastBitmap && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
						CameraSettings.lastBitmap.recycle();
						CameraSettings.lastBitmap = null;
					}
					CameraSettings.lastBitmap = newBitmap;
					engineView.setImage(CameraSettings.lastBitmap);
					getFemaleAbsFragment().remove();
					markNeedSave();
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					try {
						EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
					} catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}

				@Override
				public void a(Throwable e) {
					e.printStackTrace();
					showToast(true, getString(R.string.not_saved_error));
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		} else if (getChestAbsFragment() != null) {
			getChestAbsFragment().process(CameraSettings.lastBitmap).b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
				@Override
				public void a_(Object newBitmap) {
					applyBitmap((Bitmap) newBitmap);
				}

				@Override
				public void a(io.reactivex.b.b_2 disposable) {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				public void applyBitmap(Bitmap newBitmap) {
					if (newBitmap != CameraSettings.lastBitmap && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
						CameraSettings.lastBitmap.recycle();
						CameraSettings.lastBitmap = null;
					}
					CameraSettings.lastBitmap = newBitmap;
					engineView.setImage(CameraSettings.lastBitmap);
					getChestAbsFragment().remove();
					markNeedSave();
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					try {
						EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
					} catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}

				@Override
				public void a(Throwable e) {
					e.printStackTrace();
					showToast(true, getString(R.string.not_saved_error));
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		} else if (getFemaleBreastFragment() != null) {
			getFemaleBreastFragment().process(CameraSettings.lastBitmap).b(io.reactivex.g.a_2.a()).a(io.reactivex.a.b.a_2.a()).a(new s() {
				@Override
				public void a_(Object newBitmap) {
					applyBitmap((Bitmap) newBitmap);
				}

				@Override
				public void a(io.reactivex.b.b_2 disposable) {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				public void applyBitmap(Bitmap newBitmap) {
					if (newBitmap != CameraSettings.lastBitmap && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
						CameraSettings.lastBitmap.recycle();
						CameraSettings.lastBitmap = null;
					}
					CameraSettings.lastBitmap = newBitmap;
					engineView.setImage(CameraSettings.lastBitmap);
					getFemaleBreastFragment().remove();
					markNeedSave();
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					try {
						EventTracker.getInstance(getContext()).logTypedEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
					} catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}

				@Override
				public void a(Throwable e) {
					e.printStackTrace();
					showToast(true, getString(R.string.not_saved_error));
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		} else {
			// No tool or panel matched, so finishing means leaving edit mode and telling the
			// activity that editing is done.
			exitEditMode();
			if (getActivity() != null)
				((JPActivity) getActivity()).finishEditing();
		}
	}
}
