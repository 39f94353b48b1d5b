package net.mivorio.dev260045.app790958;

import android.os.Environment;

public class StorageState {
    /**
     * True when external storage, where the audio cache folder lives, is mounted read-write.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
