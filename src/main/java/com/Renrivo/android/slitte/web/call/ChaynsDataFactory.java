package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.DataFactory;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.io.File;

/**
 * Factory of the data calls (GET_GLOBAL_INFORMATION, FILE_CHOOSER, FILE_UPLOAD, caches, cookies, …) of a web view; the
 * call layer names only TAKE_PHOTO of them.
 */
public class ChaynsDataFactory implements DataFactory {

    private final IChaynsWebView webView;

    public ChaynsDataFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    /**
     * Starts the picture picker (the gallery, and the camera if the app may use it) for request 8247, whose result
     * BaseFragmentActivity turns into the picture's URL for UPLOAD_IMAGE (ChaynsWebView.onChoosePictureEvent).
     */
    @Override
    public void takePhoto(Callback<String> callback) {
        Activity activity = webView.getActivity();
        // The picture's URL reaches the page later through UPLOAD_IMAGE, not from this method, so
        // the callback must be set before the picker opens.
        webView.setCallback(ChaynsWebViewCallback.UPLOAD_IMAGE, (IValueCallback<String>) callback::callback);
        webView.setIsChoosePicture(true);
        // A null title leaves the chooser with the system's default title.
        Intent picker = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), null);
        // Without the photo permission only the gallery is offered; the camera entry is left out.
        if (PermissionManager.PERMISSIONS.PHOTO.hasPermission()) {
            // the camera's picture goes where BaseFragmentActivity reads it when the result has no picture of its own
            Uri photo = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                    new File(FileManager.getImagePath(activity, FileManager.eImageTypes.CameraPicture, "cache.jpg")));
            // The write grant lets the camera app store into the FileProvider URI. Its authority,
            // the package name plus ".fileprovider", must match the declared provider.
            picker.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photo).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)});
        }
        // 8247 is the request code by which the result is matched to this picker.
        activity.startActivityForResult(picker, 8247);
    }
}
