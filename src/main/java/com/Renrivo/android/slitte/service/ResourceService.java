/*
 * Keeps a local copy of the WebView resources in step with the server's list. State is stored as
 * JSON in "PREF_WEBVIEW_RESOURCES" and holds a timestamp, a maximum size and the resource entries.
 * An intent from Builder either wipes everything or asks the API client for resources changed
 * since the stored timestamp. Each listed resource is checked with HEAD, downloaded with GET to
 * "<id>_temp", and renamed over "<id>" only on success; otherwise the old entry is kept. Files not
 * named by the resulting list are deleted, the new state is saved, and OnWebviewResourcesChanged
 * is posted so listeners reload.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Intent;

import com.Renrivo.android.chayns.api.models.Resource;
import com.Renrivo.android.chayns.api.models.Ressources;
import com.Renrivo.android.chayns.api.models.response.ResourcesResponse;
import com.Renrivo.android.chayns.api.network.ChaynsAPIClient;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.WebviewResource;
import com.Renrivo.android.slitte.data.model.WebviewResources;
import com.Renrivo.android.slitte.events.OnWebviewResourcesChanged;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Service um die WebView Resourcen zu aktualisieren
 */
public class ResourceService extends IntentService {

    public static String INTENT_EXTRA_REMOVE_RESOURCES = "INTENT_EXTRA_REMOVE_RESOURCES";

    private ChaynsAPIClient m_apiClient;

    /**
     * The client is configured once, when the service object is created. The debug test-service
     * preference is passed negated, and the web token is read here, so later changes are not seen
     * by this instance. The source string keeps its leading space.
     */
    public ResourceService() {
        super(ResourceService.class.getSimpleName());

        String source;
        if(SlitteApp.isChaynsApp()) {
            source = " mychayns";
        } else {
            source = " chayns";
        }

        m_apiClient = new ChaynsAPIClient(SlitteApp.getAppContext(), !(boolean)Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false), true,
                null, null, LoginManager.getInstance().getWebToken(), source);
    }

    /**
     * Build Class um den Intent zu starten
     */
    public static class Builder {
        /**
         * The extra is added only for true. onHandleIntent checks only whether it exists, never
         * its value.
         */
        public static Intent build(boolean _removeResources) {
            Intent intent = new Intent(SlitteApp.getAppContext(), ResourceService.class);

            if(_removeResources) {
                intent.putExtra(INTENT_EXTRA_REMOVE_RESOURCES, true);
            }

            return intent;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent falls through to loading.
        if(intent != null && intent.hasExtra(INTENT_EXTRA_REMOVE_RESOURCES)) {
            deleteResources();
        } else {
            loadResources();
        }
    }


    /**
     * Removes the whole resource directory and the stored state. It then posts the change event so
     * consumers stop using the deleted files.
     */
    private synchronized void deleteResources() {
        FileManager.deleteDirectory(FileManager.getAppPath(SlitteApp.getAppContext()) + "/resources/webview");

        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_RESOURCES", null);
        EventBus.getInstance().post(new OnWebviewResourcesChanged());
    }


    /**
     * Lade fehlende Ressourcen herunter und lösche veraltete Ressourcen
     */
    private synchronized void loadResources() {
        // Aktuelle Ressourcen
        String json = (String) Preferences.getPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_RESOURCES", null);
        Gson gson = new Gson();
        WebviewResources webviewResources = null;
        ArrayList<WebviewResource> resources = null;
        if(json != null) {
            webviewResources = gson.fromJson(json, WebviewResources.class);
            if(webviewResources != null) {
                resources = webviewResources.getResources();
            }
        }

        // With no stored state, timestamp 0 is sent to the API.
        int timestamp = 0;
        if(webviewResources != null) {
            timestamp = webviewResources.getTimestamp();
        }

        ResourcesResponse resourcesResponse = m_apiClient.getResources(timestamp);
        // On a null or unsuccessful response nothing changes: no files are touched and no event is
        // posted.
        if(resourcesResponse != null && resourcesResponse.isSuccess()) {
            // Pfad zum ablegen der WebView Ressourcen
            String path = FileManager.getAppPath(SlitteApp.getAppContext()) + "/resources/webview";

            // Speichere alle noch aktuellen Ressourcen und lösche die nicht mehr aktuellen vom FileSystem
            // Ignoriere die Antwort wenn keine Ressourcen übermittelt wurden
            boolean ignoreResponse = false;
            ArrayList<WebviewResource> resourcesResult = new ArrayList<>();

            // Maximale Größe einer Ressource (0 ist unendlich)
            long maxResourceSize = 0;
            // 0 means no size limit. The value is stored with the new state.
            if(resourcesResponse.getData() != null) {
                maxResourceSize = resourcesResponse.getData().getMaxResourceSize();
            }

            // Alle WebView Ressourcen löschen
            if(resourcesResponse.getData() != null && (resourcesResponse.getData().isForceDelete()
                    || ((Ressources) resourcesResponse.getData()).getResources() == null || ((Ressources) resourcesResponse.getData()).getResources().size() == 0)) {
                FileManager.deleteDirectory(path);
            }

            // Lade die neuen Ressourcen herunter
            if(resourcesResponse.getData() != null && ((Ressources) resourcesResponse.getData()).getResources() != null && ((Ressources) resourcesResponse.getData()).getResources().size() > 0) {
                for(Resource resource : ((Ressources) resourcesResponse.getData()).getResources()) {
                    if(resource == null) {
                        continue;
                    }

                    WebviewResource webviewResource = new WebviewResource(resource);
                    // Ressource herunterladen
                    boolean result = loadResource(webviewResource, resourcesResponse.getData().getMaxResourceSize());

                    // The old entry is matched by id. Its file is deleted only when the new
                    // download succeeded, just before the temp file is renamed into its place.
                    WebviewResource oldResource = null;
                    if(resources != null) {
                        // Alte Ressourcen Datei löschen
                        for(WebviewResource oldWebviewResource : resources) {
                            if(oldWebviewResource != null && oldWebviewResource.getId() == resource.getId()) {
                                oldResource = oldWebviewResource;
                                if(result) {
                                    FileManager.deleteFile(path + "/" + resource.getId());
                                }
                            }
                        }
                    }

                    if(result) {
                        // Temp Datei in den endgültigen Dateinamen umbenennen
                        FileManager.renameFile(path + "/" + resource.getId() + "_temp", path + "/" + resource.getId());
                    }
                    // A successful download stores the new entry; a failed one keeps the old
                    // entry, if any. For example, failed id 5 with an old entry 5 keeps the old
                    // metadata, while failed new id 9 is still listed with the new metadata.
                    resourcesResult.add(result || oldResource == null ? webviewResource : oldResource);
                }
            } else {
                // For an empty list the preference is cleared, and ignoreResponse stops it being
                // rewritten below. The change event is still posted.
                Preferences.setPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_RESOURCES", null);
                ignoreResponse = true;
            }

            // Lösche nicht mehr benötigte Ressourcen
            ArrayList<String> files = FileManager.getFileNames(path);
            if(files != null) {
                for(String file : files) {
                    // Ressource nicht mehr vorhanden
                    boolean delete = true;

                    for(WebviewResource webviewResource : resourcesResult) {
                        if(file.equalsIgnoreCase(webviewResource.getId() + "")) {
                            delete = false;
                        }
                    }

                    if(delete) {
                        FileManager.deleteFile(path + "/" + file);
                    }
                }
            }

            // Speichere die Ressourcen in den Preferences
            if(!ignoreResponse) {
                // The response's timestamp is saved, so the next run requests only changes after
                // it.
                Preferences.setPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_RESOURCES",
                        gson.toJson(new WebviewResources(resourcesResponse.getTimestamp(), maxResourceSize, resourcesResult)));
            }
            EventBus.getInstance().post(new OnWebviewResourcesChanged());
        }
    }


    /**
     * Sends a HEAD request with the same checks the download applies, so oversized or mismatched
     * resources are skipped without transferring a body. It passes only on status 200 with a
     * content type, a length above 0 and within the limit (unless the limit is 0), and a
     * Last-Modified value in seconds equal to the resource timestamp. Any exception yields false.
     */
    private boolean checkResource(WebviewResource _resource, long _maxResourceSize) {
        try {
            String url;
            // Verwende den DownloadUrl, falls vorhanden
            if(_resource.getDownloadUrl() != null) {
                url = _resource.getDownloadUrl();
            } else {
                url = _resource.getUrl();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setDoInput(true);
            connection.setRequestMethod("HEAD");
            // Because gzip is requested explicitly, the Content-Length checked against the limit
            // is the size as sent, which may be compressed.
            connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            if(connection.getResponseCode() == 200) {
                // Prüfe Size, Mime-Type, Empty & Timestamp
                String mimeType = connection.getContentType();
                // getContentLength returns -1 when the header is absent, and that fails the length
                // > 0 check.
                int length = connection.getContentLength();
                // Last-Modified is in milliseconds and the resource timestamp in seconds; for
                // example, 12,345,678 ms becomes 12,345 s.
                long lastModified = connection.getLastModified() / 1000;

                if(mimeType != null &&
                        (_maxResourceSize == 0 || length <= _maxResourceSize) &&
                        length > 0 && lastModified == _resource.getTimestamp()) {
                    return true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Lade die Resource herunter und speichere sie mit einem Temp Dateinamen
     * @return true wenn Erfolgreich heruntergeladen und gespeichert
     */
    private boolean loadResource(WebviewResource _resource, long _maxResourceSize) {
        // The HEAD check must pass first. The GET then repeats the same checks, because the
        // response may differ.
        if(!checkResource(_resource, _maxResourceSize)) {
            return false;
        }

        boolean result = false;
        InputStream stream = null;
        try {
            String url;
            // Verwende den DownloadUrl, falls vorhanden
            if(_resource.getDownloadUrl() != null) {
                url = _resource.getDownloadUrl();
            } else {
                url = _resource.getUrl();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            if(connection.getResponseCode() == 200) {
                // Prüfe Size, Mime-Type, Empty & Timestamp
                String mimeType = connection.getContentType();
                int length = connection.getContentLength();
                long lastModified = connection.getLastModified() / 1000;
                String encoding = connection.getContentEncoding();

                if(mimeType != null &&
                        (_maxResourceSize == 0 || length <= _maxResourceSize) &&
                        length > 0 && lastModified == _resource.getTimestamp()) {
                    // Speichere Ressource
                    stream = connection.getInputStream();

                    // Since Accept-Encoding is set by hand, HttpURLConnection does not decompress
                    // on its own, so a gzip body is unwrapped here. Other encodings are saved as
                    // received.
                    if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        stream = new GZIPInputStream(stream);
                    }

                    // MimeType & Encoding des Files speichern
                    _resource.setMimeType(mimeType.split(";")[0].trim());
                    _resource.setEncoding(mimeType.contains("charset=") ? mimeType.substring(mimeType.indexOf("charset=") + 8).trim() : null);

                    // The body is written under the "_temp" name, so the current file stays usable
                    // until loadResources renames the temp file.
                    result = FileManager.saveResource(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.WebviewResource,
                            _resource.getId() + "_temp"), stream);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released on success, failure and
            // exceptions alike.
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
