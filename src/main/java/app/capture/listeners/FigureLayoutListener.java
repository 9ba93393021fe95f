package app.capture.listeners;

import android.view.ViewTreeObserver;

import jp.co.fenrovex.oip.android.ufoma.cms.capture.CNMLGSTFigureView;

/**
 * Recomputes the figure view's layout when the global layout changes.
 */
public class FigureLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * The figure view whose layout is recomputed.
     */
    public final CNMLGSTFigureView figureView;

    /**
     * Instantiates a new Figure layout listener.
     *
     * @param figureView the figure view
     */
    public FigureLayoutListener(final CNMLGSTFigureView figureView) {
        this.figureView = figureView;
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every global layout pass of the view tree, so the figure layout is recomputed
        // whenever the view's size or position changes.
        figureView.computeLayout();
    }
}
