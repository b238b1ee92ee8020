package standin.host;

import android.content.res.AssetFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android-gif-drawable's native library (host part: a Robolectric shadow).
 *
 * android-gif-drawable decodes GIFs in a native library (libpl_droidsonroids_gif.so) that
 * does not exist on the JVM. This shadow skips loading it and makes every GifInfoHandle
 * constructor fail with an IOException, which GifImageView/GifViewUtils already catch: the
 * view then falls back to plain ImageView behaviour (Robolectric decodes the GIF as a bitmap).
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private static IOException unavailable() {
        return new IOException("native GIF decoding is not available under Robolectric");
    }

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException { throw unavailable(); }

    @Implementation
    protected void __constructor__(byte[] bytes) throws IOException { throw unavailable(); }

    @Implementation
    protected void __constructor__(ByteBuffer buffer) throws IOException { throw unavailable(); }

    @Implementation
    protected void __constructor__(String path) throws IOException { throw unavailable(); }

    @Implementation
    protected void __constructor__(InputStream stream) throws IOException { throw unavailable(); }

    @Implementation
    protected void __constructor__(AssetFileDescriptor afd) throws IOException { throw unavailable(); }
}
