// Stand-in for the editor SDK's CodecEncoder (the SDK is not served): one encoder feeding the
// muxer.
package ly.img.android.pesdk.backend.encoder.video

abstract class CodecEncoder
