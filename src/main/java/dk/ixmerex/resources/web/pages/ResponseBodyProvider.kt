package dk.ixmerex.resources.web.pages

/** The page the local OAuth callback server answers the browser with once sign-in has come back. */
class ResponseBodyProvider private constructor(private val body: String) {

    fun provideBody(): String = body

    companion object {
        fun html(): ResponseBodyProvider = ResponseBodyProvider(
            """
            <!DOCTYPE html>
            <html lang="en">
            <head><meta charset="utf-8"><title>FolderSync Desktop</title></head>
            <body style="font-family: sans-serif; text-align: center; margin-top: 4em;">
            <h2>Sign-in received</h2>
            <p>You can close this window and return to the app.</p>
            </body>
            </html>
            """.trimIndent(),
        )
    }
}
