/*
 * Maps a fixed set of names, compared case-insensitively, to integer codes. A null or unmatched
 * name gives -1. The feature names use 101 to 116, with 112 unassigned, and two further names use
 * 200 and 201. The checks are not in code order; for example, 201 is tested between 111 and 113.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

public class ItemCodeMapper {
    /**
     * The whole string must match. For example, "item_feature_leg" gives 103, while
     * "ITEM_FEATURE_LEG2" gives -1.
     */
    public static int getItemCode(String adTargetName) {
        int itemCode = -1;
        // Returning early keeps equalsIgnoreCase from being called on a null receiver, which would
        // throw a NullPointerException.
        if(adTargetName == null) return itemCode;

        if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_FACELIFT")) {
            itemCode = 101;
        } else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_BLEMISHES")) {
            itemCode = 102;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_LEG")) {
            itemCode = 103;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_FABS")) {
            itemCode = 104;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_MABS")) {
            itemCode = 105;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_WAIST")) {
            itemCode = 106;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_SOFTENING")) {
            itemCode = 107;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_LIQUIFY")) {
            itemCode = 108;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_PELVIS")) {
            itemCode = 109;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_NOSE")) {
            itemCode = 110;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_WHITENING")) {
            itemCode = 111;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FILTER_NEWYORK")) {
            itemCode = 201;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_BREAST")) {
            itemCode = 113;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_PECS")) {
            itemCode = 114;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_TANNING")) {
            itemCode = 115;
        }else if (adTargetName.equalsIgnoreCase("ITEM_EDIT_FILTER")) {
            itemCode = 200;
        }else if (adTargetName.equalsIgnoreCase("ITEM_FEATURE_WHITE_TANNING")) {
            itemCode = 116;
        }
        return itemCode;
    }
}
