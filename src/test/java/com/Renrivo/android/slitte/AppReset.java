package com.Renrivo.android.slitte;

import com.renrivo.utilities.helper.SingletonHolder;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * After a test, the app's static state goes as a new process would lose it: each singleton (a static field of its
 * own class, and the active login session), the tapps' URL parameters and callbacks (SlitteApp), and the event buses
 * with their subscribers. Robolectric keeps the
 * classes of one sandbox across tests, so without this the next test's app would meet the last test's objects.
 * Use it as {@code @Rule public final AppReset reset = new AppReset();} in tests that start the app.
 */
public class AppReset extends ExternalResource {

    /**
     * Filled on the first call to fields() and reused after that, so the class files are walked
     * and loaded only once.
     */
    private static List<Field> s_fields;

    @Override
    public void after() { // also a test's own end of the app's process
        // The app is closed before its static fields are cleared below.
        AppHost.closeAll();
        try {
            for (Field f : fields()) {
                // The field keeps its holder object. Only the holder's instance is cleared, so the
                // next access builds a new instance.
                if (SingletonHolder.class.isAssignableFrom(f.getType())) {
                    // a Kotlin companion holding its class's single instance
                    Field instance = SingletonHolder.class.getDeclaredField("instance");
                    instance.setAccessible(true);
                    instance.set(f.get(null), null);
                } else {
                    // A Bus field gets a fresh bus named after the field, which drops every
                    // subscriber. Any other field goes back to null.
                    f.set(null, f.getType() == Bus.class ? new Bus(ThreadEnforcer.ANY, f.getName()) : null);
                }
            }
            // FileProvider keeps the roots it resolved per authority: the files folder of the test that resolved them
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException | java.io.IOException e) {
            // after() declares no checked exceptions, so reflection and file errors surface as an
            // unchecked failure of the test.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized, so the cache is filled only once even if two callers arrive together.
     */
    private static synchronized List<Field> fields() throws java.io.IOException, ClassNotFoundException {
        if (s_fields != null) {
            return s_fields;
        }
        List<Field> fields = new ArrayList<>();
        // This path is relative to the working directory. Tests must run from the module folder,
        // or Files.walk fails with an IOException.
        Path classes = new File("target/classes").toPath();
        ClassLoader loader = AppReset.class.getClassLoader();
        // Both package spellings are in use, and each is walked separately.
        for (String root : new String[]{"com/Renrivo", "com/renrivo"}) {
            try (Stream<Path> files = Files.walk(classes.resolve(root))) {
                for (Path p : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".class"))::iterator) {
                    // For example, target/classes/com/Renrivo/android/slitte/SlitteApp.class gives
                    // com.Renrivo.android.slitte.SlitteApp. A nested Foo$Bar.class gives Foo$Bar,
                    // the binary name that forName accepts.
                    String name = classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    // Loaded without initialization, so the scan runs no static initializers.
                    // Using this class's loader picks up the copies the test itself uses.
                    Class<?> c = Class.forName(name, false, loader);
                    for (Field f : c.getDeclaredFields()) {
                        int m = f.getModifiers();
                        // Final fields can't be set, so they are left out. A field is kept if it
                        // is typed as its own class, is the session field, starts with m_urlTapps,
                        // or is a Bus.
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (f.getType() == c
                                || f.getName().equals("m_activeSession") || f.getName().startsWith("m_urlTapps") || f.getType() == Bus.class)) {
                            f.setAccessible(true);
                            fields.add(f);
                        }
                    }
                }
            }
        }
        // Stored only after the whole walk succeeds, so a failed walk is retried on the next call.
        s_fields = fields;
        return fields;
    }
}
