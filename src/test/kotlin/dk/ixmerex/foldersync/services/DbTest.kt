package dk.ixmerex.foldersync.services

import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteAccountsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteFolderPairsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncLogsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncRulesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncedFilesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.v2.OrmLiteFolderPairsRepoV2
import dk.ixmerex.storage.db.desktop.DatabaseHelperImpl
import java.lang.reflect.Proxy
import kotlin.io.path.createTempDirectory
import org.junit.After

/** A test with a database in a temp folder and the account and folder pair repositories on it. */
abstract class DbTest {
    val dir = createTempDirectory("test").toFile()
    val db = DatabaseHelperImpl(dir, "database", "test.db").apply { initDb() }
    val dao = db.getDaoService()
    val logs = OrmLiteSyncLogsRepo(dao)
    val rules = OrmLiteSyncRulesRepo(dao)
    val state = OrmLiteSyncedFilesRepo(dao)
    val pairs = OrmLiteFolderPairsRepo(dao, rules, logs, state)
    val pairsV2 = OrmLiteFolderPairsRepoV2(dao)
    val accounts = OrmLiteAccountsRepo(dao, pairs, pairsV2, "Local filesystem")

    @After
    fun closeDb() {
        db.close()
        dir.deleteRecursively()
    }
}

/** A [T] whose calls [answer] gets by name and arguments; a null answer of a Boolean, Int or String is false, 0, "". */
inline fun <reified T : Any> stub(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
        answer(m.name, args ?: emptyArray()) ?: mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0, String::class.java to "")[m.returnType]
    } as T
