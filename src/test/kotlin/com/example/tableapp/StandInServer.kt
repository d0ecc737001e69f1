/*
 * The first read of pageUrl launches ShopServer.java in a separate JVM and builds the page address
 * from the port it reports.
 */
package com.example.tableapp

/** Starts the shop server's stand-in, stubs/ShopServer.java, once per test run on a free loopback port. */
object StandInServer {
    val pageUrl: String by lazy {
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(java, "stubs/ShopServer.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the process prints its first line, with stderr merged in, and takes the
        // text after the last space as the port.
        val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ')
        "http://127.0.0.1:$port/shop_order/table_order.php"
    }
}
