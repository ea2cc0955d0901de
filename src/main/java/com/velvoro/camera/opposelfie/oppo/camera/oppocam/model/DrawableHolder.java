package com.velvoro.camera.opposelfie.oppo.camera.oppocam.model;

import android.graphics.drawable.Drawable;

/**
 * Plain holder pairing a label with an icon; both start null until set.
 */
public class DrawableHolder {

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	/**
	 * Drops the reference to the drawable so the holder no longer keeps it alive; calling it on an
	 * already null icon does nothing.
	 */
	public void clearIcon() {
		if (this.icon != null) {
			icon = null;
		}
	}

	/**
	 * Package of the app this entry stands for (for example a share target); "..." lets the
	 * system choose.
	 */
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	private Drawable icon;
	private String label;
	private String packageName;
}
