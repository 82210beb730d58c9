/*
 * Collects every StringResource exposed by three generated holders through reflection and checks
 * that each resolves to non-blank text. First it checks that one known key gives "Home".
 */
package dk.ixmerex.foldersync.lib.localization

import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.desc.Resource
import dev.icerock.moko.resources.desc.StringDesc
import dk.ixmerex.common.resources.shared.strings.Strings
import dk.ixmerex.shared.generated.resources.Res
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StringResourcesTest {

    @Test
    fun everyResourceHasATextInTheBundle() {
        assertEquals("Home", StringDesc.Resource(MR.strings.home).localized())
        // The zero-parameter methods returning StringResource are the holders' property getters;
        // invoking them on the holder yields each resource.
        val all = listOf(MR.strings, Res.string, Strings).flatMap { holder ->
            holder.javaClass.declaredMethods
                .filter { it.returnType == StringResource::class.java && it.parameterCount == 0 }
                .map { it.invoke(holder) as StringResource }
        }
        // A lower bound of 11 makes the test fail if reflection finds too few resources. In the
        // next line, the key is the failure message, so a blank text names its resource.
        assertTrue(all.size >= 11)
        all.forEach { assertTrue(it.key, StringDesc.Resource(it).localized().isNotBlank()) }
    }
}
