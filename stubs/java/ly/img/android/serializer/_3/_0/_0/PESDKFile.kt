// Stand-in for the editor SDK's PESDKFile (the SDK is not served): the root of an editor settings
// file; no settings file format is held here, so it has no entries.
package ly.img.android.serializer._3._0._0

class PESDKFile
