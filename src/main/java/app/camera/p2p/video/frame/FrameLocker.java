/*
 * Records which pool frames this owner has taken. As a result, unlockFrame returns only its own
 * frames, and clear hands all of them back to BufferAllocator.
 */
package app.camera.p2p.video.frame;

import app.camera.p2p.BufferAllocator;
import app.camera.p2p.LockedFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Locks frames out of the BufferAllocator pool; lockFrame returns null when the pool is empty.
 */
public class FrameLocker {
    private final List<LockedFrame> locked = new ArrayList<>();

    public FrameLocker(int id) {
    }

    public synchronized LockedFrame lockFrame() {
        LockedFrame f = BufferAllocator.take();
        if (f != null) {
            locked.add(f);
        }
        return f;
    }

    public synchronized void unlockFrame(LockedFrame f) {
        // A frame not in locked, because it was already unlocked or never taken here, is ignored,
        // so a double unlock never puts a frame into the pool twice.
        if (f != null && locked.remove(f)) {
            f.state = 0;
            BufferAllocator.give(f);
        }
    }

    public synchronized void clear() {
        // Iterates over a copy because unlockFrame removes each frame from locked.
        for (LockedFrame f : new ArrayList<>(locked)) {
            unlockFrame(f);
        }
    }
}
