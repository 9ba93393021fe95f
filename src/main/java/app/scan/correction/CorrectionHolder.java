/*
 * Receives the callbacks of the quad-detection, perspective and brightness operations and holds
 * the CorrectionCallback meant to get their results; CorrectionService sets that callback before
 * each brightness request and clears it on release.
 */
package app.scan.correction;

import jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTCorrectBrightnessOperation;
import jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTCorrectPerspectiveOperation;
import jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTDetectQuadAndLinesOperation;

public class CorrectionHolder
        implements CNMLGSTDetectQuadAndLinesOperation.OperationCallback,
            CNMLGSTCorrectPerspectiveOperation.PerspectiveCallback,
            CNMLGSTCorrectBrightnessOperation.BrightnessCallback {
    
    public interface CorrectionCallback {
        
    } /* CorrectionCallback */
    
    public CorrectionCallback callback = null;
}
