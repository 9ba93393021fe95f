/*
 * Three print image quality levels, each holding a fixed float scale factor.
 */
package print.quality;

public enum ImageQuality {
    LOW(0.32f),
    STANDARD(0.5f),
    HIGH(1.0f);

    public final float scale;

    private ImageQuality(float scale) {
        this.scale = scale;
    }
}
