// STAND-IN launcher: starts every stand-in server of stubs/servers on 127.0.0.1 for a local run
// of the program, and prints the system properties that point the program at them.
package stubs.servers

import dk.ixmerex.foldersync.configuration.ServiceProperties
import java.io.File

/**
 * Starts the stand-ins on fixed loopback ports, `[licencePort] [reportPort] [cloudPort] [cloudFolder]`
 * (defaults 47801, 47802, 47803 and `foldersync-cloud-standin` in the temp folder), then runs until stopped.
 */
fun main(args: Array<String>) {
    val licencePort = args.getOrNull(0)?.toInt() ?: 47801
    val reportPort = args.getOrNull(1)?.toInt() ?: 47802
    val cloudPort = args.getOrNull(2)?.toInt() ?: 47803
    val cloudFolder = File(args.getOrNull(3) ?: File(System.getProperty("java.io.tmpdir"), "foldersync-cloud-standin").path)
    startLicenceStandIn(licencePort)
    startReportReceiver(reportPort)
    startCloudStandIn(cloudPort, cloudFolder)
    val cloud = "http://127.0.0.1:$cloudPort"
    println(
        listOf(
            "-D${ServiceProperties.LICENSING_URL}=http://127.0.0.1:$licencePort",
            "-D${ServiceProperties.ANALYTICS_URL}=http://127.0.0.1:$reportPort",
            "-D${ServiceProperties.ERROR_REPORTS_DSN}=http://standin@127.0.0.1:$reportPort/1",
            "-Dfoldersync.dropbox.apiUrl=$cloud",
            "-Dfoldersync.dropbox.contentUrl=$cloud",
            "-Dfoldersync.dropbox.authUrl=$cloud",
        ).joinToString(" "),
    )
    Thread.currentThread().join()
}
