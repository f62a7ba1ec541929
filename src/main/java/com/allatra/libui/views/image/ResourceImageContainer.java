package com.allatra.libui.views.image;

/**
 * A view that shows its image through a ResourceImageView.
 */
public interface ResourceImageContainer {
    ResourceImageView getResourceImageView();
}
