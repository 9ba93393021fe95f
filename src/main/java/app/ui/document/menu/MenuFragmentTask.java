/*
 * Holds a document menu fragment and an index so they can be handed on as a Runnable. run only
 * checks the fragment: when it is null, `throw null` raises a NullPointerException, and otherwise
 * it returns without doing anything.
 */
package app.ui.document.menu;

import java.util.Objects;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.document.CNDEDocumentMenuFragment;

/**
 * Runnable bound to a CNDEDocumentMenuFragment.
 *
 */
public class MenuFragmentTask implements Runnable {
    /**
     * Document Menu Fragment
     */
    public final CNDEDocumentMenuFragment fragment;
    /**
     * Index
     */
    public final int index;

    /**
     * Constructor
     */
    public MenuFragmentTask(CNDEDocumentMenuFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void run() {
       if (this.fragment == null) {
           throw null;
       }
    }
}
