// Stand-in for the editor SDK's ImgLyTabContent (the SDK is not served): a page of a tab content
// holder, with the title its tab shows.
package ly.img.android.pesdk.ui.widgets

interface ImgLyTabContent {
    val titleData: TitleDataSource

    class TitleDataSource(title: String)
}
