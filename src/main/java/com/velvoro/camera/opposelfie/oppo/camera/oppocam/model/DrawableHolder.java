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

	private Drawable icon;
	private String label;
}
