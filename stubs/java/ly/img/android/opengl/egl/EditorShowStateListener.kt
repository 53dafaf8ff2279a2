// Stand-in for the editor SDK's EditorShowStateListener (the SDK is not served): told when the
// editor's preview pauses and resumes.
package ly.img.android.opengl.egl

interface EditorShowStateListener {
    fun onPauseEvent()
    fun onResumeEvent()
}
