// Stand-in for the com.pizidea image picker (not served by any registry reachable here): instead
// of its own gallery screens it opens the platform's content picker (ACTION_GET_CONTENT, image/*).
// The result comes back to a small headless fragment, which copies each chosen image into the
// app's cache dir and reports at most the select limit. The camera option and the colour are
// accepted but not used. If nothing is chosen (cancel, no data, nothing readable) the listener is
// not called.
package com.pizidea.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pizidea.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidImagePicker {

    private static final String FRAGMENT_TAG = "com.pizidea.imagepicker.pick";

    private static AndroidImagePicker instance;

    private int selectLimit = 1;
    private OnImagePickCompleteListener listener;

    public interface OnImagePickCompleteListener {
        void onImagePickComplete(List<ImageItem> items);
    }

    public static AndroidImagePicker getInstance() {
        if (instance == null) {
            instance = new AndroidImagePicker();
        }
        return instance;
    }

    public void setSelectLimit(int limit) {
        selectLimit = limit;
    }

    /** The activity must be a FragmentActivity (all callers are AppCompatActivity). */
    public void pickMulti(Activity activity, boolean showCamera, String color, OnImagePickCompleteListener listener) {
        this.listener = listener;
        PickFragment fragment = new PickFragment();
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG).commitNow();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (selectLimit > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            fragment.launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            this.listener = null;
            fragment.remove();
        }
    }

    private void onResult(Context context, int resultCode, Intent data) {
        OnImagePickCompleteListener l = listener;
        listener = null;
        if (l == null || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<ImageItem> items = new ArrayList<>();
        for (Uri uri : uris) {
            if (items.size() >= selectLimit) {
                break;
            }
            String path = copyToCache(context, uri, items.size());
            if (path != null) {
                ImageItem item = new ImageItem();
                item.path = path;
                items.add(item);
            }
        }
        if (!items.isEmpty()) {
            l.onImagePickComplete(items);
        }
    }

    /** Returns the copy's path, or null if the image cannot be read. */
    private static String copyToCache(Context context, Uri uri, int n) {
        File dir = new File(context.getCacheDir(), "imagepicker");
        dir.mkdirs();
        File out = new File(dir, "pick_" + System.currentTimeMillis() + "_" + n);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) {
                    os.write(buf, 0, r);
                }
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            out.delete();
            return null;
        }
    }

    /** Headless fragment that receives the picker's result, then removes itself. */
    public static class PickFragment extends Fragment {

        final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Context context = requireContext().getApplicationContext();
                        remove();
                        getInstance().onResult(context, result.getResultCode(), result.getData());
                    }
                });

        void remove() {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
