package com.allatra.libui.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.allatra.commons.utils.StorageUtils;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.screen.Screen;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * Loads the images of the views built from JSON.
 */
public class ResourceUtils {

    /**
     * Loads the image for the screen the view is in and hands the drawable to onLoaded on the main
     * thread. The image's name is looked up in the screen's images first.
     */
    public static void load(View view, ImageResource resource, Action1<Drawable> onLoaded) {
        resource.getType(view);
        Screen screen = UIUtils.getScreenRecursively(view);
        String path = screen == null ? null : screen.getResourceNode().imageProvider.getResources().get(resource.fileName);
        String uri = getValidImageUri(path != null ? path : resource.fileName);
        Glide.with(view.getContext().getApplicationContext()).load(uri).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                onLoaded.call(drawable);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                Timber.w("Can't load image %s!", uri);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * A link or an existing file stays as it is; anything else is an asset.
     */
    public static String getValidImageUri(String fileName) {
        if (StorageUtils.isWebLink(fileName) || StorageUtils.isFile(fileName)) {
            return fileName;
        }
        return StorageUtils.getValidAssetPath(fileName);
    }
}
