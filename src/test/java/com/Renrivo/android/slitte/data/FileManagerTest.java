/*
 * Checks FileManager's path helpers against the Robolectric app's storage: saving, renaming,
 * listing, reading and deleting a web view resource, and where a tapp's cover is placed.
 */
package com.Renrivo.android.slitte.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedWebviewResourceIsReadWhereTheWebViewLooksForIt() throws Exception {
        // ResourceService saves "<id>_temp" through getImagePath, renames it in <app path>/resources/webview;
        // ChaynsWebViewClient reads <app path>/resources/webview/<id>
        String folder = FileManager.getAppPath(m_context) + "/resources/webview";
        // getImagePath puts a WebviewResource under resources/webview of the app path, the folder
        // the rename below works in.
        String temp = FileManager.getImagePath(m_context, FileManager.eImageTypes.WebviewResource, "7_temp");
        assertTrue(FileManager.saveResource(temp, new ByteArrayInputStream("body{}".getBytes(StandardCharsets.UTF_8))));
        assertTrue(FileManager.renameFile(folder + "/7_temp", folder + "/7"));

        // After the rename only "7" is listed; the temp name is gone.
        assertEquals(Collections.singletonList("7"), FileManager.getFileNames(folder));
        try (InputStream in = FileManager.getInputStream(FileManager.getAppPath(m_context) + "/resources/webview/7")) {
            assertEquals("body{}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Deleting resources also removes the webview folder inside it and the file in that
        // folder.
        assertTrue(FileManager.deleteDirectory(FileManager.getAppPath(m_context) + "/resources"));
        assertFalse(FileManager.existsFile(folder + "/7"));
    }

    @Test
    public void aTappsCoverLivesInTheTappsFolder() {
        // With tapp id 12 the cover path ends in /12/background_image.png, so it differs from the
        // global background image with the same name.
        String cover = FileManager.getImagePath(m_context, FileManager.eImageTypes.TappCover, "background_image.png", "12");
        String global = FileManager.getImagePath(m_context, FileManager.eImageTypes.BackgroundImage, "background_image.png");
        assertTrue(cover.endsWith("/12/background_image.png"));
        assertFalse(cover.equals(global));
        // Nothing was saved at that path, so there is nothing to delete and the result is false.
        assertFalse(FileManager.deleteFile(cover));
    }
}
