package com.artifex.mupdfdemo.task;

/**
 * The type of GridviewAdapter's unused mImageManager field; pictures are loaded through
 * BitmapCache and DelayImageView.
 */
public class ImageManager {
}
