/*
 * Feeds magnetometer and accelerometer readings into fields of the view. Once both are present, it
 * derives pitch and roll to decide whether the view's laser line should run horizontally. The
 * rotation matrix and orientation arrays are owned by the view and filled in place on each event.
 * setLaserDirection is called in two cases: when no direction is set yet, or when the computed
 * direction differs from the current one and the tilt gap has moved by at least 10 since the last
 * change.
 */
package app.camera.preview;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import jp.co.fenrovex.oip.android.ufoma.cms.qrcode.CNDEFinderView;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

/**
 * 方向リスナ.
 */
public class OrientationListener implements SensorEventListener {
    /**
     * CNDEFinderView.
     */
    public final CNDEFinderView view;

    /**
     * コンストラクタ.
     *
     * @param v ビュー
     */
    public OrientationListener(final CNDEFinderView v) {
        this.view = v;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // The values are cloned because the sensor framework may reuse the event and its
                // array for later readings.
                this.view.geomagnetic = event.values.clone();
                break;
            case Sensor.TYPE_ACCELEROMETER:
                this.view.gravity = event.values.clone();
                break;
            default:
                break;
        }

        if (this.view.gravity != null && this.view.geomagnetic != null) {
            // The matrix and orientation arrays are overwritten in place, so the view always holds
            // the latest result.
            SensorManager.getRotationMatrix(this.view.rotationMatrix, null,
                this.view.gravity, this.view.geomagnetic);
            SensorManager.getOrientation(this.view.rotationMatrix,
                this.view.orientation);

            if (this.view.orientation != null) {
                // orientation[1] is pitch and orientation[2] is roll, in radians; the sine of each
                // is then scaled by 180/π, giving absolute values from 0 to about 57.3.
                final double swX = Math.sin(this.view.orientation[1]);
                final double swY = Math.sin(this.view.orientation[2]);
                final double azimuthX = Math.abs(swX
                    * 57.29577951308232);
                final double azimuthY = Math.abs(swY
                    * 57.29577951308232);
                double wAzimuthX = azimuthX;
                double wAzimuthY = azimuthY;

                // On large screens the two axes are swapped before they are compared.
                if (MainActivity.isLargeScreen()) {
                    wAzimuthY = azimuthX;
                    wAzimuthX = azimuthY;
                }
                // The direction is horizontal when the second axis value is larger; e.g. wAzimuthX
                // 5 and wAzimuthY 40 gives true.
                final boolean horizontal = wAzimuthX < wAzimuthY;
                if (this.view.laserHorizontal != null) {
                    if (horizontal == this.view.laserHorizontal
                        .booleanValue()) {
                        return;
                    }
                    // The laser only flips when this gap differs by 10 or more from the gap
                    // recorded at the last flip; e.g. with 30 recorded, a gap of 35 is ignored,
                    // while 42 flips the laser and records 42.
                    final double judgeValue = Math.abs(wAzimuthX
                        - wAzimuthY);
                    // 10度以内の場合処理を行わない
                    if (Math.abs(this.view.lastAzimuth - judgeValue)
                        >= 10.0) {
                        // 前回角度記録
                        this.view.lastAzimuth = judgeValue;
                    } else {
                        return;
                    }
                }
                // レーザー方向補正
                this.view.setLaserDirection(horizontal);
            }
        }
    }
}
