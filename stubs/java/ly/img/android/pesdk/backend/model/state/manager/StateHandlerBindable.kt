// Stand-in for the editor SDK's StateHandlerBindable (the SDK is not served): an object bound to
// an editor session.
package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerBindable {
    var stateHandler: StateHandler
}
