/*
 * Host part: a Robolectric shadow of SoundPool that reports each resource load as done, as a
 * device's SoundPool does once it has decoded the sound, and tells whether the pool was released.
 */
package quavedor.printer.standin;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class LoadingSoundPoolShadow extends ShadowSoundPool {
    private boolean released;

    @Implementation
    protected int load(Context context, int resId, int priority) {
        int id = super.load(context, resId, priority);
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
        return id;
    }

    @Implementation
    protected void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
