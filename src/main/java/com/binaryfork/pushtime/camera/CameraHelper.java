package com.binaryfork.pushtime.camera;

/**
 * Declared by PushActivityCreate, which does its camera work itself; nothing calls into this yet.
 */
public class CameraHelper {
}
