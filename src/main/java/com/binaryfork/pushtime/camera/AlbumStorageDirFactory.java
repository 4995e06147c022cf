/*
 * Base type whose subclasses return the File directory for a named album.
 */
package com.binaryfork.pushtime.camera;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
