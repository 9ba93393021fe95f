/*
 * Keeps an Android AssetManager together with ICC profile paths and optional font file names, each
 * checked at construction by opening it from the assets and closing it at once. IccResource and
 * FontResource are inner, non-static classes that open files through the outer assetManager_, so
 * the constructor must store the manager before creating either. A missing or empty path becomes
 * IllegalArgumentException, and the getters return the validated strings.
 */
package jp.co.fenrovex.android.genie;

import android.content.res.AssetManager;

import java.io.IOException;

public class ResourceInAssets {

    private AssetManager assetManager_;
    private IccResource iccResource_;
    private FontResource fontResource_;

    @SuppressWarnings("unused")
    private ResourceInAssets() {
    }

    public ResourceInAssets(AssetManager assetManager, String iccRgbFilepath, String iccCmykFilepath) {
        if (assetManager == null) {
            throw new IllegalArgumentException("Invalid asset manager");
        }
        assetManager_ = assetManager;
        // Must follow the assignment above; IccResource opens files through assetManager_ and
        // would hit a null reference otherwise.
        iccResource_ = new IccResource(iccRgbFilepath,iccCmykFilepath);
    }

    public ResourceInAssets(AssetManager assetManager, String[] fontFileNames, String iccRgbFilepath, String iccCmykFilepath) {
        // Chaining validates the manager and both ICC paths before any font is checked.
        this(assetManager, iccRgbFilepath, iccCmykFilepath);
        fontResource_ = new FontResource(fontFileNames);
    }

    public AssetManager getAssetManager() {
        return assetManager_;
    }

    public String[] getFontFileNames() {
        // fontResource_ is set only by the four-argument constructor; without it there are no font
        // names.
        return fontResource_ != null ? fontResource_.fontFileNames_ : null;
    }

    public String getIccCmyk() {
        // Both constructors set iccResource_ or throw, so this never dereferences null.
        return iccResource_.icc_cmyk_;
    }

    public String getIccRgb() {
        return iccResource_.icc_rgb_;
    }

    public class IccResource {

        private String icc_rgb_;
        private String icc_cmyk_;

        public IccResource(String iccRgbFilepath, String iccCmykFilepath) {
            // Check the icc file paths are not empty
            if (iccRgbFilepath == null || iccRgbFilepath.length() == 0 || iccCmykFilepath == null || iccCmykFilepath.length() == 0) {
                throw new IllegalArgumentException("Invalid icc filepath (empty)");
            }
            // Check whether file exist
            try {
                    // Opening and closing at once proves each asset exists at construction without
                    // keeping a stream open.
                    assetManager_.open(iccRgbFilepath).close();
                    assetManager_.open(iccCmykFilepath).close();
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid icc filepath (not exist file)");
            }
            icc_rgb_ = iccRgbFilepath;
            icc_cmyk_ = iccCmykFilepath;
        }
    }

    public class FontResource {

        private String[] fontFileNames_;

        public FontResource(String[] fontFileNames) {
            // Check the font file names are not empty
            if (fontFileNames == null || fontFileNames.length == 0) {
                throw new IllegalArgumentException("Invalid font filename array (empty)");
            }
            // Check whether all file exist
            try {
                // Stops at the first file that cannot be opened, and the whole array is then
                // rejected.
                for (String fileName : fontFileNames) {
                    assetManager_.open(fileName).close();
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid font filename array (not exist file)");
            }
            fontFileNames_ = fontFileNames;
        }
    }
}
