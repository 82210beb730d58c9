package dk.ixmerex.android.providers.file

import java.io.File

/** The [FileProvider] on a folder of this machine, created when first needed. */
class FileProviderImpl(override val tempDir: File) : FileProvider {
    override fun createTempFile(prefix: String, suffix: String?): File {
        tempDir.mkdirs()
        return File.createTempFile(prefix.padEnd(3, '_'), suffix, tempDir)
    }

    override fun cleanUpTemp() {
        tempDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
