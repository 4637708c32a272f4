/*
 * Stand-in for the phone's hardware H.264 encoder, a device, for runs under Robolectric.
 * Robolectric's MediaCodec shadow keeps working as it is; what a hardware encoder fed through its
 * input surface adds, and Robolectric lacks, is the end of the stream: once the input is signalled
 * to end, the encoder gives out an empty buffer flagged END_OF_STREAM.
 */
package device;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowHardwareEncoder extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected void signalEndOfInputStream() {
        int index = codec.dequeueInputBuffer(-1);
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
