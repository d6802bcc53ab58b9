/*
 * STAND-IN camera frame, a Robolectric shadow listed in robolectric.properties: the image that an
 * ImageReader hands out gets a luminance plane (plane 0), what StandInPhone says the camera that
 * feeds that reader sees, with the row stride that it sets; Robolectric's own image has no planes.
 */
package com.alnorix.vlc.stubs;

import android.media.Image;
import android.media.ImageReader;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() throws ReflectiveOperationException {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        ByteBuffer luminance = ByteBuffer.wrap(StandInPhone.luminance(reader));
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true,
                image.getClass().getClassLoader());
        Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class,
                ByteBuffer.class);
        constructor.setAccessible(true);
        return new Image.Plane[] {(Image.Plane) constructor.newInstance(image, StandInPhone.rowStride(reader), 1, luminance)};
    }
}
