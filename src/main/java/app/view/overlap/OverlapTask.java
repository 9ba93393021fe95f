/*
 * Runs a delayed, cancelable inspection of a view's text layout through TextChecker and reports
 * what it finds. After the wait, a ViewGroup is checked for protruding, vanishing, overlapping and
 * ellipsized text, and a lone TextView for protrusion, vanishing and ellipsis; any other view type
 * passes with no findings. Every check appends its problem lines to one shared error list and can
 * only turn the overall result to false. Cancellation is polled between stages, so a canceled task
 * stops before producing any output. Whether output goes to the log, a result file or both follows
 * TextChecker's static flags.
 */
package app.view.overlap;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cache.task.CancelableTask;
import app.file.FileUtils;
import app.image.ImageUtils;
import app.log.AppLog;
import app.logcat.time.TextChecker;

import java.util.ArrayList;
import java.util.Iterator;

public class OverlapTask extends CancelableTask
{
    public final View view;
    public final String pageName;
    public final String tag;
    /**
     * A negative delay makes run return without checking; the three-argument constructor uses 200
     * ms.
     */
    public final long delayMs;

    public OverlapTask(View view, String pageName, String tag)
    {
        this.view = view;
        this.pageName = pageName;
        this.tag = tag;
        delayMs = 200;
    }

    public OverlapTask(View view, String pageName, String tag,
                       long delayMs)
    {
        this.view = view;
        this.pageName = pageName;
        this.tag = tag;
        this.delayMs = delayMs;
    }

    @Override
    public void run()
    {
        // This is a global switch: when text checking is off, the task does nothing at all.
        if (!TextChecker.textCheckEnabled)
        {
            return;
        }
        if (view == null || delayMs < 0)
        {
            return;
        }
        // Only a view that is visible at the start is checked; a hidden or gone view produces no
        // output, not even an OK line.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (isCanceled())
        {
            return;
        }

        // wait before checking
        try
        {
            // The wait blocks the thread running this task; an interrupt is logged and checking
            // continues without the full delay.
            Thread.sleep(delayMs);
        } catch (InterruptedException e)
        {
            AppLog.logThrowable(e);
        }

        // Checked again because cancellation can arrive during the sleep.
        if (isCanceled())
        {
            return;
        }

        // check result
        boolean result = true;
        // Collects the problem lines from every check in order, and it is the source of all error
        // output below.
        ArrayList<String> errorList = new ArrayList<>();

        // 文字切れ、見切れ確認
        if (view instanceof ViewGroup)
        {
            // The protrusion result seeds the outcome, and each later check can only lower it to
            // false.
            result = TextChecker.checkGroupProtrusion((ViewGroup) view,
                    pageName, tag, errorList);
            if (isCanceled())
            {
                return;
            }
            if (!TextChecker.checkGroupVanishing((ViewGroup) view,
                    null, pageName, tag, errorList))
            {
                result = false;
            }
            if (isCanceled())
            {
                return;
            }

            // overlapping text check
            ViewGroup group = (ViewGroup) view;
            boolean noOverlap = true;
            if (TextChecker.checkOverlappingEnabled)
            {
                if (group == null)
                {
                    noOverlap = false;
                } else if (group.getVisibility() == View.VISIBLE)
                {
                    // Gathers the text views under the group, and the pairwise scan below compares
                    // each qualifying view with every other one.
                    ArrayList<TextView> textViews = new ArrayList<>();
                    TextChecker.collectTextViews(group, textViews);
                    if (textViews.size() > 0
                            && TextChecker.checkOverlappingEnabled)
                    {
                        for (TextView textView : textViews)
                        {
                            if (textView == null
                                    || textView.getVisibility() != View.VISIBLE)
                            {
                                continue;
                            }
                            String text = (textView.getText() != null)
                                    ? textView.getText().toString() : null;
                            if (text == null || text.length() <= 0)
                            {
                                continue;
                            }
                            // A view whose global visible rectangle isEmptyRect judges empty is
                            // skipped on both sides of the comparison.
                            Rect rect = new Rect();
                            textView.getGlobalVisibleRect(rect);
                            if (TextChecker.isEmptyRect(rect))
                            {
                                continue;
                            }
                            // only the first overlapping text is reported
                            Iterator<TextView> iterator = textViews.iterator();
                            while (iterator.hasNext())
                            {
                                TextView other = iterator.next();
                                if (other == null || other == textView
                                        || other.getVisibility() != View.VISIBLE)
                                {
                                    continue;
                                }
                                String otherText = (other.getText() != null)
                                        ? other.getText().toString() : null;
                                if (otherText == null || otherText.length() <= 0)
                                {
                                    continue;
                                }
                                Rect otherRect = new Rect();
                                other.getGlobalVisibleRect(otherRect);
                                // Because && binds tighter than ||, the partner is skipped when
                                // its rectangle is empty or when the two rectangles neither
                                // intersect nor contain one another; for example (0,0,100,20) and
                                // (0,10,100,30) intersect, so that pair is reported.
                                if (TextChecker.isEmptyRect(otherRect)
                                        || !Rect.intersects(otherRect, rect)
                                        && !TextChecker.containsRect(otherRect, rect)
                                        && !TextChecker.containsRect(rect, otherRect))
                                {
                                    continue;
                                }
                                String line;
                                // CSV lines describe only the outer view and the page. The text
                                // format adds the outer view's drawn rectangle, a snippet of the
                                // partner's text (limit argument 64) and the partner's rectangle.
                                if (TextChecker.isCsvFormat())
                                {
                                    line = TextChecker.buildCsvLine(textView,
                                            pageName);
                                } else if (TextChecker.isTxtFormat())
                                {
                                    String overlappingText
                                            = TextChecker.getTextSnippet(other, 64);
                                    line = TextChecker.buildWarning(textView,
                                            "Text character is overlapped",
                                            pageName, tag,
                                            "<DrawableRect>=\"" + rect
                                                    + "\";<OverlappingText>=\""
                                                    + overlappingText
                                                    + "\";<OverlappingRect>=\""
                                                    + otherRect + "\";");
                                } else
                                {
                                    AppLog.logNamed(2,
                                            TextChecker.class.getSimpleName(),
                                            "checkTextViewOverlapping",
                                            "unknown result format...");
                                    // An unknown format still counts as an overlap, only with a
                                    // null line handed to addUnique.
                                    line = null;
                                }
                                TextChecker.addUnique(errorList, line);
                                noOverlap = false;
                                // The break leaves only the inner loop. Each view reports its
                                // first overlapping partner and the outer loop moves on, so a pair
                                // A and B is handed to addUnique once from each side.
                                break;
                            }
                        }
                    }
                }
            }
            if (!noOverlap)
            {
                result = false;
            }
            if (isCanceled())
            {
                return;
            }

            // ellipsis check
            ViewGroup ellipsisGroup = (ViewGroup) view;
            boolean noEllipsis = true;
            if (TextChecker.checkEllipsisEnabled)
            {
                if (ellipsisGroup == null)
                {
                    noEllipsis = false;
                } else if (ellipsisGroup.getVisibility() == View.VISIBLE)
                {
                    ArrayList<TextView> textViews = new ArrayList<>();
                    TextChecker.collectTextViews(ellipsisGroup, textViews);
                    // Every text view is checked without stopping at the first failure, so each
                    // ellipsized view can add its own line.
                    for (TextView textView : textViews)
                    {
                        if (textView != null
                                && !TextChecker.checkTextViewEllipsis(textView,
                                pageName, tag, errorList))
                        {
                            noEllipsis = false;
                        }
                    }
                }
            }
            if (!noEllipsis)
            {
                result = false;
            }
        } else if (view instanceof TextView)
        {
            // A lone TextView skips the overlap check, since there is no other view to compare it
            // with.
            result = TextChecker.checkTextViewProtrusion((TextView) view,
                    pageName, tag, errorList);
            if (isCanceled())
            {
                return;
            }
            if (!TextChecker.checkTextViewVanishing((TextView) view,
                    null, pageName, tag, errorList))
            {
                result = false;
            }
            if (isCanceled())
            {
                return;
            }
            if (!TextChecker.checkTextViewEllipsis((TextView) view,
                    pageName, tag, errorList))
            {
                result = false;
            }
        }
        if (isCanceled())
        {
            return;
        }

        // The lock is this task instance, so it orders output only against other code that
        // synchronizes on the same task.
        synchronized (this)
        {
            if (TextChecker.outputResultFile
                    || TextChecker.outputResultLog)
            {
                ArrayList<String> protrusionList = new ArrayList<>();
                // With checked-view output on, protrusionList gets addOkResult's line for the
                // overall result, plus what checkGroupTexts or formatDetectedLine yields for the
                // checked text.
                if (TextChecker.outputCheckedTextView)
                {
                    TextChecker.addOkResult(result, pageName,
                            tag, protrusionList);
                    if (view instanceof ViewGroup)
                    {
                        TextChecker.checkGroupTexts((ViewGroup) view,
                                pageName, tag, protrusionList);
                    } else if (view instanceof TextView)
                    {
                        String text = TextChecker.formatDetectedLine(
                                (TextView) view, pageName, tag);
                        protrusionList.add(text);
                    }
                }

                if (TextChecker.outputResultLog)
                {
                    if (TextChecker.outputCheckedTextView)
                    {
                        for (String text : protrusionList)
                        {
                            if (text != null && text.length() > 0)
                            {
                                AppLog.logNamed(2,
                                        tag,
                                        "checkResult", text);
                            }
                        }
                    }
                    // Error lines are logged at level 9, while the checked-text lines above use
                    // level 2.
                    for (String text : errorList)
                    {
                        if (text != null && text.length() > 0)
                        {
                            AppLog.logNamed(9,
                                    tag, "checkResult", text);
                        }
                    }
                }

                if (TextChecker.outputResultFile)
                {
                    if (TextChecker.outputCheckedTextView)
                    {
                        TextChecker.writeProtrusionList(protrusionList, tag);
                        // CSV with checked-view output writes the errors here. CSV without it, or
                        // the text format with or without it, writes them in the block below, so
                        // the list is appended once. Either path skips writing when allNull
                        // reports true.
                        if (TextChecker.isCsvFormat()
                                && !ImageUtils.allNull(errorList))
                        {
                            FileUtils.writeLines(errorList,
                                    TextChecker.errorListPath, true);
                        }
                    }
                    if ((!TextChecker.outputCheckedTextView
                            || !TextChecker.isCsvFormat())
                            && !ImageUtils.allNull(errorList))
                    {
                        FileUtils.writeLines(errorList,
                                TextChecker.errorListPath, true);
                    }
                }
            }
        }
    }
}
