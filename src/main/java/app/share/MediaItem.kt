/*
 * Holds the id, optional name and URI string of a shared media entry.
 */
package app.share

class MediaItem {
    private var id: String
    private var name: String?
    private var uri:String
    /**
     * The path argument is stored as uri, and no setter changes any field after construction.
     */
    constructor(id:String, name:String?, path:String){
        this.id = id
        this.name = name
        this.uri = path
    }
    fun getName():String?{
        return this.name
    }
    fun getId():String {
        return this.id
    }
    fun getUri():String{
        return this.uri
    }
}
