// Stand-in for EasyImage (pl.aprilapps.easyphotopicker), gallery only: the chooser is an
// ACTION_GET_CONTENT "image/*" intent started for a result, and handleActivityResult copies the picked
// content into a new file in the cache dir. There is no camera here.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The type given to openChooserWithGallery lives only in a static field, so handleActivityResult
 * reports the type of the latest chooser opened, and the value is lost if the process restarts
 * while the picker is showing. A result with any other request code is ignored, and a null or
 * unopenable Uri goes to onImagePickerError.
 */
public class EasyImage {
    private static final int REQUEST_PICK_PICTURE = 0x2E41;
    private static int type;

    public enum ImageSource {
        GALLERY, CAMERA_IMAGE
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static class Configuration {
        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            return this; // one picture is picked either way
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration();
    }

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        EasyImage.type = type;
        activity.startActivityForResult(chooser(chooserTitle), REQUEST_PICK_PICTURE);
    }

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        EasyImage.type = type;
        fragment.startActivityForResult(chooser(chooserTitle), REQUEST_PICK_PICTURE);
    }

    private static Intent chooser(String title) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        return Intent.createChooser(pick, title);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            Callbacks callbacks) {
        if (requestCode != REQUEST_PICK_PICTURE) return;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, type);
            return;
        }
        File file;
        try {
            Uri uri = data == null ? null : data.getData();
            if (uri == null) throw new FileNotFoundException("No picture was picked");
            file = File.createTempFile("picked", ".jpg", activity.getCacheDir());
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new FileNotFoundException("Cannot open " + uri);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
            return;
        }
        callbacks.onImagesPicked(Collections.singletonList(file), ImageSource.GALLERY, type);
    }

    // Only a camera leaves a cancelled photo behind, and this stand-in has none.
    public static File lastlyTakenButCanceledPhoto(Context context) {
        return null;
    }
}
