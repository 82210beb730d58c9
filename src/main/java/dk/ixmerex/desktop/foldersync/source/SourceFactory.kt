package dk.ixmerex.desktop.foldersync.source

import c.b_2
import c.g_2
import c.j.f
import c.j_2
import c.m.d
import c.s

/**
 * Both factories are registered under s; default destinations are added only when
 * includeDefaultDestinations is true.
 */
fun create(root: j_2, includeDefaultDestinations: Boolean): g_2 {
    val builder = g_2
        .a(root)

    val sourcesBuilder = b_2
        .a()
        .apply {
            a(c.i.b.a.a(), s::class)
            a(LocalPathSource.Factory(), s::class)
        }

    val built = f.a(builder.a(sourcesBuilder.c()), true)
        .apply {
            if (includeDefaultDestinations) {
                a(d())
            }
        }

    return built.b()
}
