/*
 * Runs stubs/server/Server.java as a separate java process on a free local port. Its temporary
 * root holds a dict folder seeded with the app's shipped dictionaries, a data path and a
 * properties file naming the one accepted account. The constructor returns only once the port
 * accepts connections, then stores the URL in pref_server_url so the app talks to this process.
 * Tests add server dictionaries with putDictionary and read what the server stored with
 * storedUserDictionary; close destroys the process.
 */
package com.elsavan.android.hime;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The server stand-in of stubs/server, run for a test as the README starts it, on a free port of
 * this machine with its own dictionary folder and data; the app's server setting points at it.
 */
final class ServerStandIn implements AutoCloseable {
    static final String ACCOUNT = "tester";
    static final String PASSWORD = "hangul123";

    /**
     * The folder the server lists dictionaries from; tests add and delete files here.
     */
    final Path dictDir;
    final Path dataDir;
    final String url;
    private final Process process;

    ServerStandIn(Context context) throws Exception {
        Path root = Files.createTempDirectory("server");
        dictDir = Files.createDirectories(root.resolve("dict"));
        dataDir = root.resolve("data");
        // Every shipped dictionary is copied, so at first the server offers the same files the app
        // ships.
        try (java.util.stream.Stream<Path> shipped = Files.list(Paths.get("src/main/assets/dict"))) {
            for (Path dic : (Iterable<Path>) shipped::iterator) {
                Files.copy(dic, dictDir.resolve(dic.getFileName()));
            }
        }
        Path settings = root.resolve("server.properties");
        // The account written here is the only one the tests log in with; any other id or password
        // is refused.
        Files.write(settings, ("dict.dir=dict\ndata.dir=data\nbrand.korean=Standard\nbrand.english=Standard\n"
                + "account.id=" + ACCOUNT + "\naccount.password=" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding to port 0 and closing at once yields a free port number to hand to the server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the source file with this JVM's own java launcher. Output and errors both go to
        // server.log for the failure message below.
        process = new ProcessBuilder(java, "stubs/server/Server.java", settings.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(root.resolve("server.log").toFile()).start();
        // Connects every 100 ms for up to sixty seconds; the first accepted connection means the
        // server is listening. If the process dies or time runs out, the exception carries the
        // log.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IllegalStateException("server stand-in did not start: "
                            + new String(Files.readAllBytes(root.resolve("server.log")), StandardCharsets.UTF_8));
                }
                Thread.sleep(100);
            }
        }
        url = "http://localhost:" + port + "/";
        // commit writes synchronously, so the URL is stored before any screen or service reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_server_url", url).commit();
    }

    /** A dictionary file on the server: the shipped one's entries under another header. */
    void putDictionary(String fileName, String guid, String title, int version) throws IOException {
        // Keeps the shipped entries from "# key:" on and drops the old header. Before them it
        // writes guid, name and title (both the title), version, locale zho and input hangul.
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/assets/dict/zh_cn_jg_hangul-m.dic")),
                StandardCharsets.UTF_8);
        String body = shipped.substring(shipped.indexOf("# key:"));
        Files.write(dictDir.resolve(fileName), ("# guid: " + guid + "\n# name: " + title + "\n# title: " + title
                + "\n# version: " + version + "\n# locale: zho\n# input: hangul\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    /** The user dictionary the server keeps for an account and a dictionary. */
    String storedUserDictionary(String guid) throws IOException {
        // The path is data/userdict/<account>/<guid>.udic, and it reads as "" until a sync has
        // stored something.
        File file = dataDir.resolve("userdict").resolve(ACCOUNT).resolve(guid + ".udic").toFile();
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Override
    public void close() {
        // Only the process is destroyed; the temporary folder stays on disk.
        process.destroy();
    }
}
