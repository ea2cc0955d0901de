package com.velvoro.camera.opposelfie.oppo.camera.oppocam.model;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Public fields are read and written directly; selectedIndex starts at -1 and score at 0.0 before
 * any result is stored. As a collage layout (from collages.json), regions holds the cells as
 * fractions of the picture, targetRatio the picture's width over height factor, and type and
 * subtype the layout's group and variant.
 */
public class FaceDetectResult {

	public int type;
	public int subtype;
	public float targetRatio;

	public int index;
	public ArrayList<RectF> regions;
	public int count;
	public float score = 0.0F;
	public int selectedIndex = -1;

}
