package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's data: the JSON files of stubs/server/data, read once, and what the services store.
 * A service reads its file with {@link #data(String)} and keeps what is posted with {@link #put}.
 */
public final class Store {

    private final Path m_dir;
    private final Map<String, JsonElement> m_values = new ConcurrentHashMap<>();

    Store(String dir) {
        m_dir = Paths.get(dir);
    }

    /** The parsed content of data/{@code name}.json (a fresh copy on each call). */
    public JsonElement data(String name) {
        try {
            return JsonParser.parseString(Files.readString(m_dir.resolve(name + ".json"), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes of the file data/{@code path}, or null if there is none. */
    public byte[] file(String path) {
        try {
            return Files.readAllBytes(m_dir.resolve(path));
        } catch (IOException e) {
            return null;
        }
    }

    public JsonElement get(String key) {
        return m_values.get(key);
    }

    public void put(String key, JsonElement value) {
        m_values.put(key, value);
    }

    public void remove(String key) {
        m_values.remove(key);
    }
}
