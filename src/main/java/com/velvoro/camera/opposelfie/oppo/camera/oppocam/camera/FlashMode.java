/*
 * Flash settings the camera can be set to, each giving the lowercase string its getValue returns:
 * off, auto or torch.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

public enum FlashMode {
    OFF {
        @Override
        public String getValue() {
            return "off";
        }
    }, AUTO {
        @Override
        public String getValue() {
            return "auto";
        }
    }, TORCH {
        @Override
        public String getValue() {
            return "torch";
        }
    };

    abstract public String getValue();

}
