/*
 * Adds SVG support to Glide for the app. Raw input streams are decoded into SVG objects, and those
 * are transcoded into PictureDrawable instances so image views can show them.
 */
package com.galvonex.custservice.svg;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

import svgcodec.SvgDecoder;
import svgcodec.SvgDrawableTranscoder;

@GlideModule
public class SvgModule extends AppGlideModule {
    /**
     * Returning false means Glide does not scan the manifest for extra modules, so only this
     * annotated module configures it.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // A load for a PictureDrawable from a stream follows this chain: SvgDecoder turns the
        // InputStream into an SVG, then SvgDrawableTranscoder turns that SVG into the drawable.
        registry
                .register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }
}
